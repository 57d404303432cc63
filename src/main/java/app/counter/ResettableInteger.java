/*
 * Integer counter that starts at zero; increment adds one, and each getAndReset returns it to
 * zero.
 */
package app.counter;

public final class ResettableInteger extends ResettableValue<Integer> {
  /**
   * Default constructor.
   */
  public ResettableInteger() {
    reset();
  }

  @Override
  protected final void reset() {
    value = 0;
  }

  /** Counts one more. */
  public final void increment() {
    value++;
  }
}
