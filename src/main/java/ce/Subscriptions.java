package ce;

import app.database.TableSchema;
import app.database.TriggerManager;

/**
 * Row listeners: a screen registered under a name gets onItemSelected(ContactRec) (or, for the
 * friends list, the changed contact sets) for every inserted, updated or deleted row of a table
 * keyed by jid.
 */
public final class Subscriptions {

    private Subscriptions() {
    }

    /** Installs the triggers of this name on the table, one per kind; done once per screen class. */
    public static void register(String name, TableSchema table) {
        for (ColumnUtils.ClosureKind kind : ColumnUtils.kinds) {
            TriggerManager.register(new Trigger<Object>(ColumnUtils.closureKey(name, table.getTableName(), kind), kind,
                    table.getTableName(), table.getKeyColumn().toString(), false));
        }
    }

    /** Attaches the screen to the triggers installed by register(name, table). */
    public static void register(String name, TableSchema table, Object listener) {
        for (ColumnUtils.ClosureKind kind : ColumnUtils.kinds) {
            TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(name, table.getTableName(), kind)).attach(listener);
        }
    }
}
