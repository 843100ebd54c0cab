package app.prescription2;

import api.DataField;

/**
 * Contract for the field editors that the item form stores by field name and registers as
 * listeners.
 */
public interface FormControl {
    default void clearListeners() { resetListeners(); }

    default void setItem(DataField item) { setDataField(item); }

    default DataField getItem() { return getDataField(); }

    void notifyListeners();

    void setValue(Object value);

    default String getLabel() { return ((ui.Component) this).getName(); }

    // The names some controls implement or call for the members above.
    default void resetListeners() { clearListeners(); }

    default void setDataField(DataField item) { setItem(item); }

    default DataField getDataField() { return getItem(); }

    default DataField a() { return getItem(); }

    /** The control's name, its field's name. */
    default void setLabel(String name) { ((ui.Component) this).setName(name); }
}
