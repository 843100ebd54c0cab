package app.admission;

import com.iw.mobile.MobileApp;

public class BaseScreen extends h1.t_2 {
  public BaseScreen(String pageTitle) { super(pageTitle); }

  /**
   * Looks the label key up through the running MobileApp instance on every call.
   */
  public String translate(String label) {
    return MobileApp.getInstance().getLabel(label);
  }

  public BaseScreen() { }
}
