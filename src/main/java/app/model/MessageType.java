/*
 * Declares four fixed constants that classify the kind of a message.
 */
package app.model;

public enum MessageType {
    INFORMATION,
    CONFIRMATION,
    ERROR,
    ATTENTION
}
