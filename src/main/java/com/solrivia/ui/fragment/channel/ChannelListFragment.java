/*
 * Shows the channel list in a ListView and keeps it current. Refresh closures are registered once
 * per closure kind at class load, and each view creation attaches this fragment to them. Each view
 * creation also starts a background request for the channel list and a refresh thread. The
 * package-visible adapter is shared with ChannelUpdateRunnable. onDetach nulls it, so that
 * runnable and the vCard handler both check it before use. A long press opens an options dialog
 * for the row's channel.
 */
package com.solrivia.ui.fragment.channel;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapters.ChannelListAdapter;

import app.chat.model.UserRec;
import app.database.TriggerManager;
import app.profile.Jid;

import push.PushTokenSender;

import events.VCardUpdatedEvent;

import ce.ColumnUtils;
import ce.ColumnUtils.ClosureKind;
import ce.ChannelRefreshClosure;

import com.solrivia.app.AppUtils;
import com.solrivia.app.KeyEventHandler;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.LongPressOptionsDialog;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.IQ;

public class ChannelListFragment extends AbstractBaseFragment implements AdapterView.OnItemLongClickListener, KeyEventHandler {

    private Thread listRequestThread;
    private Thread refreshThread;
    ChannelListAdapter adapter;
    
    // One refresh closure is registered per closure kind.
    static {
        // The key built here must match the one looked up in onViewCreated, or the lookup there
        // returns no closure to attach.
        for (ClosureKind c : ColumnUtils.kinds) TriggerManager.register(new ChannelRefreshClosure(ColumnUtils.closureKey("ChannelListRefreshClosure", "ChannelListFragment", c), c));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.channels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenTag = "channels";
        // Uses the same three-part key as the static block, once per kind, to find each registered
        // closure.
        for (ClosureKind c : ColumnUtils.kinds) TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey("ChannelListRefreshClosure", "ChannelListFragment", c)).attach(this);
        setTitle(R.string.title_channels);
        adapter = new ChannelListAdapter((ChatActivity) getActivity());
        ListView list = (ListView) view.findViewById(R.id.listview);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(this);
        
        // Requests the channel list for the user's country, "FI" when none is set.
        if (listRequestThread == null || !listRequestThread.isAlive()) {
            listRequestThread = new Thread(new Runnable() {

                public final void run() {
                    // The request is built and sent on this background thread, off the UI thread.
                    final String countryCode = AppUtils.firstNonEmpty(new String[]{UserRec.getInstance().countryCode, "FI"});
                    IQ iq = new PushTokenSender.ChannelListIQ(countryCode);
                    iq.setType(IQ.Type.GET);
                    iq.setTo(Jid.getServer());
                    XmppManager.sendIfConnected(iq);
                }

            });
            listRequestThread.start();
        }
        
        // Same guard as the request thread, so repeated view creation never runs two refresh
        // threads at once.
        if (refreshThread == null || !refreshThread.isAlive()) {
            refreshThread = ColumnUtils.refreshThread("ChannelListRefreshClosure");
            refreshThread.start();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        // Clearing the adapter makes posted ChannelUpdateRunnable and vCard refreshes skip their
        // work after detach. Clearing the thread fields lets the next onViewCreated start fresh
        // threads.
        adapter = null;
        listRequestThread = null;
        refreshThread = null;
    }
    
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only channel rows carry a ChannelViewHolder tag. Rows without one, or with a null jid,
        // open nothing.
        if (view.getTag() instanceof ChannelListAdapter.ChannelViewHolder) {
            final String jid = ((ChannelListAdapter.ChannelViewHolder) view.getTag()).jid;
            final String name = ((ChannelListAdapter.ChannelViewHolder) view.getTag()).name;
            final boolean joined = ((ChannelListAdapter.ChannelViewHolder) view.getTag()).joined;
            if (jid != null) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                Fragment prev = getActivity().getFragmentManager().findFragmentByTag("long_press_option");
                // Any dialog still shown under the same tag is removed in the same transaction, so
                // at most one options dialog is open.
                if (prev != null) ft.remove(prev); 
                
                LongPressOptionsDialog newFragment = new LongPressOptionsDialog();
                newFragment.jid = jid;
                newFragment.name = name;
                newFragment.joined = joined;
                newFragment.show(ft, "long_press_option");
            }
        }
        // Returns true even when no dialog opened, so the long press is always consumed.
        return true;
    }
    
    public void onEvent(VCardUpdatedEvent vCardUpdatedEvent) {
        // Events with a null jid are ignored. Others redraw every row, since any row may show the
        // updated card.
        if (vCardUpdatedEvent.jid != null) {
        	// The adapter is touched only on the main thread. The null check covers a detach
        	// between posting and running.
        	AppUtils.postToMainThread(new Runnable() {
        		public void run() {
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
        		}
			});
        }
    }
}
