/*
 * Shows a channel's web page using FaqBaseFragment, with the page address and title taken from the
 * channel_web_link and channel_name arguments that ChannelProfileFragment passes.
 */
package com.solrivia.ui.fragment.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.ui.fragment.FaqBaseFragment;

import org.apache.android.xmpp.R;

public final class ChannelWebFragment extends FaqBaseFragment {

    private String channelName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        channelName = getArguments().getString("channel_name");
        configure(R.layout.channel_web_view, null, 0, getArguments().getString("channel_web_link"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // channelName was read in onCreateView, which runs before onViewCreated, so the title is
        // set ahead of the base setup.
        title = channelName;
        super.onViewCreated(view, savedInstanceState);
    }

}
