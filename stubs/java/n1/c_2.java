package n1;

/**
 * Framework layer: the default list entry renderer, a label that shows each entry's text (Codename One's
 * list.DefaultListCellRenderer as its peer). After drawing, its text is that of the last entry drawn or
 * picked.
 */
public class c_2<T> extends ui.Button2 implements lists.ListCellRenderer {
    /** With {@code showNumbers} each entry is prefixed by its position. */
    public c_2(boolean showNumbers) {
        this(new com.codename1.ui.list.DefaultListCellRenderer<T>(showNumbers));
    }

    protected c_2(com.codename1.ui.list.DefaultListCellRenderer<T> peer) {
        super(peer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public com.codename1.ui.list.ListCellRenderer getRenderer() {
        return (com.codename1.ui.list.DefaultListCellRenderer<T>) peer;
    }
}
