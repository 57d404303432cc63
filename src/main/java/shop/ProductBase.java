/*
 * Base for catalog entries: a public name plus a toXml that renders the entry.
 */
package shop;

public abstract class ProductBase {
	public String name;

	public abstract String toXml();
}
