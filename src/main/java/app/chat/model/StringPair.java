/*
 * Holds two immutable strings; the getters turn a null part into an empty string, while the public
 * fields expose the raw values.
 */
package app.chat.model;

public final class StringPair {
	public final String first;
	public final String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public final String getFirst() {
		return first != null ? first : "";
	}

	public final String getSecond() {
		return second != null ? second : "";
	}
}
