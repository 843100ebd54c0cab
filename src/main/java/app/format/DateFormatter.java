/*
 * Formats a Long (epoch milliseconds), a Date or a String as text through Date.toString. Parsing
 * always throws DateParseException, so String input ends in a RuntimeException. The two width
 * fields take part only in equals, hashCode and clone.
 */
package app.format;

import java.util.Date;

public class DateFormatter extends FormatBase {

	private int minWidth;
	private int maxWidth;

	DateFormatter() {
		this(3, 3);
	}

	public String formatObject(Object value) throws IllegalArgumentException {
		return this.formatTo(value, new StringBuilder());
	}

	String formatTo(Object value, StringBuilder buf) throws IllegalArgumentException {
		// A Long is turned into a Date before the Date check, so for example 0L formats as the
		// epoch instant.
		if (value instanceof Long) {
			value = new Date((Long) value);
		}
		Date date = null;
		if (value instanceof Date) {
			date = (Date) value;
		} else if (value instanceof String) {
			try {
				date = this.parseDate((String) value);
			} catch (DateParseException e) {
				// The checked parse error is rewrapped unchecked. Since parseObject always throws,
				// every String input ends here.
				throw new RuntimeException(e.toString());
			}
		}
		// Null and unsupported types give IllegalArgumentException, with "null" or the value's
		// toString as the message.
		if (date == null) {
			String p = value == null ? "null" : value.toString();
			throw new IllegalArgumentException(p);
		}
		return this.formatDateTo(date, buf);
	}

	public String formatDate(Date date) {
		return this.formatDateTo(date, new StringBuilder());
	}

	@Override
	public Object clone() {
		return new DateFormatter(this.minWidth, this.maxWidth);
	}

	/**
	 * The buffer is ignored, and the result is always date.toString().
	 */
	String formatDateTo(Date date, StringBuilder buf) {
		return date.toString();
	}

	public Date parseDate(String text) throws DateParseException {
		return (Date) this.parseObject(text);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		DateFormatter other = (DateFormatter) obj;
		if (this.minWidth != other.minWidth) {
			return false;
		}
		if (this.maxWidth != other.maxWidth) {
			return false;
		}
		return true;
	}

	public Object parseObject(String text) throws DateParseException {
		throw new DateParseException("Not implemented", 0);
	}

	@Override
	public int hashCode() {
		// With the default widths 3 and 3 the result is (31*1+3)*31+3 = 1057.
		int prime = 31;
		int result = 1;
		result = 31 * result + this.minWidth;
		result = prime * result + this.maxWidth;
		return result;
	}

	DateFormatter(int minWidth, int maxWidth) {
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
	}
}
