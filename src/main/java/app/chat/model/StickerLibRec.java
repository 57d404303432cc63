/*
 * Describes a sticker library whose equality and hashing use its name alone, so name must be
 * non-null for them to work.
 */
package app.chat.model;

/**
 * Sticker library records
 */
public final class StickerLibRec {

	public int version;
	public String name;
	public String description;
	public int sizeBytes;
	public String author;
	public String iconUrl;
	public String thumbnailUrl;
	public String license;
	public int sortOrder;
	public boolean owned;
	public boolean bought;
	public String fortumoId;
	public String fortumoSku;
	public String playId;

	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof StickerLibRec) {
			StickerLibRec r = (StickerLibRec) o;
			ret = name.equals(r.name);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Prints only name, version, owned, playId, bought and fortumoId, and leaves out description,
	 * author, URLs, sizes and license.
	 */
	@Override public String toString() {
		return "[StickerLibRec name='" + name + "' version='" + version + "' owned='" + owned
			+ "' playId='" + playId + "' bought='" + bought + "' fortumoId='" + fortumoId + "']";
	}
}
