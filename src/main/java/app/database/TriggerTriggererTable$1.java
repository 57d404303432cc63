/*
 * Runnable that, when run, passes the captured name to the captured TriggerTriggererTable's
 * recordName.
 */
package app.database;

public final class TriggerTriggererTable$1 implements java.lang.Runnable
{
    final TriggerTriggererTable this$0;

    final String val$name;

    public TriggerTriggererTable$1(TriggerTriggererTable triggertriggerertable, String s)
    {
        this$0 = triggertriggerertable;
        val$name = s;
    }

    @Override
    public final void run()
    {
        this$0.recordName(val$name);
    }
}
