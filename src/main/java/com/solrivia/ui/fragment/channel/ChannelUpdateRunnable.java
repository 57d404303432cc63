/*
 * Runnable that hands a channel list to a ChannelListFragment's adapter, doing nothing once
 * onDetach has cleared that adapter.
 */
package com.solrivia.ui.fragment.channel;

import java.util.List;

public final class ChannelUpdateRunnable implements Runnable {
    public ChannelUpdateRunnable(ChannelListFragment fragment, List list) {
        this.fragment = fragment;
        this.list     = list;
    }

    public final void run() {
        if (fragment.adapter != null) fragment.adapter.updateChannels(list);
    }

    final ChannelListFragment fragment;
    final List                list;
}
