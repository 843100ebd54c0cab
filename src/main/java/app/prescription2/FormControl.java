package app.prescription2;

import api.DataField;

/**
 * Contract for the field editors that the item form stores by field name and registers as
 * listeners.
 */
public interface FormControl {
    void clearListeners();

    void setItem(DataField item);

    DataField getItem();

    void notifyListeners();

    void setValue(Object value);

    String getLabel();
}
