package app.activity;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands each action straight to SignDocumentWindow.signPdf with the window given to create.
 */
final class SimpleActionForwarder implements ActionListener {

    private final SignDocumentWindow screen;
    
    private SimpleActionForwarder(final SignDocumentWindow screen) {
        this.screen = screen;
    }

    public static ActionListener create(final SignDocumentWindow screen) {
        return new SimpleActionForwarder(screen);
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        SignDocumentWindow.signPdf(screen, event);
    }

}
