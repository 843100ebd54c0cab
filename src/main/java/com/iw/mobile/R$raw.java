/*
 * Holds the integer resource ID of the notification_sound_iwbell raw resource.
 */
package com.iw.mobile;

public final class R$raw {
  private R$raw() {}
  public static int notification_sound_iwbell = 0x7f0c0000;
}
