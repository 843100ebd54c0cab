/*
 * Declares three fixed constants naming the button combinations a dialog may offer.
 */
package app.model;

public enum DialogOptions {
    OK,
    OK_CANCEL,
    YES_NO
}
