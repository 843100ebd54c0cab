/*
 * Declares per-index enable checks, substring extraction and character access over text.
 */
package app.text;

public interface TextSource {
    boolean isEnabled(int index);

    String substring(int beghl, int lenhl);

    char charAt(int iPos);
}
