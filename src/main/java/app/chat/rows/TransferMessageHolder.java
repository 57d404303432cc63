/*
 * Progress holder whose subclasses take progress values through applyProgress.
 */
package app.chat.rows;

public abstract class TransferMessageHolder extends ProgressMessageHolder {

	public abstract void applyProgress(final int progress);
}
