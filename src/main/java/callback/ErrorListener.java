/*
 * Single-method callback that is handed an Exception to deal with.
 */
package callback;

public interface ErrorListener {
  void onError(Exception e);
}
