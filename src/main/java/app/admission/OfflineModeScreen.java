/*
 * Shows one switch that reads and writes the app's offline-mode flag, plus a close button. The
 * switch starts from IwMobileApp's current flag, and each change is written straight back, so
 * nothing needs saving on close.
 */
package app.admission;

import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Button;
import ui.Button2;
import ui.Panel;
import widgets.OptionSwitch;

public class OfflineModeScreen extends BaseScreen {

    private OptionSwitch debugToggle = null;
    private Button closeButton = null;

    public OfflineModeScreen() {
        setTitle(translate("TT_Offline_Mode"));
        initComponents();
        buildLayout();
        initExtras();
    }

    private Button createCloseButton() {
        final Button button = new Button(translate("TT_Close"));
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The screen is disabled before close is called.
                setEnabled(false);
                close();
            }

        });
        return button;
    }

    private OptionSwitch createDebugToggle() {
        final OptionSwitch toggle = new OptionSwitch();
        // Starts from the app's current offline flag, so reopening the screen shows the state set
        // last time.
        toggle.setSelected(IwMobileApp.getInstance().isOfflineMode());
        toggle.setHeader(new Button2());
        toggle.setOnText(translate("TT_Debug_On"));
        toggle.setOffText(translate("TT_Debug_Off"));
        toggle.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Copies the switch state into the app flag on every toggle, whether it turns on
                // or off.
                if (toggle.isSelected()) {
                    IwMobileApp.getInstance().setOfflineMode(true);
                } else {
                    IwMobileApp.getInstance().setOfflineMode(false);
                }
            }
        });
        return toggle;
    }

    private void buildLayout() {
        final Panel topPanel = new Panel(new GridLayout(1, 1));
        topPanel.add(debugToggle);
        final Panel buttonBar = new Panel(new FlowLayout(4));
        buttonBar.add(closeButton);

        setLayout(new BoxLayout(2));
        add(topPanel);
        add(buttonBar);
    }

    private void initExtras() {
    }

    private void initComponents() {
        debugToggle = createDebugToggle();
        closeButton = createCloseButton();
    }

}
