/*
 * Cuts stack traces over 1024 frames using a list of strategies in order, falling back to a
 * head-and-tail cut of the last result when none brings the trace within the limit.
 */
package app.crash;

final class CompositeStackTraceTrimmer implements StackTraceTrimmer
{
    private final int maxStackSize;
    private final StackTraceTrimmer[] trimmers;
    private final HeadTailStackTraceTrimmer fallbackTrimmer;
    
    public CompositeStackTraceTrimmer(final StackTraceTrimmer... trimmers) {
        this.maxStackSize = 1024;
        this.trimmers = trimmers;
        this.fallbackTrimmer = new HeadTailStackTraceTrimmer();
    }
    
    @Override
    public final StackTraceElement[] trimStackTrace(StackTraceElement[] stackTrace) {
        if (stackTrace.length <= this.maxStackSize) {
            return stackTrace;
        }
        final StackTraceTrimmer[] trimmers = this.trimmers;
        final int length = trimmers.length;
        int n = 0;
        StackTraceElement[] trimmed = stackTrace;
        // Each strategy is tried on the original trace until one is short enough
        while (n < length) {
            final StackTraceTrimmer stackTraceTrimmer = trimmers[n];
            // Checked before each strategy, so a fitting result stops the loop; 3000 frames cut to
            // 900 by the first strategy end it with n at 1.
            if (trimmed.length <= this.maxStackSize) {
                break;
            }
            trimmed = stackTraceTrimmer.trimStackTrace(stackTrace);
            ++n;
        }
        // With no strategies, the fallback works on the input itself.
        if (trimmed.length > this.maxStackSize) {
            trimmed = this.fallbackTrimmer.trimStackTrace(trimmed);
        }
        return trimmed;
    }
}
