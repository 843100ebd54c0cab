package app.prescription2;

/**
 *
 * Projeção da lista
 *
 */
public  interface SelectionView {
    /**
     * Contract for a list view: control lookup by name, the backing item list, refresh and close.
     */
    public FormControl lookup(String name);
    public FormConfig getItemList();
    public void refresh();
    public void close();

    // The names some controls call for the members above.
    public default FormConfig getFormConfig() { return getItemList(); }
    public default FormConfig getConfig() { return getItemList(); }
    public default FormConfig getContext() { return getItemList(); }
    public default void updateFields() { refresh(); }
}
