// Splits texts at a fixed separator, keeping empty fields.
package app.text;

import java.util.ArrayList;

/**
 * Splits texts at a fixed separator (not a regular expression). Every field is kept, empty ones
 * included, so "a||b|" gives "a", "", "b", "".
 */
public class Splitter {
	private final String separator;

	private Splitter(String separator) {
		this.separator = separator;
	}

	public static Splitter of(String separator) {
		return new Splitter(separator);
	}

	public String[] split(String text) {
		ArrayList<String> parts = new ArrayList<>();
		if (text == null) {
			return new String[0];
		}
		int start = 0;
		int at;
		while (separator.length() > 0 && (at = text.indexOf(separator, start)) >= 0) {
			parts.add(text.substring(start, at));
			start = at + separator.length();
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
