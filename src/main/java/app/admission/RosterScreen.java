/*
 * Shows a roster id in a text area with a sync button below it. Pressing the button has
 * RosterLabelListener write the id given to the constructor back into that text area.
 */
package app.admission;

import com.iw.mobile.IwMobileApp;
import layouts.BorderLayout;
import ui.Button;
import ui.TextArea;

/**
 * This class represents a simple roster screen.
 */
public class RosterScreen extends StatusPanel {

    final String rosterId;

    /**
     * Package-private so that RosterLabelListener can set its text.
     */
    final TextArea rosterLabel;

    private final Button syncButton;

    public RosterScreen(String rosterId) {
        super("Meu Roteiro");
        this.rosterId = rosterId;
        rosterLabel = new TextArea();
        rosterLabel.setText(rosterId);
        syncButton = new Button();
        syncButton.setIcon(
                IwMobileApp.getInstance()
                        .getResourceFor("iw02_icones_syncdata_128x128.png")
                        .scaled(50));
        // The listener keeps the constructor's rosterId, so each press puts that original id back
        // into the text area.
        syncButton.addActionListener(RosterLabelListener.create(this, rosterId));

        setLayout(new BorderLayout());
        add("Center", rosterLabel);
        add("South", syncButton);
    }

}
