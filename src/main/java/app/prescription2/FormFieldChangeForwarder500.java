/*
 * Adapts an events.ChangeListener to a FormFieldPanel: a(type, index) hands both ints unchanged to
 * onEditorChanged. create is the only way in.
 */
package app.prescription2;

final class FormFieldChangeForwarder500 implements events.ChangeListener {

    private final FormFieldPanel panel;

    private FormFieldChangeForwarder500(FormFieldPanel panel) {
        this.panel = panel;
    }

    public static events.ChangeListener create(FormFieldPanel panel) {
        return new FormFieldChangeForwarder500(panel);
    }

    public void a(int type, int index) {
        this.panel.onEditorChanged(type, index);
    }
}
