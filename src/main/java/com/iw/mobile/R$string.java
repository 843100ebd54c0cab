/*
 * Holds the integer resource ID of the app_name string; cannot be instantiated.
 */
package com.iw.mobile;

public final class R$string {
  private R$string() {}
  public static int app_name = 0x7f0d001c;
}
