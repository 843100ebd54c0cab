/*
 * Forwards every action event to DialogFactory.handleToggleAction together with the boolean flag
 * and SelectionList both fixed at creation; the private constructor leaves create as the only way
 * to build one.
 */
package app.model;

import events.ActionEvent;
import events.ActionListener;
import app.pdf.SelectionList;

final class ToggleActionListener implements ActionListener {
    private final boolean flag;
    private final SelectionList target;

    private ToggleActionListener(boolean flag, SelectionList target) {
        this.flag = flag;
        this.target = target;
    }

    public static ActionListener create(boolean flag, SelectionList target) {
        return new ToggleActionListener(flag, target);
    }

    public void actionPerformed(ActionEvent event) {
        DialogFactory.handleToggleAction(flag, target, event);
    }
}
