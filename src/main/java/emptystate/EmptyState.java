package emptystate;

import android.view.View;

/** A placeholder that a screen shows while it has nothing to list. */
public abstract class EmptyState {

    /** The placeholder view. */
    public View view;

    /** Whether the screen has nothing to show. */
    public abstract boolean isEmpty();

    /** Redraws the placeholder, e.g. in a new theme colour. */
    public abstract void refresh();
}
