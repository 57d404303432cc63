/*
 * Wraps a jid so it can serve as a map or set key compared by value; the jid must be non-null,
 * since equals and hashCode call methods on it.
 */
package app.chat.model;

public final class JidKey {
	public final String jid;

	public JidKey(String jid) {
		this.jid = jid;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret;
		if (o instanceof JidKey) {
			JidKey r = (JidKey) o;
			ret = jid.equals(r.jid);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return jid.hashCode();
	}
}
