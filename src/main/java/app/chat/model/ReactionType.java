/*
 * Lists the reaction kinds, each with a weight that Reaction compares to pick which count to set,
 * and maps each kind to a keyword and back.
 */
package app.chat.model;

public enum ReactionType {
	HEART(3),
	THUMBS_UP(2),
	SMILEY(1),
	NOTHING(0);

	int weight;

	ReactionType(int weight) {
		this.weight = weight;
	}

	public final String getKeyword() {
		String ret;
		switch (this) {
			case HEART:
				ret = "love";
				break;
			case THUMBS_UP:
				ret = "like";
				break;
			case SMILEY:
				ret = "smile";
				break;
			case NOTHING:
			default:
				ret = "";
				break;
		}
		return ret;
	}

	/**
	 * Null and unknown keywords give NOTHING, so every constant round-trips through getKeyword and
	 * back.
	 */
	public static ReactionType fromKeyword(String keyword) {
		ReactionType ret;
		if (keyword == null) return NOTHING;

		switch (keyword) {
			case "love":
				ret = HEART;
				break;
			case "like":
				ret = THUMBS_UP;
				break;
			case "smile":
				ret = SMILEY;
				break;
			default:
				ret = NOTHING;
				break;
		}
		return ret;
	}
}
