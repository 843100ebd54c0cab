package lists;

/** Framework layer: draws the entries of a list or completion popup (Codename One's list.ListCellRenderer). */
public interface ListCellRenderer {
    /** The Codename One renderer that does the drawing. */
    com.codename1.ui.list.ListCellRenderer getRenderer();

    /** The Codename One renderer of {@code renderer}. */
    static com.codename1.ui.list.ListCellRenderer toPeer(ListCellRenderer renderer) {
        return renderer.getRenderer();
    }
}
