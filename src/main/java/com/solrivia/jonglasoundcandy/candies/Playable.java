/*
 * Lets playback be started or paused without knowing the sink type.
 */
package com.solrivia.jonglasoundcandy.candies;

public interface Playable {
	void play();	
	void pause();	
}
