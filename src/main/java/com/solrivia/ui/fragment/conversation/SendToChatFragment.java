/*
 * Lists chats that a message, identified by the id given to newInstance, can be shared or
 * forwarded to. onViewCreated builds the adapter and RecyclerView. Each onResume loads the chats
 * from LegacyChatTable and expands, filters and maps them with operators sharing one ForwardSource
 * into a list. That list reaches SendToChatSuccessListener on the main thread, and an error
 * reaches SendToChatErrorListener. Subscriptions are held in a CompositeSubscription that onPause
 * clears and onDetach drops, so each resume runs the query again.
 */
package com.solrivia.ui.fragment.conversation;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapters.SendToChatAdapter;

import app.database.LegacyChatTable;

import filters.ForwardSource;
import filters.ForwardSourceExpander;
import filters.ForwardSourceFilter;
import filters.ForwardSourceMapper;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import org.apache.android.xmpp.R;

public class SendToChatFragment extends AbstractBaseFragment {

	/**
	 * The whole arguments bundle, including this id, is handed to SendToChatAdapter in
	 * onViewCreated.
	 */
	public static Fragment newInstance(@NonNull String msgId) {
		SendToChatFragment f = new SendToChatFragment();

		Bundle b = new Bundle();
		b.putString("arg_message_asmack_msg_id", msgId);
		f.setArguments(b);

		return f;
	}

	/**
	 * Package-private so SendToChatSuccessListener can replace its chats; null after onDetach.
	 */
	SendToChatAdapter adapter;
	private RecyclerView recyclerView;
	private CompositeSubscription subscriptions;
	private ForwardSource forwardSource;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The instance and its fields survive configuration changes, while the view is inflated
		// again each time.
		setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_send_to_chat, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		screenTag = "share or forward";
		final ChatActivity activity = (ChatActivity) getActivity();
		// A fresh ForwardSource per view, read by the expander, filter and mapper built in
		// onResume.
		forwardSource = new ForwardSource();
		assert activity != null;
		adapter = new SendToChatAdapter(activity, getArguments(), new ArrayList<String>());
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setAdapter(adapter);
		onThemeChanged();
		refreshConnectionStatus();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Created lazily because onDetach sets it to null.
		if (subscriptions == null) {
			subscriptions = new CompositeSubscription();
		}

		final ForwardSource source = this.forwardSource;
		// The chat list is expanded into chats, filtered, mapped to jids and collected again.
		final Observable results = Observable.just(LegacyChatTable.getChats(new String[0]))
				.flatMap(new ForwardSourceExpander(source))
				.filter(new ForwardSourceFilter(source))
				.map(new ForwardSourceMapper(source))
				.toList()
				.observeOn(AndroidSchedulers.mainThread());
		final SendToChatSuccessListener onSuccess = new SendToChatSuccessListener(this);
		final SendToChatErrorListener onFailure = new SendToChatErrorListener(this);
		// Held so that onPause can unsubscribe it if the query has not finished yet.
		final Subscription subscription = results.subscribe(onSuccess, onFailure);
		subscriptions.add(subscription);

		final ChatActivity activity = (ChatActivity) getActivity();
		if (activity != null) {
			configureToolbar(activity);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		if (subscriptions != null) {
			// drops the held subscriptions without marking the composite as unsubscribed
			subscriptions.clear();
		}

	}

	@Override
	public final void onKeyEvent(final int keyCode, final KeyEvent event) {
		final ChatActivity activity = (ChatActivity) getActivity();
		if (activity != null) {
			// Any key event routed here clears the activity's whole back stack rather than popping
			// only this fragment.
			activity.clearBackStack(true);
		}
	}

	@Override
	public final void configureToolbar(@NonNull final ChatActivity activity) {
		activity.toolbarHelper.setLogoMode(false, new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				activity.onBackNavigate();
			}
		});


		activity.toolbarHelper.inflateMenu(0, null);

		activity.toolbarHelper.setChooseTitle();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adapter = null;
		recyclerView = null;
		subscriptions = null;
	}
}
