// Date format by pattern (SimpleDateFormat-like), on Codename One's l10n SimpleDateFormat.
package app.format;

import java.util.Date;

/**
 * A date format given by a pattern ("dd/MM/yyyy HH:mm", "HH:mm" ...), as SimpleDateFormat has it:
 * Codename One's l10n SimpleDateFormat does the formatting and the parsing.
 */
public class DateFormatter2 extends DateFormatter {
	private final String pattern;
	private final com.codename1.l10n.SimpleDateFormat peer;

	public DateFormatter2(String pattern) {
		this.pattern = pattern;
		this.peer = new com.codename1.l10n.SimpleDateFormat(pattern);
	}

	/** The Codename One format, for the pickers that take one. */
	public com.codename1.l10n.SimpleDateFormat getPeer() {
		return peer;
	}

	public String getPattern() {
		return pattern;
	}

	public String format(Date date) {
		return formatDate(date);
	}

	public String c(Date date) { return format(date); }

	@Override
	String formatDateTo(Date date, StringBuilder buf) {
		String text = peer.format(date);
		buf.append(text);
		return text;
	}

	public Date parse(String text) throws DateParseException {
		return parseDate(text);
	}

	public Date e(String text) throws DateParseException { return parse(text); }

	/** Parses the text by the pattern; text that does not fit gives DateParseException. */
	@Override
	public Object parseObject(String text) throws DateParseException {
		try {
			Date date = peer.parse(text);
			if (date == null) {
				throw new DateParseException("Unparseable date: " + text, 0);
			}
			return date;
		} catch (com.codename1.l10n.ParseException e) {
			throw new DateParseException(e.getMessage(), e.getErrorOffset());
		} catch (RuntimeException e) {
			throw new DateParseException("Unparseable date: " + text, 0);
		}
	}

	@Override
	public Object clone() {
		return new DateFormatter2(pattern);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DateFormatter2 && ((DateFormatter2) obj).pattern.equals(pattern);
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}
}
