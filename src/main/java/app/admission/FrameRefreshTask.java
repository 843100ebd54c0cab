/*
 * Action listener that holds one screen and, on each event, hands that screen and the event to the
 * static ReportScreen.refreshFrame; it keeps no other state.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;
import ui.Screen;

final class FrameRefreshTask implements ActionListener {

    private final Screen frame;

    private FrameRefreshTask(final Screen frame) {

        this.frame = frame;

    }

    public static ActionListener create(final Screen frame) {

        return new FrameRefreshTask(frame);

    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        ReportScreen.refreshFrame(frame, event);

    }

}
