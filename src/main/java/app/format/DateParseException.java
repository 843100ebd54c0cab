/*
 * Checked exception for a failed parse, keeping the message and an error offset.
 */
package app.format;

public class DateParseException extends Exception {

	private int errorOffset;

	public DateParseException(String message, int errorOffset) {
		super(message);
		this.errorOffset = errorOffset;
	}
}
