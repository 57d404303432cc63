/*
 * Aggregates reactions under one reactionType string, the only field that drives equals, hashCode
 * and the natural ordering. Counts start at zero, or at one in the field matching a given
 * ReactionType when the object is built from a single reaction; latest then records that
 * reaction's type and time. buildReactionXml renders a count and an optional timestamp as a small
 * XML element.
 */
package app.chat.model;

public final class Reaction implements Comparable {
	private static final String REC_START = "<reaction type=\"";
	private static final String TIMESTAMP_START = "<timestamp>";
	private static final String TIMESTAMP_END = "</timestamp>";
	private static final String COUNT_START = "<count>";
	private static final String COUNT_END = "</count>";
	public String reactionType;
	public int heartCount;
	public int thumbsUpCount;
	public int smileyCount;
	public ContactRec contact;
	public ReactionTimestamp latest;
	public String label;


	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof Reaction) {
			Reaction r = (Reaction) o;
			ret = reactionType.equals(r.reactionType);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return reactionType.hashCode();
	}

	public Reaction(String reactionType) {
		this.reactionType = reactionType;
		this.heartCount = 0;
		this.thumbsUpCount = 0;
		this.smileyCount = 0;
	}

	public Reaction(String reactionType, ReactionType type, Long timestamp) {
		this.reactionType = reactionType;
		// Compares weights, so exactly one count becomes 1 for HEART, THUMBS_UP or SMILEY, and all
		// three stay 0 for NOTHING; type must be non-null.
		this.heartCount = ReactionType.HEART.weight == type.weight ? 1 : 0;
		this.thumbsUpCount = ReactionType.THUMBS_UP.weight == type.weight ? 1 : 0;
		this.smileyCount = ReactionType.SMILEY.weight == type.weight ? 1 : 0;
		this.latest = new ReactionTimestamp(type, timestamp);
		this.contact = null;
	}

	public Reaction(String rosterId, String displayName, ReactionType type, Long timestamp) {
		// Stores rosterId as the reactionType, so these records are equal to each other and sorted
		// by roster id.
		this(rosterId, type, timestamp);
		this.label = displayName;
	}

	public static final class ReactionTimestamp {
		public ReactionTimestamp(ReactionType type, Long timestamp) {
			this.type = type;
			this.timestamp = timestamp;
		}

		public ReactionType type;
		public Long timestamp;
	}

	public static final class ReactionCount {
		public ReactionCount(int count, String name, ReactionType type) {
			this.count = count;
			this.name = name;
			this.type = type;
		}

		public int count;
		public String name;
		public ReactionType type;
	}

	/**
	 * For example, buildReactionXml(2, "love", 5L) yields <reaction
	 * type="love"><count>2</count><timestamp>5</timestamp></reaction>, and a null timestamp drops
	 * the timestamp element.
	 */
	public static String buildReactionXml(int heartCount, String reactionType, Long timestamp) {
		String reactionXml = REC_START + reactionType + "\">" + COUNT_START + heartCount +
			COUNT_END;
		if (timestamp != null) {
			reactionXml += TIMESTAMP_START + timestamp + TIMESTAMP_END;
		}
		reactionXml += "</reaction>";
		return reactionXml;
	}

	@Override public int compareTo(Object o) {
		// Orders by the natural string order of reactionType; an argument that is not a Reaction
		// throws ClassCastException.
		Reaction r = (Reaction) o;
		return reactionType.compareTo(r.reactionType);
	}
}
