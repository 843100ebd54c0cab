/*
 * Passes each action event to ImageChooserPanel.handleFileChosen for the panel given to create.
 * showFileDialog creates one per dialog it opens.
 */
package app.pdf;

final class FileChooserListener implements events.ActionListener {
    private final ImageChooserPanel panel;

    private FileChooserListener(ImageChooserPanel panel) {
        this.panel = panel;
    }

    public static events.ActionListener create(ImageChooserPanel panel) {
        return new FileChooserListener(panel);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        ImageChooserPanel.handleFileChosen(this.panel, event);
    }
}
