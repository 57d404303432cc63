/*
 * Trigger on channel_table keyed by jid whose changes are queued, so they reach the channel list
 * in order.
 */
package ce;

import app.database.ChannelTable;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.channel.ChannelListFragment;
import com.solrivia.ui.fragment.channel.ChannelUpdateRunnable;

/**
 * Refreshes the channel list screen with all stored channels when channel_table changes.
 */
public final class ChannelRefreshClosure extends Trigger<ChannelListFragment> {

    public ChannelRefreshClosure(String name, ColumnUtils.ClosureKind kind) {
        super(name, kind, ChannelTable.table.toString(), ChannelTable.jidColumn.toString(), true);
    }

    @Override
    protected void onChanged(ChannelListFragment fragment, String[] jids) {
        // The changed jids are ignored: the full list is read here, off the main thread, then
        // posted.
        AppUtils.postToMainThread(new ChannelUpdateRunnable(fragment, ChannelTable.getAllChannels()));
    }
}
