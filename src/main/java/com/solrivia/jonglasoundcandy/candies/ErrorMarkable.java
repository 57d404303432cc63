package com.solrivia.jonglasoundcandy.candies;

/**
 * Component able to mark when an error has occurred.
 */
public interface ErrorMarkable {
	/**
	 * Mark the error when this method is called.
	 */
	void markError();
}
