package ui;

/**
 * Framework layer: a container that shows a component which also belongs elsewhere (Codename One's
 * InterFormContainer as its peer); the host can be styled without touching the component.
 */
public class ComponentHost extends Panel {
    public ComponentHost(Component content) {
        this(new com.codename1.ui.InterFormContainer(content.getPeer()));
    }

    protected ComponentHost(com.codename1.ui.InterFormContainer peer) {
        super(peer);
    }
}
