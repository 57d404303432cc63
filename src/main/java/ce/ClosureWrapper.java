package ce;

/**
 * A trigger on new rows of message_table_2 that no screen attaches to: TriggerManager installs it
 * and drops its rows while it is inactive.
 */
public final class ClosureWrapper extends Trigger<Object> {

    public ClosureWrapper(String name) {
        super(name, ColumnUtils.ClosureKind.INSERT, "message_table_2", "asmackmsgid", false);
    }
}
