/*
 * Holds the integer resource ID of the file_paths XML resource.
 */
package com.iw.mobile;

public final class R$xml {
  private R$xml() {}
  public static int file_paths = 0x7f100000;
}
