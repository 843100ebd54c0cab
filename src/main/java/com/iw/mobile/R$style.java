/*
 * Holds integer resource IDs for two styles; the private constructor blocks instances.
 */
package com.iw.mobile;

public final class R$style {
  private R$style() {}
  public static int CN1_EditText_Style = 0x7f0e00a1;
  public static int CustomTheme = 0x7f0e00a2;
}
