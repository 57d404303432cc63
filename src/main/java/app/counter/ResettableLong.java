/*
 * Long holder that starts at zero; setValue stores a value, and each getAndReset returns it to
 * zero.
 */
package app.counter;

public final class ResettableLong extends ResettableValue<Long> {
  /**
   * Default constructor.
   */
  public ResettableLong() {
    reset();
  }

  @Override
  protected final void reset() {
    value = 0L;
  }

  public final void setValue(Long value) {
    this.value = value;
  }
}
