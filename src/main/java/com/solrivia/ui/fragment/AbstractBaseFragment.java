/*
 * Base for screens hosted in ChatActivity that keeps the connection banner, toolbar, theme and
 * screen tracking in step with the host. Bus events arrive between onAttach and onDetach and are
 * posted to the main thread before they touch views. applyTheme reruns onThemeChanged only when
 * the stored theme name differs from the last one seen, then rebuilds the toolbar and reports the
 * screen if it is visible. Subclasses set title and screenTag and override onThemeChanged and
 * configureToolbar.
 */
package com.solrivia.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import analytics.Analytics;
import app.asset.AssetRequest;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.KeyEventHandler;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ConnectionBanner;
import com.solrivia.ui.util.HideViewTask;
import com.solrivia.ui.util.VisibilityHelper;

import events.ConnectionChangeEvent;
import events.RefreshEvent;

import app.toolbar.ToolbarManager;

import org.apache.android.xmpp.R;

public abstract class AbstractBaseFragment extends DialogFragment implements KeyEventHandler {
	/**
	 * Last theme name applied. It is null until the first applyTheme, and that first call counts
	 * as a change unless the stored theme is also empty.
	 */
	private String currentTheme = null;
	
	public String title = "";

	/**
	 * Name reported to Analytics; while it is null the screen is never tracked.
	 */
	protected String screenTag = null;

	/**
	 * Only statuses 1 and 3 act; any other value only hides the banner when it is not marked
	 * shown. Status 1 hides a shown banner with no delay. Status 3 shows it at once if it is
	 * already shown, and otherwise after 5000 ms.
	 */
	private void updateConnectionStatus(int status) {
		final VisibilityHelper connectionStatus = VisibilityHelper.getInstance();
		final Resources resources = App.context.getResources();
		final View currentView = getView();
		// Without a view or a connection_status text view, for example before onCreateView,
		// nothing happens.
		final TextView textView = currentView == null ? null : (TextView) currentView.findViewById(R.id.connection_status);

		if (textView != null) {
			if (!connectionStatus.shown) {
				connectionStatus.hide(textView);
			}

			switch (status) {
			case 1: {
				if (connectionStatus.shown) {
					AppUtils.postDelayed(new HideViewTask(connectionStatus, textView), 0);
				}
				break;
			}
			case 3: {
				final int duration = connectionStatus.shown ? 0 : 5000;
				AppUtils.postDelayed(new ConnectionBanner(connectionStatus, textView, resources), duration);
				break;
			}
			}
		}
	}

	/**
	 * A screen gets the bus events its onEvent methods take (the connection status here, more in
	 * subclasses) while it is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppUtils.registerSubscriber(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppUtils.unregisterSubscriber(this);
	}

	/**
	 * Reads the current status directly, so callers can set the banner without waiting for a
	 * ConnectionChangeEvent.
	 */
	public final void refreshConnectionStatus() {
		updateConnectionStatus(XmppManager.getInstance().getStatus());
	}

	/**
	 * The handler may be called off the main thread, so the view update is posted to it.
	 */
	public void onEvent(final ConnectionChangeEvent event) {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				updateConnectionStatus(event.status);
			}
		});
	}

	@Override
	public void onKeyEvent(int keyCode, KeyEvent keyEvent) {
		goBack();
	}

	/**
	 * Assumes the host is a ChatActivity; once detached getActivity() is null and this does
	 * nothing.
	 */
	public final void goBack() {
		ChatActivity activity = ((ChatActivity) getActivity());
		if (activity != null) {
			activity.onBackNavigate();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The doNotRestoreToolbarOnResume argument lets a fragment skip handing itself back to the
		// host on resume; missing arguments count as false.
		ChatActivity chat = (ChatActivity) getActivity();
		Bundle arguments = getArguments();
		if (chat != null && (arguments == null || !arguments.getBoolean("doNotRestoreToolbarOnResume", false))) {
			chat.onFragmentAttached(this);
		}
	}

	public final String getTitle() {
		new StringBuilder("getTitle: ").append(title);
		return title;
	}

	/**
	 * Resolved through the application context at call time, so title holds plain text from then
	 * on.
	 */
	public final void setTitle(int titleResId) {
		title = App.context.getResources().getString(titleResId);
	}

	/**
	 * Clears any theme colour set on the host's container, so this screen starts with no colour
	 * before it configures the toolbar.
	 */
	public void applyTheme(ChatActivity activity) {
		if (activity.themedContainer.getThemeColor() != null) {
			activity.themedContainer.setThemeColor(null);
		}

		final String theme = App.prefs.getString("currentThemeInUse", "");
		if (!theme.equals(AppUtils.nullToEmpty(currentTheme))) {
			onThemeChanged();
		}
		currentTheme = theme;

		configureToolbar(activity);
		// Only a screen marked visible is tracked here; setUserVisibleHint tracks screens that
		// become visible later.
		if (getUserVisibleHint()) {
			trackScreen();
		}
	}

	private void trackScreen() {
		if (screenTag != null) {
			new StringBuilder("tag screen \"").append(screenTag).append("\"");
			Analytics.trackScreen(getActivity(), screenTag);
		}
	}

	/**
	 * A RefreshEvent runs onThemeChanged on the main thread even when the theme name is unchanged.
	 */
	public void onEvent(RefreshEvent event) {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				onThemeChanged();
			}
		});
	}

	public void onThemeChanged() {

	}

	/**
	 * Default toolbar: title text, no logo, empty menu, no avatar or first icon, and no
	 * background. Subclasses that call super get this reset before they add their own items.
	 */
	public void configureToolbar(ChatActivity activity) {
		ToolbarManager tm = activity.toolbarHelper;
		tm.setTitle(title);
		tm.setLogoMode(false, null);
		tm.inflateMenu(0, null);
		tm.removeAvatar();
		tm.removeFirstIcon();
		resetToolbarBackground(activity, null);
	}

	/**
	 * Only a null request clears the background; with a request this does nothing.
	 */
	public static void resetToolbarBackground(ChatActivity activity, AssetRequest request) {
		if (request == null) {
			activity.toolbarHelper.toolbar.setBackgroundDrawable(null);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			trackScreen();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Does nothing once detached, because getActivity() is then null.
	 */
	protected final void pushFragment(Fragment fragment) {
		final ChatActivity activity = (ChatActivity) getActivity();
		if (activity != null) {
			activity.addFragment(fragment, true);
		}
	}
}
