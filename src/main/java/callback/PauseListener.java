/*
 * Callback pair, told when something pauses and when it resumes.
 */
package callback;

public interface PauseListener {
  void onPause();
  void onResume();
}
