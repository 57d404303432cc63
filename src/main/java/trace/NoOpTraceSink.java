/*
 * TraceSink with no members of its own; Trace starts with this sink.
 */
package trace;

public final class NoOpTraceSink implements TraceSink {
}
