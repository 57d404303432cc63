/*
 * Describes one level, identified only by key for equality and hashing, with a text and a value
 * for each tier.
 */
package app.chat.model;

public final class LevelRec {
	public String key;
	public String title;
	public double minRatio;
	public double maxRatio;
	public double mediumRatio;
	public int minValue;
	public int lowValue;
	public int topValue;
	public int highValue;
	public int mediumValue;
	public int maxValue;
	public String textLow;
	public String textHigh;
	public String mediumText;
	public String highText;

	/**
	 * Level 2 picks highText, 1 picks mediumText, and any other value, such as 0 or 3, picks
	 * textLow.
	 */
	public final String  getTextForLevel(int lvl) {
		return (lvl == 2) ? highText : (lvl == 1) ? mediumText : textLow;
	}

	/**
	 * Uses the same tiers: 2 gives topValue, 1 gives highValue, anything else gives lowValue.
	 */
	public final int getValueForLevel(int lvl) {
		return (lvl == 2) ? topValue : (lvl == 1) ? highValue : lowValue;
	}

	/**
	 * True when either mediumValue or maxValue is nonzero.
	 */
	public final boolean hasUnlockedItems() {
		return mediumValue != 0 || maxValue != 0;
	}

	@Override public boolean equals(Object o) {
		boolean ret;

		if (o instanceof LevelRec) {
			LevelRec t = (LevelRec) o;
			ret = key.equals(t.key);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return key.hashCode();
	}
}
