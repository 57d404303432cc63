package app.player;

/**
 * Callbacks from AudioPlayer. onFinished may arrive from the main thread or from MediaPlayer
 * completion.
 */
public interface PlaybackListener {

	/**
	 * Called when a sound finishes
	 */
	void onFinished();

	/**
	 * Called on error
	 */
	void onError(Exception e);

	/**
	 * called when a sound is paused
	 * @param elapsed is millis elapsed when paused
	 */
	void onElapsed(long elapsed);

}
