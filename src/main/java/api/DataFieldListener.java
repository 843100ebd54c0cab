// Listener told when a DataField's value is set (DataField.addListener). Implementers name the handler
// onFieldChanged or onValueChanged (data.FieldListener's name); each hands on to the other, so an
// implementer overrides one. Also reached as data.FieldListener.
package api;

public interface DataFieldListener {

    default void onFieldChanged(DataField field) { onValueChanged(field); }

    default void onValueChanged(DataField field) { onFieldChanged(field); }
}
