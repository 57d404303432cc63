/*
 * Receiver of a loaded asset; cancel only sets a flag, and subclasses define validity and
 * execution.
 */
package app.image;

import storage.AssetResponse;

public abstract class AssetTarget {
    public boolean cancelled = false;


    public abstract boolean isValid();

    public void cancel() {
        cancelled = true;
    }

    public abstract void execute(AssetResponse asset);
}
