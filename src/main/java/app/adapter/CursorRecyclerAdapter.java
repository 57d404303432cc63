/*
 * Base RecyclerView adapter backed by a Cursor. Subclasses create and fill view holders, while
 * this class tracks the current cursor, its "_id" column index and a validity flag. swapCursor is
 * how data gets in: until it installs a non-null cursor, the item count is zero and binding
 * throws. Observers held in the fields are unregistered from the old cursor and registered on the
 * new one at each swap.
 */
package app.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * requeryCursor re-runs the query only when this is true.
     */
    protected boolean autoRequery = false;
    protected CursorRecyclerAdapter<VH>.ChangeObserver changeObserver;
    protected Context context;
    protected Cursor cursor = null;
    /**
     * True while a non-null cursor is installed and its last requery succeeded. getItemCount,
     * getItemId and onBindViewHolder are all gated on it.
     */
    protected boolean dataValid = false;
    protected DataSetObserver dataSetObserver;
    /**
     * Set to -1 while there is no cursor, and refreshed from "_id" on every swap.
     */
    protected int idColumn;

    public CursorRecyclerAdapter(Context context) {
        this.context = context;
        this.idColumn = -1;
        this.changeObserver = null;
        this.dataSetObserver = null;
    }

    @Override
    public final int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public final long getItemId(int position) {
        // A position the cursor cannot move to yields id 0 rather than an exception.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        } else {
            return 0;
        }
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(context, parent);
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // This moves the shared cursor, so bindViewHolder must read its row before anything else
        // moves the cursor.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(viewHolder, context, cursor);
    }

    public abstract void bindViewHolder(VH viewHolder, Context context, Cursor cursor);

    public abstract VH newViewHolder(Context context, ViewGroup parent);

    /**
     * Returns the previous cursor without closing it, which leaves the caller responsible for
     * closing it. Passing the current cursor again returns null and changes nothing, with no
     * notification.
     */
    public final Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            if (oldCursor != null) {
                if (changeObserver != null) {
                    oldCursor.unregisterContentObserver(changeObserver);
                }

                if (dataSetObserver != null) {
                    oldCursor.unregisterDataSetObserver(dataSetObserver);
                }
            }

            this.cursor = cursor;
            if (cursor == null) {
                this.idColumn = -1;
                this.dataValid = false;
                notifyDataSetChanged();
            } else {
                if (changeObserver != null) {
                    cursor.registerContentObserver(changeObserver);
                }

                if (dataSetObserver != null) {
                    cursor.registerDataSetObserver(dataSetObserver);
                }

                // The cursor must contain an "_id" column. Otherwise this throws
                // IllegalArgumentException, after the cursor has already been stored and observers
                // registered.
                this.idColumn = cursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                notifyDataSetChanged();
            }

            return oldCursor;
        }
    }

    protected final void requeryCursor() {
        if (autoRequery && cursor != null && !cursor.isClosed()) {
            // A requery that returns false marks the data invalid, so the item count drops to
            // zero.
            dataValid = cursor.requery();
        }
    }

    /**
     * Content observer whose change callback requeries its owner's cursor. With a null handler,
     * onChange runs on whichever thread delivers the notification.
     */
    private final class ChangeObserver extends ContentObserver {
        CursorRecyclerAdapter owner;

        protected ChangeObserver() {
            super(null);
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Returning true makes changes caused by this app's own writes trigger a requery as
            // well.
            return true;
        }

        @Override
        public final void onChange(boolean selfChange) {
            owner.requeryCursor();
        }
    }
}
