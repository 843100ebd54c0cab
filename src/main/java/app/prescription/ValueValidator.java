/*
 * Checks a value field's text after each change. It keeps the text when it is numeric and within
 * the allowed decimal places, and otherwise puts back the text saved under the "LastValid" client
 * property. The field itself holds that saved value, and isNumeric comes from the owning
 * ClinicVarPanel.
 */
package app.prescription;

import events.ChangeListener;
import ui.TextArea;

final class ValueValidator implements ChangeListener {

  private final ClinicVarPanel owner;
  private final TextArea valueField;
  private final Integer precision;

  private ValueValidator(
      final ClinicVarPanel owner,
      final TextArea valueField,
      final Integer precision) {

    this.owner = owner;
    this.valueField = valueField;
    this.precision = precision;

  }

  public static ChangeListener create(
      final ClinicVarPanel owner,
      final TextArea valueField,
      final Integer precision) {
    return new ValueValidator(owner, valueField, precision);
  }

  // Restaura o último valor válido se o texto não for numérico ou exceder a precisão;
  @Override
  public void a(final int valor1, final int valor2) {

    if (owner.isNumeric(valueField.getText())) {

      if (precision != null) {

        if (valueField.getText().indexOf(".") > -1) {

          // Counts digits after the point. With precision 2, "3.14" gives 4 - 1 = 3 and 1 + 2 = 3,
          // so it is kept. "3.141" gives 4 > 3, so it is reverted.
          if ((valueField.getText().length() - 1) > (valueField.getText().indexOf(".") + precision)) {

            valueField.stopEditing();
            valueField.setText((String) valueField.getClientProperty("LastValid"));
            valueField.refresh();

          }

          else {
            valueField.putClientProperty("LastValid", valueField.getText());
          }

        }

        else {
          // Text without a point, including "", is always kept.
          valueField.putClientProperty("LastValid", valueField.getText());
        }

      }

      else {
        valueField.putClientProperty("LastValid", valueField.getText());
      }

    }

    else {

      valueField.stopEditing();
      valueField.setText((String) valueField.getClientProperty("LastValid"));
      valueField.refresh();

    }

  }
}
