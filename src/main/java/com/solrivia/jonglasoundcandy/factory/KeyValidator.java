/*
 * Checks that an external key list and a set of local key definitions name exactly the same keys.
 * It throws a KeyValidatorException naming the first missing local key, or all extra external
 * keys.
 */
package com.solrivia.jonglasoundcandy.factory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KeyValidator {
	static public <T> void validateKeys(String id, Iterator<String> mapKeys, Set<NameClassClosure<T>> localKeys) throws KeyValidatorException {
		// Copying into a set means a key repeated in the external list counts once.
		Set<String> keys = new HashSet<String>();
		while (mapKeys.hasNext()) {
			keys.add(mapKeys.next());
		}
		// remove every local key from the external keys
		for (NameClassClosure<T> localKey : localKeys) {
			boolean itemWasRemoved = keys.remove(localKey.getName());
			if (!itemWasRemoved) {
				throw new KeyValidatorException(id + " did not contain necessary key in external definition: " + localKey.getName());
			}
		}
		// external keys left over have no local counterpart
		if (keys.size() > 0) {
			// With external keys a, b, c and local keys a, b, the leftover c gives a message
			// ending in "local definition: c" followed by a space.
			Iterator<String> it = keys.iterator();
			String missing = "";
			while (it.hasNext()) {
				missing += it.next() + " ";
			}
			throw new KeyValidatorException( id + " did not contain necessary keys in local definition: " + missing);
		}
	}

	public static class KeyValidatorException extends Exception {
		KeyValidatorException(String msg) {
			super(msg);
		}
	}
}
