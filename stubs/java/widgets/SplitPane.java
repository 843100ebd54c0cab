package widgets;

/**
 * Framework layer: two components side by side (or one above the other) with a divider the user can drag
 * or collapse (Codename One's components.SplitPane as its peer, set up by its Settings).
 */
public class SplitPane extends ui.Panel {
    public SplitPane(Builder settings, ui.Component first, ui.Component second) {
        this(new com.codename1.components.SplitPane(settings.getPeer(), first.getPeer(), second.getPeer()));
    }

    protected SplitPane(com.codename1.components.SplitPane peer) {
        super(peer);
    }

    /** The settings of a split pane (Codename One's SplitPane.Settings as its peer). */
    public static class Builder {
        private final com.codename1.components.SplitPane.Settings peer;

        /**
         * {@code orientation} is SplitPane.HORIZONTAL_SPLIT (0) or VERTICAL_SPLIT (1); the insets are the
         * divider's minimum, starting and maximum positions, e.g. "0%", "43%", "43%".
         */
        public Builder(int orientation, String minInset, String preferredInset, String maxInset) {
            peer = new com.codename1.components.SplitPane.Settings(orientation, minInset, preferredInset, maxInset);
        }

        public com.codename1.components.SplitPane.Settings getPeer() {
            return peer;
        }

        /** Shows the buttons that collapse and expand the first component. */
        public Builder showExpandCollapseButtons(boolean show) {
            peer.showExpandCollapseButtons(show);
            return this;
        }

        public Builder o(boolean show) {
            return showExpandCollapseButtons(show);
        }

        public Builder setContinuous(boolean show) {
            return showExpandCollapseButtons(show);
        }

        public Builder setCollapsible(boolean show) {
            return showExpandCollapseButtons(show);
        }

        public Builder collapseIcon(ui.Icon icon) {
            peer.collapseIcon(icon.getPeer());
            return this;
        }

        public Builder n(ui.Icon icon) {
            return collapseIcon(icon);
        }

        public Builder setPreviousIcon(ui.Icon icon) {
            return collapseIcon(icon);
        }

        public Builder setCollapseIcon(ui.Icon icon) {
            return collapseIcon(icon);
        }

        public Builder expandIcon(ui.Icon icon) {
            peer.expandIcon(icon.getPeer());
            return this;
        }

        public Builder l(ui.Icon icon) {
            return expandIcon(icon);
        }

        public Builder setNextIcon(ui.Icon icon) {
            return expandIcon(icon);
        }

        public Builder setExpandIcon(ui.Icon icon) {
            return expandIcon(icon);
        }

        /** The divider's thickness in millimetres. */
        public Builder dividerThicknessMM(float thickness) {
            peer.dividerThicknessMM(thickness);
            return this;
        }

        public Builder m(float thickness) {
            return dividerThicknessMM(thickness);
        }

        public Builder setDividerWidth(float thickness) {
            return dividerThicknessMM(thickness);
        }

        public Builder setDividerSize(float thickness) {
            return dividerThicknessMM(thickness);
        }
    }
}
