package trace;

/**
 * Where Trace marks would go. It has no methods: every sink is a no-op.
 */
public interface TraceSink {
}
