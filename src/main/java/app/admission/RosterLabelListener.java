package app.admission;

import events.ActionEvent;
import events.ActionListener;

/**
 * Puts the given text in the roster label when the sync button is pressed.
 */
final class RosterLabelListener implements ActionListener {

    private final RosterScreen screen;
    private final String text;

    private RosterLabelListener(RosterScreen screen, String text) {
        this.screen = screen;
        this.text = text;
    }

    /**
     * The constructor is private; instances are only made here.
     */
    public static ActionListener create(RosterScreen screen, String text) {
        return new RosterLabelListener(screen, text);
    }

    /**
     * Writes the text captured at creation, not any later value, so every press gives the same
     * label.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        screen.rosterLabel.setText(text);
    }

}
