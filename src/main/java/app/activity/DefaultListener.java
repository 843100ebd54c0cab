/*
 * Singleton ActionListener that passes every ActionEvent it receives to
 * SignDocumentWindow.showHelp; the private constructor keeps INSTANCE the only object.
 */
package app.activity;

import events.ActionEvent;
import events.ActionListener;

// Shared stateless listener that forwards events to SignDocumentWindow
final class DefaultListener implements ActionListener {

    private static final DefaultListener INSTANCE = new DefaultListener();

    public static ActionListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SignDocumentWindow.showHelp(e);
    }

    private DefaultListener() {
    }
}
