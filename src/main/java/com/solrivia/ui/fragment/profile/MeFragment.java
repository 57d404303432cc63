/*
 * Shows the signed-in user's profile tile (name, avatar and reaction tallies) and a set of
 * navigation tiles, where each tile click pushes another fragment or opens a dialog. When the view
 * is created, it binds the views, wires the clicks, registers a notice-badge listener, requests a
 * reactions sync and starts a cursor loader whose result fills the tally table. Avatar and profile
 * change events, which it subscribes to in onAttach, repost name and avatar updates to the main
 * thread. The subscription is dropped in onDetach, and the badge listener is removed in both
 * onDestroyView and onDetach.
 */
package com.solrivia.ui.fragment.profile;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.UserRec;

import app.profile.ChangeNotifier;

import events.AvatarChangedEvent;
import events.ProfileChangedEvent;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.CommunityIntents;
import com.solrivia.app.AppUtils;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.channel.ChannelListFragment;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.view.TileView;

import app.settings.NoticesFragment;
import app.settings.SettingsFragment;

import app.dialogs.RateUsDialog;

import org.apache.android.xmpp.R;

/**
 * "Me" fragment shows profile tile and some other tiles.
 */
public class MeFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

	private TextView profileName;
	private ImageView avatar;
	private ImageView loveIcon;
	private ImageView likeIcon;
	private ImageView smileyIcon;
	private TextView loveTally;
	private TextView likeTally;
	private TextView smileyTally;
	private View tallyTable;
	private TextView myProfileText;

	private View settingsTile;
	private View settingsIfShopNotReadyTile;
	private View noticesTile;
	private View shopTile;

	/**
	 * Held only in onViewCreated, around assigning the three tile fields and posting showTiles.
	 */
	private final Object lock = new Object();

	/**
	 * Each index constant must equal the position of its column in columns: LOVE is 2 because
	 * "love" is the third entry after "_id" and "jid".
	 */
	private interface Projection {
		final String[] columns = new String[] {
				"_id",
				"jid",
				"love",
				"like",
				"smile",
		};
		final int LOVE = 2;
		final int LIKE = 3;
		final int SMILE = 4;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final Cursor cursor = (Cursor) data;

		// An empty cursor leaves every tally view and the profile text as they already are.
		if (cursor.moveToFirst()) {
			final int love = cursor.getInt(Projection.LOVE);
			final int like = cursor.getInt(Projection.LIKE);
			final int smile = cursor.getInt(Projection.SMILE);

			// Example: love 0, like 3 and smile 0 give true, so the table is shown and the profile
			// text is hidden, and only the thumb icon gets the active drawable.
			final boolean hasReactions = love > 0 || like > 0 || smile > 0;

			tallyTable.setVisibility(hasReactions ? View.VISIBLE : View.GONE);
			myProfileText.setVisibility(!hasReactions ? View.VISIBLE : View.GONE);

			if (hasReactions) {
				loveTally.setText(AppUtils.formatInt(love));
				likeTally.setText(AppUtils.formatInt(like));
				smileyTally.setText(AppUtils.formatInt(smile));

				// Every icon is reset to static first because the same views serve each load, so
				// an icon that was active stays active only while its count is still above zero.
				loveIcon.setImageResource(R.drawable.reaction_heart_static);
				likeIcon.setImageResource(R.drawable.reaction_thumb_static);
				smileyIcon.setImageResource(R.drawable.reaction_smiley_static);

				if (love > 0)
					loveIcon.setImageResource(R.drawable.reaction_heart_active);
				if (like > 0)
					likeIcon.setImageResource(R.drawable.reaction_thumb_active);
				if (smile > 0)
					smileyIcon.setImageResource(R.drawable.reaction_smiley_active);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		new StringBuilder("onCreateLoader(").append(currentJid()).append(")");

		// currentJid returns null when no JID is set, and that null is passed on as is to build
		// the URI.
		return new CursorLoader(
				getActivity(),
				SocialContract.ReactionSummary.buildUriForJid(currentJid()),
				Projection.columns,
				null,
				null,
				null);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Swallows JidNotSetException and returns null, so callers must accept a null JID.
	 */
	private static String currentJid() {
		try {
			return UserRec.getInstance().getJid();
		} catch (UserRec.JidNotSetException e) {
		}
		return null;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void configureToolbar(final ChatActivity activity) {
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The preference counts as true when it is missing, and the sync runs only when an
		// activity is attached and the page is becoming visible.
		if (App.prefs.getBoolean("reactionsActive", true)) {
			final ChatActivity activity = (ChatActivity) getActivity();

			// set changed values if activity exist and fragment is visible
			if (activity != null && isVisibleToUser) {
				this.syncProfile();
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// Both settings ids open SettingsFragment. R.id.shop has a listener but no case here, so a
		// click on it does nothing.
		switch (view.getId()) {
			case R.id.my_profile:
				pushFragment(new UserProfileFragment());
				break;
			case R.id.channel:
				pushFragment(new ChannelListFragment());
				break;
			case R.id.settings_if_shop_is_not_ready_yet:
			case R.id.settings:
				pushFragment(new SettingsFragment());
				break;
			case R.id.rate_us:
				// Showing a dialog can throw IllegalStateException once the fragment's state is
				// saved, so the error is logged and no dialog appears.
				try {
					new RateUsDialog().show(getFragmentManager(), "RateUsDialog");
				} catch (IllegalStateException e) {
					Crashlytics.logException(e);
				}
				break;
			case R.id.notices:
				pushFragment(new NoticesFragment());
				break;
		}
	}

	/**
	 * Always shows the settings-if-shop-not-ready tile and hides the settings and shop tiles.
	 * Posting to the main thread lets it be called from any thread, and the null checks cover a
	 * call before the tiles are bound.
	 */
	private void showTiles() {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (settingsIfShopNotReadyTile != null) {
					settingsIfShopNotReadyTile.setVisibility(View.VISIBLE);
				}
				if (settingsTile != null) {
					settingsTile.setVisibility(View.GONE);
				}
				if (shopTile != null) {
					shopTile.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public final void applyTheme(final ChatActivity activity) {
		super.applyTheme(activity);

		// May run before onViewCreated has bound the tiles, which is why showTiles checks each one
		// for null.
		showTiles();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me, container, false);
	}

	private void syncProfile() {
		CommunityIntents.loadReactionsSummaries(getActivity(), currentJid());
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Tag that names this screen in the base fragment.
		screenTag = "me";

		setTitle(R.string.title_me);

		view.findViewById(R.id.my_profile).setOnClickListener(this);
		view.findViewById(R.id.channel).setOnClickListener(this);
		view.findViewById(R.id.settings_if_shop_is_not_ready_yet).setOnClickListener(this);
		view.findViewById(R.id.settings).setOnClickListener(this);
		view.findViewById(R.id.shop).setOnClickListener(this);
		view.findViewById(R.id.notices).setOnClickListener(this);
		view.findViewById(R.id.rate_us).setOnClickListener(this);

		profileName = (TextView) view.findViewById(R.id.profile_name);
		avatar = (ImageView) view.findViewById(R.id.avatar);
		tallyTable = view.findViewById(R.id.tableLayout);
		loveIcon = (ImageView) view.findViewById(R.id.reaction_icon_love);
		likeIcon = (ImageView) view.findViewById(R.id.reaction_icon_like);
		smileyIcon = (ImageView) view.findViewById(R.id.reaction_icon_smiley);
		loveTally = (TextView) view.findViewById(R.id.reaction_love_tally);
		likeTally = (TextView) view.findViewById(R.id.reaction_like_tally);
		smileyTally = (TextView) view.findViewById(R.id.reaction_smiley_tally);
		noticesTile = view.findViewById(R.id.notices);

		synchronized (lock) {
			settingsIfShopNotReadyTile = view.findViewById(R.id.settings_if_shop_is_not_ready_yet);
			settingsTile = view.findViewById(R.id.settings);
			shopTile = view.findViewById(R.id.shop);

			showTiles();
		}

		updateName();
		updateAvatar();

		updateBadges();
		// Registered here and unregistered in onDestroyView and onDetach.
		badgeListener = new ChangeNotifier.ChangeListener() {
			@Override public void onChanged() {
				updateBadges();
			}
		};
		NoticeBadges.addListener(badgeListener);

		myProfileText = (TextView) view.findViewById(R.id.my_profile_text);
		// Lowercased label that shows in place of the tally table when every count is zero.
		myProfileText.setText(getString(R.string.my_profile).toLowerCase());

		synchronized (lock) {
			settingsIfShopNotReadyTile = view.findViewById(R.id.settings_if_shop_is_not_ready_yet);
			settingsTile = view.findViewById(R.id.settings);
			shopTile = view.findViewById(R.id.shop);

			showTiles();
		}

		// Requests fresh reaction summaries for the current JID, which may be null.
		syncProfile();

		// Loader id 0 makes initLoader reuse an existing loader when the view is recreated, and
		// its cursor reaches onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		// The same listener is also removed in onDetach, so this removal runs whichever of the two
		// comes first.
		NoticeBadges.removeListener(badgeListener);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		NoticeBadges.removeListener(badgeListener);
		super.onDetach();
		AppUtils.unregisterSubscriber(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Pairs with unregisterSubscriber in onDetach, so the onEvent handlers below are
		// registered only while the fragment is attached.
		AppUtils.registerSubscriber(this);
	}

	private void updateName() {
		final UserRec userRec = UserRec.getInstance();
		// A name that fails isNotEmpty falls back to the display_name string resource.
		if (AppUtils.isNotEmpty(userRec.name)) {
			profileName.setText(userRec.name);
		} else {
			final String noName = App.context.getResources().getString(R.string.display_name);
			profileName.setText(noName);
		}
	}

	private void updateAvatar() {
		String jid;

		try {
			jid = UserRec.getInstance().getJid();
		} catch (UserRec.JidNotSetException e) {
			// Without a JID, the avatar view keeps whatever it already shows.
			return;
		}

		AvatarUtils.loadLargeAvatar(jid, avatar);
	}

	public void onEvent(final AvatarChangedEvent ignored) {
		refreshProfile();
	}

	public void onEvent(final ProfileChangedEvent ignored) {
		refreshProfile();
	}

	private void refreshProfile() {
		// Posted to the main thread because both updates write to views.
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				updateName();
				updateAvatar();
			}
		});
	}

	private ChangeNotifier.ChangeListener badgeListener;
	@Override
	public final void onThemeChanged() {
		// The casts require that onViewCreated has bound these tiles to TileView instances. Before
		// that, the fields are null.
		NoticeBadges.tintBackground(((TileView) settingsIfShopNotReadyTile).badgeImage);
		NoticeBadges.tintBackground(((TileView) settingsTile).badgeImage);
	}

	/**
	 * Both settings tiles show the PRIMARY count, and the notices tile shows the NEWS count keyed
	 * to its own view id.
	 */
	final void updateBadges() {
		((TileView) settingsIfShopNotReadyTile).setBadgeText(NoticeBadges.countText(NoticeBadges.SectionId.PRIMARY));
		((TileView) settingsTile).setBadgeText(NoticeBadges.countText(NoticeBadges.SectionId.PRIMARY));
		((TileView) noticesTile).setBadgeText(NoticeBadges.countTextFor(NoticeBadges.SectionId.NEWS, R.id.notices));
	}

}
