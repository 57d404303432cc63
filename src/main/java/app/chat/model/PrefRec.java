package app.chat.model;

/**
 * Storage of a preference composed of <code>key</code> <code>value</code> and <code>enabled</code> fields.
 */

public final class PrefRec {
	public String key = "";
	public String value = "";
	/**
	 * Enabled is kept as text, "false" by default, not as a boolean.
	 */
	public String enabled = "false";
}
