/*
 * An immutable pair of display text and code. toString returns the text, which is what a default
 * ArrayAdapter shows for each entry.
 */
package net.milavio.common;

/** One spinner entry: the text shown and the code behind it. */
public class SpinnerData {
	private final String spinnerText;
	private final String value;

	public SpinnerData(String spinnerText, String value) {
		this.spinnerText = spinnerText;
		this.value = value;
	}

	public String getSpinnerText() {
		return spinnerText;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return spinnerText;
	}
}
