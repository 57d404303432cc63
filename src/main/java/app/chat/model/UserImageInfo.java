/*
 * Holds a user's image references. Most fields default to an empty string, but link and thumbLink
 * start null, and toString prints every field.
 */
package app.chat.model;

public final class UserImageInfo {
	public String bucket = "";
	public String thumbImage = "";
	public String bigImage = "";
	public String bigImageSize = "";
	public String digest = "";
	public String tint = "";
	public String link;
	public String thumbLink;

	@Override public String toString() {
		return "UserImageInfo\u00a0[bucket=" + bucket + " thumbImage=" + thumbImage + " bigImage=" + bigImage + " bigImageSize=" + bigImageSize +
			" digest=" + digest + " tint=" + tint + " thumbLink=" + thumbLink + " link=" + link + "]";
	}
}
