package app.admission;

import com.iw.mobile.IwMobileApp;

public class BaseScreen extends ui.Dialogs {
  public BaseScreen(String pageTitle) { super(pageTitle); }

  /**
   * Looks the label key up through the running MobileApp instance on every call.
   */
  public String translate(String label) {
    return IwMobileApp.getInstance().getLabel(label);
  }

  public BaseScreen() { }

  public String localize(String key) { return translate(key); }

  /** Closes the dialog that is showing (the close buttons of the dialogs built on this class). */
  static void onCloseAction(events.ActionEvent event) {
    ui.Screen current = ui.Application.getInstance().getCurrent();
    if (current instanceof ui.Dialogs) {
      ((ui.Dialogs) current).dispose();
    }
  }
}
