/*
 * Holds integer resource IDs for three drawables; the private constructor blocks instances.
 */
package com.iw.mobile;

public final class R$drawable {
  private R$drawable() {}
  public static int ic_launcher = 0x7f07006c;
  public static int ic_stat_notify = 0x7f07006d;
  public static int icon = 0x7f07006e;
}
