package lists;

/**
 * Framework layer: the default list entry renderer, a label that shows each entry's text (Codename One's
 * list.DefaultListCellRenderer as its peer). After drawing, its text is that of the last entry drawn or
 * picked.
 */
public class DefaultListCellRenderer<T> extends ui.Button2 implements ListCellRenderer {
    /** With {@code showNumbers} each entry is prefixed by its position. */
    public DefaultListCellRenderer(boolean showNumbers) {
        this(new com.codename1.ui.list.DefaultListCellRenderer<T>(showNumbers));
    }

    protected DefaultListCellRenderer(com.codename1.ui.list.DefaultListCellRenderer<T> peer) {
        super(peer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public com.codename1.ui.list.ListCellRenderer getRenderer() {
        return (com.codename1.ui.list.DefaultListCellRenderer<T>) peer;
    }
}
