/*
 * A theme record identified by name for equality and hashing.
 */
package app.chat.model;

public final class ThemeRec {
	public String name;
	public String displayName;
	public int color;

	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof ThemeRec) {
			ThemeRec t = (ThemeRec) o;
			ret = name.equals(t.name);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Maps the ten known names to the indexes 0 to 9, so "Sun" gives 6; any other name throws
	 * IllegalStateException, and a null name throws NullPointerException.
	 */
	public final int getThemeIndex() {
		switch (name) {
			case "Green":
				return 0;
			case "Blue":
				return 1;
			case "Pink":
				return 2;
			case "Dark":
				return 3;
			case "Sugar":
				return 4;
			case "Grass":
				return 5;
			case "Sun":
				return 6;
			case "Sky":
				return 7;
			case "Coral":
				return 8;
			case "Nebula":
				return 9;
			default:
				throw new IllegalStateException("Unexpected title of ThemeRec");
		}
	}
}
