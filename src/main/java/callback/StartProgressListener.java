/*
 * Callback told when work starts and how far it has got, as a percent.
 */
package callback;

public interface StartProgressListener {

  void onStart();

  void onProgress(int percent);

}
