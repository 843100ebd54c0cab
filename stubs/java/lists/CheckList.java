package lists;

/**
 * Framework layer: a titled list of check boxes, one per item (Codename One's components.CheckBoxList as
 * its peer's list part, over a multiple-selection DefaultListModel). The items show their toString().
 */
public class CheckList<T> extends ui.Panel {
    private final com.codename1.components.CheckBoxList checkBoxes;
    private com.codename1.ui.list.DefaultListModel<T> model;

    /** A list titled {@code title} holding {@code items}, of which {@code selected} start checked. */
    public CheckList(String title, T[] items, T[] selected) {
        super(new com.codename1.ui.Container(com.codename1.ui.layouts.BoxLayout.y()));
        model = newModel(java.util.Arrays.asList(items));
        checkBoxes = new com.codename1.components.CheckBoxList(model);
        getContainer().add(new com.codename1.ui.Label(title));
        getContainer().add(checkBoxes);
        for (T item : selected) {
            int index = model.getList().indexOf(item);
            if (index >= 0) {
                model.addSelectedIndices(index);
            }
        }
    }

    private static <T> com.codename1.ui.list.DefaultListModel<T> newModel(java.util.Collection<T> items) {
        com.codename1.ui.list.DefaultListModel<T> m = new com.codename1.ui.list.DefaultListModel<T>(items);
        m.setMultiSelectionMode(true);
        return m;
    }

    // ---- items

    /** Replaces the items; none is checked. */
    public void setItems(java.util.List<T> items) {
        model = newModel(items);
        checkBoxes.setModel(model);
        checkBoxes.setEnabled(isEnabled());
        getContainer().revalidate();
    }

    public void setItems(T[] items) {
        setItems(java.util.Arrays.asList(items));
    }

    public java.util.List<T> getItems() {
        return model.getList();
    }

    /** The checked items, in list order. */
    public java.util.List<T> getSelectedItems() {
        java.util.List<T> result = new java.util.ArrayList<T>();
        for (int index : model.getSelectedIndices()) {
            result.add(model.getItemAt(index));
        }
        return result;
    }

    /** Checks every item (true) or none (false). */
    public void setAllSelected(boolean all) {
        int[] none = model.getSelectedIndices();
        model.removeSelectedIndices(none);
        if (all) {
            int[] every = new int[model.getSize()];
            for (int i = 0; i < every.length; i++) {
                every[i] = i;
            }
            model.addSelectedIndices(every);
        }
    }

    public void setSelectable(boolean all) {
        setAllSelected(all);
    }
}
