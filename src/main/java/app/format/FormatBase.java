/*
 * Empty abstract base that marks formatters as Cloneable.
 */
package app.format;

public abstract class FormatBase implements Cloneable {
	public FormatBase() {
	}
}
