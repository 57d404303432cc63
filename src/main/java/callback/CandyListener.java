package callback;

/**
 * A candy that reports start and progress to the listener it is given.
 */
public interface CandyListener {
  void setListener(StartProgressListener listener);
}
