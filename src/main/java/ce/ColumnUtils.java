package ce;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import sql.Column;

/**
 * Names, kinds and refresh threads of the change triggers (see Trigger).
 */
public final class ColumnUtils {

    /** The row change a trigger fires on. */
    public enum ClosureKind { INSERT, UPDATE, DELETE }

    public static final ClosureKind[] kinds = ClosureKind.values();
    public static final ClosureKind[] MESSAGE_KINDS = ClosureKind.values();
    /** A chat row only shows the name and picture of a vCard, so deleted vCards change nothing. */
    public static final ClosureKind[] VCARD_KINDS = { ClosureKind.INSERT, ClosureKind.UPDATE };

    static final String SEPARATOR = "_";

    /** Changes waiting for the refresh thread of each closure name. */
    private static final Map<String, BlockingQueue<Change>> queues = new ConcurrentHashMap<String, BlockingQueue<Change>>();
    /** The closures whose changes a thread is delivering now. */
    private static final java.util.Set<String> delivering = new java.util.HashSet<String>();

    private ColumnUtils() {
    }

    /**
     * Builds a trigger name from the closure name, its owner and the qualifiers (kind, table), for
     * example "FriendsListRefresh_FriendsListFragment_INSERT_roster_table". The result is an SQL
     * identifier and starts with the closure name that refreshThread takes.
     */
    public static String closureKey(String closureName, String owner, Object... qualifiers) {
        StringBuilder key = new StringBuilder(closureName).append(SEPARATOR).append(owner);
        for (Object qualifier : qualifiers) key.append(SEPARATOR).append(qualifier);
        return key.toString();
    }

    /** Comma-separated column names, for example "a,b,c". */
    public static String joinColumns(Column[] columns) {
        StringBuilder joined = new StringBuilder();
        for (Column column : columns) {
            if (joined.length() > 0) joined.append(',');
            joined.append(column);
        }
        return joined.toString();
    }

    /**
     * A new (not started) refresh of a closure: the screens attached to its triggers reload what
     * they show (Trigger.refresh; a conversation, its next page of older messages). The thread
     * ends when they have, so a screen can start the next refresh (the next page) when it wants
     * it. Changes of the rows are delivered as they come (enqueue).
     */
    public static Thread refreshThread(final String closureName) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                for (Trigger<?> trigger : app.database.TriggerManager.getInstance().triggersByName.values()) {
                    if (trigger.closureName().equals(closureName)) trigger.refresh();
                }
            }
        }, closureName);
    }

    /** Queues changes for a closure; one thread at a time delivers them, in order. */
    static void enqueue(Trigger<?> trigger, String[] keys) {
        final String closureName = trigger.closureName();
        synchronized (delivering) {
            queueFor(closureName).add(new Change(trigger, keys));
            if (!delivering.add(closureName)) return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BlockingQueue<Change> queue = queueFor(closureName);
                while (true) {
                    Change change;
                    synchronized (delivering) {
                        change = queue.poll();
                        if (change == null) {
                            delivering.remove(closureName);
                            return;
                        }
                    }
                    change.trigger.deliver(change.keys);
                }
            }
        }, closureName).start();
    }

    private static BlockingQueue<Change> queueFor(String closureName) {
        synchronized (queues) {
            BlockingQueue<Change> queue = queues.get(closureName);
            if (queue == null) {
                queue = new LinkedBlockingQueue<Change>();
                queues.put(closureName, queue);
            }
            return queue;
        }
    }

    private static final class Change {
        final Trigger<?> trigger;
        final String[] keys;

        Change(Trigger<?> trigger, String[] keys) {
            this.trigger = trigger;
            this.keys = keys;
        }
    }
}
