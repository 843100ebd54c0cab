/*
 * Adapts an ActionListener to PatientSearchPanel2. create captures a row, a button and a
 * component, and each action passes them, with the event, to the panel's lambda$createButton$4.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Button2;
import ui.Component;

final class FormActionForwarder2 implements ActionListener {
   private final PatientSearchPanel2 panel;
   private final SelectableRow row;
   private final Button2 button;
   private final Component component;

   private FormActionForwarder2(PatientSearchPanel2 panel, SelectableRow row, Button2 button, Component component) {
      this.panel = panel;
      this.row = row;
      this.button = button;
      this.component = component;
   }

   /**
    * Each call builds a separate instance, so listeners made for different rows keep their own
    * captured row, button and component.
    */
   public static ActionListener create(PatientSearchPanel2 panel, SelectableRow row, Button2 button, Component component) {
      return new FormActionForwarder2(panel, row, button, component);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.panel.lambda$createButton$4(this.row, this.button, this.component, event);
   }
}
