/*
 * Holds the integer resource ID of the main layout; cannot be instantiated.
 */
package com.iw.mobile;

public final class R$layout {
  private R$layout() {}
  public static int main = 0x7f0b001d;
}
