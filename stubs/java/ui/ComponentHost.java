package ui;

/**
 * Framework layer: a container that shows a component which also belongs elsewhere (Codename One's
 * InterFormContainer as its peer); the host can be styled without touching the component, and answers that
 * component as its child 0.
 */
public class ComponentHost extends Panel {
    private final Component content;

    public ComponentHost(Component content) {
        super(new com.codename1.ui.InterFormContainer(content.getPeer()));
        this.content = content;
    }

    /**
     * Child 0 is the hosted component, wherever Codename One holds it now: a peer takes the component in when it
     * is initialized, so a host initialized later (another screen's, or the screen behind re-initialized by a
     * toast) may hold it instead.
     */
    @Override
    public Component getComponentAt(int index) {
        return index == 0 ? content : super.getComponentAt(index);
    }
}
