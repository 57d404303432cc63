/*
 * Caps a stack trace at 1024 frames by keeping its first and last halves and discarding the frames
 * in between.
 */
package app.crash;

final class HeadTailStackTraceTrimmer implements StackTraceTrimmer {
    private final int maxStackSize;
    
    public HeadTailStackTraceTrimmer() {
        this.maxStackSize = 1024;
    }
    
    @Override
    public final StackTraceElement[] trimStackTrace(final StackTraceElement[] array) {
        if (array.length <= this.maxStackSize) {
            return array;
        }
        // Keep the first and last parts of the trace, dropping the middle
        final int n = this.maxStackSize - this.maxStackSize / 2;
        final StackTraceElement[] array2 = new StackTraceElement[this.maxStackSize];
        System.arraycopy(array, 0, array2, 0, n);
        System.arraycopy(array, array.length - this.maxStackSize / 2, array2, n, this.maxStackSize / 2);
        return array2;
    }
}
