package ui;

/**
 * Framework layer: a text field that suggests completions from a list model (Codename One's
 * AutoCompleteTextField as its peer). Subclasses override {@link #filter}.
 */
public class AutoCompleteTextField extends ui.TextField {
    public AutoCompleteTextField(lists.ItemList<String> options) {
        this(new Peer(options.getPeer()));
    }

    /** Wraps an existing Codename One field (see ui.Component.wrap). */
    public AutoCompleteTextField(com.codename1.ui.AutoCompleteTextField peer) {
        super(peer);
    }

    public com.codename1.ui.AutoCompleteTextField getAutoCompletePeer() {
        return (com.codename1.ui.AutoCompleteTextField) peer;
    }

    /** Filters the options for the typed text; true when the popup should show. */
    protected boolean filter(String text) {
        com.codename1.ui.AutoCompleteTextField p = getAutoCompletePeer();
        return p instanceof Peer ? ((Peer) p).baseFilter(text) : true;
    }

    /** The renderer of the suggestions. */
    public void setCompletionRenderer(lists.ListCellRenderer renderer) {
        getAutoCompletePeer().setCompletionRenderer(renderer.getRenderer());
    }

    /**
     * The least number of suggestions the popup shows: its two callers (ConstantCombo, LoginScreen's server
     * field) are drop-downs that must open on a tap with no text typed, which a minimum text length of 1 would
     * forbid.
     */
    public void setMinimumElementsShownInPopup(int count) {
        getAutoCompletePeer().setMinimumElementsShownInPopup(count);
    }

    /** The peer field, which asks the code's field to filter. */
    static class Peer extends com.codename1.ui.AutoCompleteTextField {
        Peer(com.codename1.ui.list.ListModel<String> model) {
            super(model);
        }

        @Override
        protected boolean filter(String text) {
            Object w = getClientProperty("ui.Component.wrapper");
            if (w instanceof ui.AutoCompleteTextField) {
                return ((ui.AutoCompleteTextField) w).filter(text);
            }
            return super.filter(text);
        }

        boolean baseFilter(String text) {
            return super.filter(text);
        }
    }
}
