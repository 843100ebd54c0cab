package app.widgets;

/**
 * Framework layer: the spinning progress indicator (Codename One's components.InfiniteProgress as its
 * peer). {@link #showBlocking} shows it in a modal dialog that the caller disposes when the work is done.
 */
public class ProgressFactory extends ui.Component {
    public ProgressFactory() {
        this(new com.codename1.components.InfiniteProgress());
    }

    protected ProgressFactory(com.codename1.components.InfiniteProgress peer) {
        super(peer);
    }

    public com.codename1.components.InfiniteProgress getProgress() {
        return (com.codename1.components.InfiniteProgress) peer;
    }

    /** Shows the indicator over the current form in a blocking dialog and returns that dialog. */
    public ui.Dialogs showBlocking() {
        return (ui.Dialogs) ui.Component.wrap(getProgress().showInfiniteBlocking());
    }

    public ui.Dialogs f7() {
        return showBlocking();
    }
}
