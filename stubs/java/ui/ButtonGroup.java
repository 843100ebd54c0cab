package ui;

/**
 * Framework layer: a group of radio buttons of which one is selected (Codename One's ButtonGroup as its peer).
 * Plain buttons put in a group become toggles of which one stays pressed.
 */
public class ButtonGroup {
    private final com.codename1.ui.ButtonGroup peer = new com.codename1.ui.ButtonGroup();
    private final java.util.List<com.codename1.ui.Button> toggles = new java.util.ArrayList<>();

    public ButtonGroup(Button... buttons) {
        for (Button b : buttons) {
            add(b);
        }
    }

    public com.codename1.ui.ButtonGroup getPeer() {
        return peer;
    }

    public void add(Button b) {
        com.codename1.ui.Button btn = b.getButtonPeer();
        if (btn instanceof com.codename1.ui.RadioButton) {
            peer.add((com.codename1.ui.RadioButton) btn);
            return;
        }
        btn.setToggle(true);
        toggles.add(btn);
        btn.addActionListener(e -> {
            for (com.codename1.ui.Button other : toggles) {
                if (other != btn) {
                    other.setReleased();
                }
            }
        });
    }

    public void a(Button b) {
        add(b);
    }

    /** The position of the selected radio button, or -1. */
    public int getSelectedIndex() {
        return peer.getSelectedIndex();
    }

    public RadioButton getButton(int index) {
        return (RadioButton) Component.wrap(peer.getRadioButton(index));
    }

    public void clearSelection() {
        peer.clearSelection();
    }

    public boolean isAnySelected() {
        return peer.isSelected();
    }
}
