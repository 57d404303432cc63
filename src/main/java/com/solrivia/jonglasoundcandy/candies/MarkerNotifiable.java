package com.solrivia.jonglasoundcandy.candies;

/**
 * For sinks told when every sample has been written.
 */
public interface MarkerNotifiable {
	/**
	 * Sets the AudioTrack notification marker
	 * at the position written so far.
	 */
	void setNotificationMarker();
}
