package app.pdf;

/**
 * Hands the file chooser's close event to ImageChooserPanel.handleFileChosen, which reads the
 * chosen path from it.
 */
final class FileChooserListener implements j1.b_2 {
    private final ImageChooserPanel panel;

    private FileChooserListener(ImageChooserPanel panel) {
        this.panel = panel;
    }

    public static j1.b_2 create(ImageChooserPanel panel) {
        return new FileChooserListener(panel);
    }

    @Override
    public void g(j1.a_2 event) {
        ImageChooserPanel.handleFileChosen(this.panel, event);
    }
}
