/*
 * Base of a chain-of-responsibility factory: makeCandy asks each added delegate in insertion order
 * and returns the first non-null candy. It returns null when the list is empty or no delegate
 * matches.
 */
package com.solrivia.jonglasoundcandy.factory;

import com.solrivia.jonglasoundcandy.candies.AudioCandy;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenHolder<T> {
    protected final List<TokenHolder<T>> delegates = new ArrayList<TokenHolder<T>>();

    public void addDelegate(TokenHolder<T> delegate) {
	    delegates.add(delegate);
    }

    public AudioCandy<T> makeCandy(String type) {
		AudioCandy<T> candy;

	    // Insertion order is priority, so a delegate added earlier shadows a later one that
	    // accepts the same name.
	    for (TokenHolder<T> delegate : delegates) {
		    candy = delegate.makeCandy(type);
		    if (candy != null) {
			    return candy;
		    }
	    }

	    return null;
    }
}
