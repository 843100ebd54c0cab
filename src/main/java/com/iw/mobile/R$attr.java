/*
 * Holds the integer resource ID of the cn1Style attribute; cannot be instantiated.
 */
package com.iw.mobile;

public final class R$attr {
  private R$attr() {}
  public static int cn1Style = 0x7f030059;
}
