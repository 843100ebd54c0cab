package app.prescription2;

/**
 * Forwards change callbacks, with their type and index, to FormFieldPanel.access$500.
 */
final class FormFieldChangeForwarder500 implements j1.f_2 {

    private final FormFieldPanel panel;

    private FormFieldChangeForwarder500(FormFieldPanel panel) {
        this.panel = panel;
    }

    public static j1.f_2 create(FormFieldPanel panel) {
        return new FormFieldChangeForwarder500(panel);
    }

    public void a(int type, int index) {
        FormFieldPanel.access$500(this.panel, type, index);
    }
}
