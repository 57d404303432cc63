/*
 * Static tracing hooks whose sink field starts as a NoOpTraceSink.
 */
package trace;

public final class Trace {
  private static TraceSink implementation = new NoOpTraceSink();

  public static void mark() {
  }

  public static void reset() {
  }
}
