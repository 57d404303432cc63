package ce;

import android.os.AsyncTask;

import app.chat.model.ContactRec;
import app.database.RosterTable;
import app.database.TableSchema;

import com.solrivia.ui.fragment.OnItemSelectedListener;
import com.solrivia.ui.fragment.friends.FriendsListFragment;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A named SQLite trigger that records the key of every changed row of one table in trigger_table,
 * and the closure that turns those keys into a callback on the screen attached to it.
 * TriggerManager installs getSql() and hands the recorded keys to a TriggerTask.
 * This base class serves contact rows: the keys are jids, and the attached screen gets the
 * matching ContactRecs (OnItemSelectedListener per contact, FriendsListFragment as sets).
 */
public class Trigger<T> {

    /** Runs the trigger tasks, one at a time. */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    public final String name;
    public final ColumnUtils.ClosureKind kind;
    final String table;
    final String keyColumn;
    /** When set, changes are delivered in order, by one thread a closure, off the trigger task. */
    final boolean queued;
    /** The jid of the chat or group the attached screen shows, if it shows one. */
    public String jid;
    private WeakReference<Object> target;

    public Trigger(String name, ColumnUtils.ClosureKind kind, TableSchema table) {
        this(name, kind, table.getTableName(), table.getKeyColumn().toString(), true);
    }

    protected Trigger(String name, ColumnUtils.ClosureKind kind, String table, String keyColumn, boolean queued) {
        this.name = name;
        this.kind = kind;
        this.table = table;
        this.keyColumn = keyColumn;
        this.queued = queued;
    }

    /** Attaches the screen that receives this trigger's changes (held weakly). */
    public final void attach(Object target) {
        this.target = new WeakReference<Object>(target);
    }

    public final boolean isActive() {
        return target != null && target.get() != null;
    }

    public final String getSql() {
        return "CREATE TRIGGER " + name + " AFTER " + kind + " ON " + table + " BEGIN INSERT INTO trigger_table(id, val) VALUES('"
                + name + "', " + (kind == ColumnUtils.ClosureKind.DELETE ? "old." : "new.") + keyColumn + "); END;";
    }

    /** The part of the name before the first separator: the closure name a refresh thread serves. */
    final String closureName() {
        int end = name.indexOf(ColumnUtils.SEPARATOR);
        return end < 0 ? name : name.substring(0, end);
    }

    @SuppressWarnings("unchecked")
    final void deliver(String[] keys) {
        Object current = target == null ? null : target.get();
        if (current != null) onChanged((T) current, keys);
    }

    /** Lets the attached screen reload what it shows; called on its refresh thread. */
    @SuppressWarnings("unchecked")
    final void refresh() {
        Object current = target == null ? null : target.get();
        if (current != null) onRefresh((T) current);
    }

    /** What the attached screen reloads when its closure refreshes; nothing by default. */
    protected void onRefresh(T target) {
    }

    /** Hands the changed keys to the attached screen; called on a background thread. */
    protected void onChanged(T target, String[] jids) {
        List<ContactRec> contacts = RosterTable.getFriendsAndGroups(jids);
        if (target instanceof OnItemSelectedListener) {
            for (ContactRec contact : contacts) ((OnItemSelectedListener) target).onItemSelected(contact);
        } else if (target instanceof FriendsListFragment) {
            Set<ContactRec> found = new HashSet<ContactRec>(contacts);
            Set<ContactRec> gone = new HashSet<ContactRec>();
            for (String jid : jids) {
                ContactRec removed = new ContactRec();
                removed.jid = jid;
                if (!found.contains(removed)) gone.add(removed);
            }
            FriendsListFragment fragment = (FriendsListFragment) target;
            if (!found.isEmpty() && kind == ColumnUtils.ClosureKind.INSERT) fragment.refreshFriendList(null, found, null, null);
            else if (!found.isEmpty()) fragment.refreshFriendList(null, null, found, null);
            if (!gone.isEmpty()) fragment.refreshFriendList(null, null, null, gone);
        }
    }

    /** Delivers one batch of changed keys, through the closure's refresh thread when it has one. */
    public final class TriggerTask extends AsyncTask<String, Void, Void> {

        public TriggerTask(byte unused) {
        }

        @Override
        protected Void doInBackground(String... keys) {
            if (queued) ColumnUtils.enqueue(Trigger.this, keys);
            else deliver(keys);
            return null;
        }
    }
}
