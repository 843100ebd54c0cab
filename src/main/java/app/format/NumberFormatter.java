/*
 * Formats numbers and dates. The shared instance comes from Application. Only formatWithDecimals
 * and formatDecimal have working bodies. Every other format method runs `throw null`, which throws
 * NullPointerException.
 */
package app.format;

import java.util.Date;
import ui.Application;

public class NumberFormatter {

	private String pattern;
	private String symbols;

	protected NumberFormatter(String pattern, String symbols) {
		this.pattern = pattern;
		this.symbols = symbols;
	}

	public static NumberFormatter getInstance() {
		return Application.getInstance().getNumberFormatter();
	}

	public String formatWithDecimals(double value, int decimalPlaces) {
		// With zero places the cast truncates toward zero, so 2.7 gives formatNumber(2).
		if (decimalPlaces == 0) {
			return this.formatNumber((long) value);
		} else {
			// The factor is 10 raised to decimalPlaces; for 2 places 3.14159*100 = 314.159 rounds
			// to 314, and 314/100 gives 3.14. For negative counts the loop does not run, so they
			// behave like one place.
			double factor = 10.0;

			for (int i = 1; i < decimalPlaces; ++i) {
				factor *= 10.0;
			}

			return this.formatNumber((double) Math.round(value * factor) / factor);
		}
	}

	public String formatNumber(double value) {
		throw null;
	}

	public String formatPercent(double value) {
		throw null;
	}

	public String formatDay(Date date) {
		throw null;
	}

	public String formatTime(Date date) {
		throw null;
	}

	public String formatDateTime(Date date) {
		throw null;
	}

	public String formatMonth(Date date) {
		throw null;
	}

	public String formatYear(Date date) {
		throw null;
	}

	public String formatDecimal(double value, int decimalPlaces) {
		return formatWithDecimals(value, decimalPlaces);
	}
}
