// Whole-text regular expression match, on Codename One's portable regex engine.
package app.text;

/**
 * A regular expression that tells whether a whole text fits it, as Pattern.matches does; Codename
 * One's portable regex engine (util.regex.RE) does the matching.
 */
public class PatternMatcher {
	private final com.codename1.util.regex.RE peer;
	private final com.codename1.util.regex.RE whole;

	public PatternMatcher(String regex) {
		this.peer = new com.codename1.util.regex.RE(regex);
		this.whole = new com.codename1.util.regex.RE("^(?:" + regex + ")$");
	}

	/** Whether the whole text matches the expression (null never does). */
	public boolean matches(String text) {
		if (text == null || !whole.match(text)) {
			return false;
		}
		return whole.getParenStart(0) == 0 && whole.getParenEnd(0) == text.length();
	}

	/** Whether some part of the text matches the expression. */
	public boolean find(String text) {
		return text != null && peer.match(text);
	}
}
