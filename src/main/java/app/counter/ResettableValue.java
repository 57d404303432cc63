package app.counter;

public abstract class ResettableValue<T extends Number> {
  protected T value;

  protected abstract void reset();

  /**
   * Gets the value and resets it.
   *
   * @return the value.
   */
  public final T getAndReset() {
    // Taken before reset so the caller gets the value from before the reset.
    T returnValue = value;
    reset();
    return returnValue;
  }
}
