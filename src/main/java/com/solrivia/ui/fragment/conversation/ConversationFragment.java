/*
 * Shows one conversation, with a person or a group, chosen by the "jid" fragment argument. It
 * fills a message list adapter whose rows are bound by message type. It wires the input field, the
 * send and push-to-talk buttons, and the sound candy panel. onViewCreated starts an OpenChatTask
 * and binds the trigger closures that the static block registered; loaded or refreshed batches
 * arrive in updateMessages. Scrolling to the top sets loadingMore and starts a refresh thread, and
 * updateMessages clears the flag when a non-empty batch arrives. The shared contact record,
 * changed by event handlers and onItemSelected, drives the toolbar header, the blocking mask and
 * whether messages may be sent.
 */
package com.solrivia.ui.fragment.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics;
import app.asset.AssetRequest;
import app.chat.model.ContactRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.chat.rows.BirthdayMessageHolder;
import app.chat.rows.ChatMessageHolder;
import app.chat.rows.DateSeparatorHolder;
import app.chat.rows.GroupEventRow;
import app.chat.rows.ImageMessageHolder;
import app.chat.rows.InfoMessageHolder;
import app.chat.rows.LinkPreviewRow;
import app.chat.rows.MessageBindCallback;
import app.chat.rows.MessageBindListener;
import app.chat.rows.MessageBinder;
import app.chat.rows.MessageListAdapter;
import app.chat.rows.TransferMessageHolder;
import app.chat.rows.NewMessageSeparatorRow;
import app.chat.rows.SoundCandyRow;
import app.chat.rows.StickerRow;
import app.chat.rows.VideoRow;
import app.chat.rows.ViewDecorator;
import app.chat.rows.YoutubeRow;
import ce.BackAfterMucDtdClosure;
import ce.Subscriptions;
import ce.ColumnUtils;
import ce.MessageRefreshClosure;
import app.database.MessageTable;
import app.database.MucMemberTable;
import app.database.TriggerManager;
import dialogs.DialogHelper;
import app.events.BlockedEvent;
import app.events.BlockingCancelledEvent;
import events.ChatStateEvent;
import events.ConnectionChangeEvent;
import app.events.PlaybackProgress;
import events.StickerSelectedEvent;
import app.image.ImageLoader;
import app.player.SoundCandyFragment;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.sound.SoundEffects;
import storage.JobExecutor;
import app.theme.ChatBackground;
import app.toolbar.ToolbarManager;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.PushNotifications;
import com.solrivia.comm.xmpp.managers.BlockingManager;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.ChatPlusDialogFragment;
import com.solrivia.ui.fragment.OnItemSelectedListener;
import com.solrivia.ui.fragment.OnRefreshListener;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.MessageActions;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.ItemList;
import com.solrivia.ui.view.JButton;
import com.solrivia.ui.view.JLabel;
import com.solrivia.ui.view.ReactionReplyView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.android.xmpp.R;

/**
 * Fragment that handles 1-1 or group chats.
 */
public class ConversationFragment extends AbstractBaseFragment implements
		View.OnClickListener, OnItemSelectedListener, OnRefreshListener {

	/** The message list adapter; null after onDetach. */
	public MessageListAdapter presenter;

	/** Scroll listener. Keeps the focus to the list of messages. */
	private class ConversationScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Runs when a scroll ends. If a tap on the new-messages indicator asked for the bottom
		 * (pendingScrollToBottom), it forces the final selection so the list ends at the last row
		 * even if the smooth scroll stopped short. The flag is then cleared under the same lock
		 * that onClick uses to set it.
		 */
		@Override
		public void onScrollStateChanged(final AbsListView listView, final int scrollState) {
			synchronized (scrollStateLock) {
				if (scrollState == SCROLL_STATE_IDLE && pendingScrollToBottom) {
					messagesList.clearFocus();
					messagesList.requestFocusFromTouch();
					// The index passed is the adapter count, not count minus one. With the header
					// placeholder added, the list has one extra leading row, so this index is the
					// last message row.
					messagesList.setSelection(presenter.getCount());
					messagesList.requestFocus();
					pendingScrollToBottom = false;
				}
			}
		}

		/**
		 * Does nothing until scrollAtBottomMode is set, which updateMessages does after the first
		 * load-task batch. Scroll callbacks fired while the list first fills therefore neither
		 * hide the indicator nor trigger a load of older messages.
		 */
		@Override
		public void onScroll(final AbsListView listView, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			synchronized (scrollLock) {
				if (!scrollAtBottomMode) {
					return;
				}
			}
			// The last row is visible when first plus visible equals total. For example, 40 + 10
			// == 50 means the bottom is reached, so the new-messages indicator is no longer
			// needed.
			if (firstVisibleItem  + visibleItemCount == totalItemCount) {
				newMessagesIndicator.setVisibility(View.INVISIBLE);
			}
			// Each scroll callback checks whether the top was reached; loadMoreIfAtTop itself
			// ignores calls while a load is already pending.
			loadMoreIfAtTop(firstVisibleItem);
		}
	}

	// Rounded bubble background creator
	private static float cornerRadius = 0;

	/**
	 * The chat load task currently in flight. It is cancelled when a new one starts in
	 * onViewCreated and in onDetach.
	 */
	private OpenChatTask loadTask;

	/**
	 * Id of the first unread message, read before the chat is marked read. updateMessages uses it
	 * once to place the unread separator and the scroll position, then sets it to null.
	 */
	private String unreadMessageId;

	/**
	 * Builds the whole chat screen: the adapter and its row bindings, the list, the buttons, the
	 * input field listeners, the closures and the load task. It also binds the sound candy
	 * controller. All of this needs both the activity and the view to be present.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedState) {
		super.onViewCreated(view, savedState);

		screenTag = "chat";

		// increment # of total visitations to the conversation
		final int timesVisited = App.prefs.getInt("timesAnyConversationVisited", 0) + 1;
		// The count is read, increased by one and stored back, so the first visit stores 1.
		// apply() writes asynchronously.
		App.prefs.edit().putInt("timesAnyConversationVisited", timesVisited).apply();

		final ChatActivity activity = (ChatActivity) getActivity();
		final View viewFrag = getView();

		if (activity != null && viewFrag != null) {
			// Arguments are read again so that jid and jidObject are set before the adapter is
			// built with jidObject.
			readArguments();

			InputHelper.hideKeyboard(activity);
			isTypingView = (TextView) viewFrag.findViewById(R.id.isTyping);
			presenter = new MessageListAdapter((ChatActivity) getActivity(), jidObject, this);

			// Each key is a MessageRec type mapped to a row holder class and the shared static
			// binders. For example, type 12 is the unread separator row that updateMessages
			// inserts. Types 3 and 6 to 10 use receivedClosure for the bubble and all others use
			// sentClosure.
			presenter.rowBindings.put(0, new MessageListAdapter.RowBinding(ChatMessageHolder.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(1, new MessageListAdapter.RowBinding(ImageMessageHolder.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(2, new MessageListAdapter.RowBinding(YoutubeRow.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(3, new MessageListAdapter.RowBinding(StickerRow.class, receivedClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(4, new MessageListAdapter.RowBinding(VideoRow.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(5, new MessageListAdapter.RowBinding(SoundCandyRow.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(7, new MessageListAdapter.RowBinding(InfoMessageHolder.class, receivedClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(6, new MessageListAdapter.RowBinding(InfoMessageHolder.class, receivedClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(8, new MessageListAdapter.RowBinding(InfoMessageHolder.class,
					receivedClosure, statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(9, new MessageListAdapter.RowBinding(InfoMessageHolder.class, receivedClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(10, new MessageListAdapter.RowBinding(InfoMessageHolder.class, receivedClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(11, new MessageListAdapter.RowBinding(DateSeparatorHolder.class,
					sentClosure, statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(12, new MessageListAdapter.RowBinding(NewMessageSeparatorRow.class,
					sentClosure, statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(13, new MessageListAdapter.RowBinding(BirthdayMessageHolder.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(14, new MessageListAdapter.RowBinding(LinkPreviewRow.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(15, new MessageListAdapter.RowBinding(GroupEventRow.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));
			presenter.rowBindings.put(16, new MessageListAdapter.RowBinding(GroupEventRow.class, sentClosure,
					statusClosure, entryClosure, scrollClosure));

			messagesList = (ListView) viewFrag.findViewById(R.id.messages_list);

			newMessagesIndicator = (RelativeLayout) viewFrag.findViewById(R.id.new_messages_indicator);
			newMessagesIndicator.setBackgroundColor(ThemeHelper.getThemeColor());

			viewFrag.findViewById(R.id.new_messages_indicator_text).setOnClickListener(this);

			// The header is added before setAdapter, because older ListView versions reject
			// addHeaderView once an adapter is set. The extra leading row shifts list positions by
			// one.
			if (headerPlaceholder != null) {
				messagesList.addHeaderView(headerPlaceholder);
			}
			messagesList.setAdapter(presenter);
			// Any previous listener is removed before the fragment's own scroll listener is
			// installed.
			messagesList.setOnScrollListener(null);
			messagesList.setOnScrollListener(new ConversationScrollListener());

			sendButton = (ImageButton) viewFrag.findViewById(R.id.send);
			sendButton.setOnClickListener(this);

			deletedMask = viewFrag.findViewById(R.id.deleted_mask);
			deletedMask.setOnClickListener(this);

			viewFrag.findViewById(R.id.activate_stickers).setOnClickListener(this);
			final ImageButton expandActions = (ImageButton) viewFrag.findViewById(R.id.attachments_icon);
			expandActions.setOnClickListener(this);

			pushToTalkButton = (ImageButton) viewFrag.findViewById(R.id.startPushToTalk);
			pushToTalkButton.setOnClickListener(this);
			// In normal transcript mode the list follows new rows to the bottom only when the last
			// row is already visible. loadMoreIfAtTop disables this mode while it loads older
			// messages.
			messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

			refreshConnectionStatus();

			final View view1 = getView();
			if (view1 != null) {
				blockingMask = view1.findViewById(R.id.blocking_mask);
				inputField = (EditText) view1.findViewById(R.id.conversation_input);
				inputField.setBackgroundDrawable(null);
				inputField.setOnClickListener(this);
				// Returning false lets the default long-press handling go on, such as text
				// selection and the context menu registered below.
				inputField.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						return false;
					}
				});

				// Keeps draftText in step with the field, because sendMessage reads draftText and
				// not the field. Empty text shows only the push-to-talk button and any other text
				// shows only the send button, so exactly one of the two is visible.
				inputField.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
						draftText = s.toString();
						if (s.length() == 0) {
							pushToTalkButton.setVisibility(View.VISIBLE);
							sendButton.setVisibility(View.INVISIBLE);
						} else {
							pushToTalkButton.setVisibility(View.INVISIBLE);
							sendButton.setVisibility(View.VISIBLE);
							noOp();
						}
						AppUtils.setClockOffset(System.currentTimeMillis());
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count,
							final int after) {
					}

					@Override
					public void afterTextChanged(final Editable s) {
						return;
					}
				});

				inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
						// Both the DONE and SEND IME actions send the draft and hide the keyboard.
						// Returning true marks the action as handled; any other action returns
						// false and gets the default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
							sendMessage();
							InputHelper.hideKeyboard((ChatActivity) getActivity());
							return true;
						}
						return false;
					}
				});

				// Consume all drag events on the input field
				inputField.setOnDragListener(new View.OnDragListener() {
					@Override
					public boolean onDrag(final View v, final DragEvent event) {
						// Returning true for every event, including drops, keeps the default drag
						// handling of the text field from running, so nothing dragged in becomes
						// text.
						return true;
					}
				});

				inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(final View v, final boolean hasFocus) {
						if (hasFocus) {
							// as soon as the input field is focused, we close the soundcandy
							closeSoundCandy();
						}
					}
				});

				// The input field gets this fragment's context menu, which is also why the
				// long-click listener above returns false.
				registerForContextMenu(inputField);
			}

			// A load left over from an earlier view creation is cancelled first, so two tasks do
			// not both feed updateMessages.
			if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				loadTask.cancel(true);
			}
			if (AppUtils.isNotEmpty(jid)) {
				new StringBuilder("loadChat: jid=").append(jid);

				// resync the vcard
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Groups refresh room info and the avatar, and people resync their vcard.
						// These calls run on a new thread so they stay off the main thread.
						if (jidObject.isGroup()) {
							GroupManager.requestRoomInfo(jidObject);
							VCardManager.refreshAvatar(jidObject);
						} else {
							new StringBuilder("loadChat: Syncing vcard, jid=").append(jid);
							VCardManager.syncVCard(jidObject);
						}
					}
				}).start();

				// Read here, before onResume marks the chat read, so the unread boundary is still
				// known when the first batch arrives.
				unreadMessageId = MessageTable.getFirstUnreadMessageId(jid);

				// The closures are bound to this fragment and jid before the load task starts, so
				// refresh triggers reach this instance.
				registerClosures();

				loadTask = new OpenChatTask();
				// The task gets the jid and this fragment and runs on the shared AppUtils executor
				// instead of the default serial one.
				loadTask.executeOnExecutor(AppUtils.executor, jidObject, this);
			}

			// The record controller is a shared singleton. It is pointed at this fragment and its
			// sound candy container here, and onDestroyView clears both references.
			soundCandyController = SoundCandyRecordController.getInstance();
			final SoundCandyRecordController candyController = soundCandyController;
			candyController.conversationFragment = this;
			final View candyRoot = candyController.conversationFragment.getView();
			if (candyRoot != null) {
				candyController.container = (LinearLayout) candyRoot.findViewById(R.id.soundCandyContainer);
			}
			soundCandyController.restoreFilter();
		}

		final int orientation = getResources().getConfiguration().orientation;
		// The same color is used as the cache color hint so that scrolling edges and fades match
		// the list background.
		final int backgroundColor = ChatBackground.getColor();
		messagesList.setBackgroundColor(backgroundColor);
		messagesList.setCacheColorHint(backgroundColor);
	}

	/** Clean up for memory */
	@Override
	public void onDestroyView() {
		// Unhooks the shared controller and any open session from this fragment, so the singleton
		// does not keep the destroyed view or fragment alive. commitAllowingStateLoss is used
		// because this can run after the activity has saved its state.
		final SoundCandyRecordController candyController = soundCandyController;
		candyController.conversationFragment = null;
		candyController.container = null;
		if (candyController.session != null) {
			final SoundCandyFragment candy = candyController.session;
			candy.conversationFragment = null;
			candy.player.listener = null;
			candyController.session = null;
		}

		final FragmentManager fm = getFragmentManager();
		if (null != fm && soundCandyFragment != null) {
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(soundCandyFragment);
			trans.commitAllowingStateLoss();
		}
		super.onDestroyView();

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
	}

	/**
	 * Besides the base toolbar setup, it refreshes the header from the current contact and sets
	 * the toolbar background from the cover request resolved for this jid.
	 */
	@Override
	public final void configureToolbar(final ChatActivity activity) {
		super.configureToolbar(activity);
		updateContactHeader(contact);
		CoverLoader.getInstance();
		resetToolbarBackground(activity, CoverLoader.resolveCoverRequest(jidObject.toString(), false, null));
	}

	/**
	 * Each resume re-reads the arguments, opens the sound candy panel when the "open_sound_candy"
	 * argument is true, and marks the chat read on a background thread.
	 */
	@Override
	public void onResume() {
		super.onResume();

		readArguments();

		if (getArguments().getBoolean("open_sound_candy", false)) {
			openSoundCandy();
		}

		AppUtils.execute2(new Runnable() {
			@Override
			public void run() {
				markChatReadIfVisible();
			}
		});
	}

	/**
	 * Only a weak reference to the activity is kept, so the fragment does not hold it alive; the
	 * arguments are read as early as attach.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		activityRef = new WeakReference<Activity>(activity);

		readArguments();
	}

	/**
	 * Clearing the latest conversation jid makes the event handlers, which compare against it,
	 * stop matching this chat. presenter and messagesList become null here, which is why several
	 * callbacks check presenter for null.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		AppUtils.clearLatestConversationJid();
		if (activityRef != null && (ChatActivity) activityRef.get() != null ) {
			AppUtils.stubTwo();
		}

		presenter = null;
		messagesList = null;

		if (loadTask != null) {
			loadTask.cancel(true);
		}
		MessageActions.stopSpeaking();
	}

	static {
		// Runs once, when the class loads. It registers one MessageRefreshClosure per closure
		// kind, plus a BackAfterMucDtdClosure, under keys built from the closure name,
		// "ConversationFragment" and the kind. registerClosures later looks up these exact keys to
		// attach the live instance, so the key parts must match in both places.
		for (final ColumnUtils.ClosureKind kind : ColumnUtils.kinds) {
			TriggerManager.register(new MessageRefreshClosure(ColumnUtils.closureKey("MessageRefreshClosure",
					"ConversationFragment", kind), kind));
		}
		Subscriptions.register("ConversationFragment", MucMemberTable.getInstance());
		TriggerManager.register(new BackAfterMucDtdClosure(ColumnUtils.closureKey("BackAfterMucDtdClosure",
				"ConversationFragment"), true));
	}

	private WeakReference<Activity> activityRef;

	/**
	 * Only one refresh thread runs at a time; startRefreshThread replaces it only after it has
	 * finished.
	 */
	private Thread refreshThread;

	/** Reference to view containing the list of messages (bubbles) shown in UI. */
	ListView messagesList;

	/** Message input field, where you type. */
	private EditText inputField;

	private View blockingMask;
	private View deletedMask;
	RelativeLayout newMessagesIndicator;
	ImageButton sendButton;
	ImageButton pushToTalkButton;
	/**
	 * Read and changed from posted runnables and event handlers, hence volatile. While it is null,
	 * sendMessage, canSendMessage and the sticker handler refuse to send.
	 */
	volatile ContactRec contact;
	/**
	 * Chooses which empty-chat help layout and which input hint updateMessages shows.
	 */
	boolean isOjMode;
	private SoundCandyRecordController soundCandyController;
	private SoundCandyFragment soundCandyFragment;
	boolean firstRun = true;
	/**
	 * True while the sound candy panel is open. onKeyEvent then closes the panel instead of
	 * passing the key on.
	 */
	private boolean soundCandyVisible = false;
	/**
	 * Set when the user taps Ignore on the friend request bar. The next BlockingCancelledEvent for
	 * this chat shows the bar again and resets the flag.
	 */
	boolean blockingCancelled = false;
	/**
	 * Guarded by loadLock. It is set in loadMoreIfAtTop and cleared only when updateMessages
	 * receives a non-empty list.
	 */
	private boolean loadingMore = false;
	/**
	 * Guarded by scrollLock. It stays false until the first load-task batch, and onScroll ignores
	 * callbacks until then.
	 */
	boolean scrollAtBottomMode = false;
	/**
	 * Guarded by scrollStateLock. It is set by the new-messages indicator tap and consumed when
	 * scrolling goes idle.
	 */
	boolean pendingScrollToBottom = false;

	private final Object loadLock = new Object();
	final Object scrollLock = new Object();
	final Object scrollStateLock = new Object();

	/** Instructions shown in an empty conversation. */
	private MimiInstructionsView helpHolder;

	private View headerPlaceholder = null;
	private final ItemList deletedGroupListener = new ItemList();

	volatile String jid = null;
	volatile Jid jidObject = null;
	String draftText = "";
	private boolean showReactionMatch = false;

	/**
	 * cornerRadius is static, so every bubble drawable created afterwards in the process uses the
	 * radius read from this fragment's resources.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readArguments();

		this.showReactionMatch = getArguments().getBoolean("show_reaction_match", false);

		// Get radius from resources:
		cornerRadius = App.context.getResources().getDimension(R.dimen.bubble_corner_radius);
	}

	/**
	 * Requires a non-null "jid" argument, because jid.hashCode() is called on it. It records this
	 * chat as the latest conversation, which the event handlers compare against, and cancels the
	 * notification whose id is the hash of the jid. It is called from onAttach, onCreate,
	 * onViewCreated and onResume.
	 */
	private void readArguments() {
		this.jid = getArguments().getString("jid");
		this.jidObject = new Jid(this.jid);

		AppUtils.saveLatestConversationJid(this.jid);
		PushNotifications.cancelNotification(jid.hashCode());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// Inflated without a parent, because ListView.addHeaderView in onViewCreated supplies its
		// own layout parameters.
		this.headerPlaceholder = inflater.inflate(R.layout.header_placeholder, null);
		View view = inflater.inflate(R.layout.conversation, container, false);
		return view;
	}

	/**
	 * Medium tint is the normal fill and dark tint is the pressed fill.
	 */
	public static Drawable getDefaultBubbleDrawable() {
		return createBubbleDrawable(ThemeHelper.getTintMedium(),
				ThemeHelper.getTintDark());
	}

	public static Drawable getWhiteBubbleDrawable() {
		return createBubbleDrawable(App.context.getResources().getColor(R.color.white),
				App.context.getResources().getColor(R.color.white_pressed));
	}

	/**
	 * The first parameter is the normal color and the second is the pressed color; note that the
	 * shape named highlightShape holds the normal color. Both shapes use the shared cornerRadius.
	 */
	private static Drawable createBubbleDrawable(final int color, final int colorPressed) {
		StateListDrawable drawable = new StateListDrawable();
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(colorPressed);
		shape.setCornerRadius(cornerRadius);
		GradientDrawable highlightShape = new GradientDrawable();
		highlightShape.setColor(color);
		highlightShape.setCornerRadius(cornerRadius);

		// The pressed state must be added first. A StateListDrawable picks the first matching
		// entry, and the empty state set matches everything, so adding it first would hide the
		// pressed look.
		drawable.addState(new int[] {android.R.attr.state_pressed}, shape);
		drawable.addState(new int[] {}, highlightShape);

		return drawable;
	}

	/**
	 * These binders are static and shared by every row binding of every instance of this fragment.
	 */
	private static MessageBindListener entryClosure = new MessageLayoutBinder();
	private static ViewDecorator scrollClosure = new MessageClickBinder();
	private static MessageBinder sentClosure = new MessageBubbleBinder();
	private static MessageBinder receivedClosure = new MessageBackgroundBinder();

	private static MessageBindCallback statusClosure = new MessageStatusBinder();

	/** Binds the registered message refresh and group closures to this fragment and its jid. */
	private void registerClosures() {
		if (jidObject == null) {
			final FragmentManager fragmentManager = getFragmentManager();
			new Exception();
			DialogHelper.showMessageDialog("Cannot initialize trigger with null jid", fragmentManager);
		}

		for (final ColumnUtils.ClosureKind kind : ColumnUtils.kinds) {
			((MessageRefreshClosure) TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(
					"MessageRefreshClosure", "ConversationFragment", kind))).attach(this);
			((MessageRefreshClosure) TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(
					"MessageRefreshClosure", "ConversationFragment", kind))).jid = jidObject.toString();
		}

		// Registers this instance for member-table subscription updates; the static block
		// registered the same name without an instance.
		Subscriptions.register("ConversationFragment", MucMemberTable.getInstance(), this);
		((BackAfterMucDtdClosure) TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(
				"BackAfterMucDtdClosure", "ConversationFragment"))).attach(this);
		((BackAfterMucDtdClosure) TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(
				"BackAfterMucDtdClosure", "ConversationFragment"))).jid = jidObject.toString();

	}

	/** No-op. */
	static void noOp() {
	}

	/** Detaches the scroll listener from the messages list. */
	public final void detachScrollListener() {
		messagesList.setOnScrollListener(null);
	}

	/** Marks this chat as read while the app is visible. */
	private void markChatReadIfVisible() {
		// Marks read only while the app is visible, so messages arriving in the background stay
		// unread.
		if (AppUtils.isNotEmpty(jid) && App.isVisible()) {
			MessageTable.markChatRead(jid);
		}
	}

	/** True when we have no subscription with the contact and the conversation is still empty. */
	private boolean isUnsubscribedAndEmpty() {
		// True for a contact with no subscription and an empty list. For example, the first
		// message to a stranger makes sendMessage add a roster entry first.
		return UserProfileHelper.getSubscription(jidObject) == ContactRec.SubscriptionStatus.NON
				&& presenter != null && presenter.getCount() == 0;
	}

	/**
	 * Sends the drafted text, unless it is blank or the contact is a blocked person.
	 */
	final void sendMessage() {
		// Groups pass the block check, because it applies only when the contact is a person.
		if (!AppUtils.isNotBlank(draftText) || contact == null || (contact.isPerson() && contact.blocked)) {
			return;
		}
		SoundEffects.playSendSound();

		// The trimmed text is captured first. Clearing the field below fires the text watcher,
		// which sets draftText to an empty string.
		final String message = draftText.trim();

		// The roster check and the network send run on a background thread; the UI updates below
		// run at once.
		AppUtils.execute2(new Runnable() {
			@Override
			public void run() {
				if (isUnsubscribedAndEmpty()) {
					UserProfileHelper.ensureRosterEntry(jidObject);
				}

				MessageSender.sendMessage(MessageSender.createMessage(message, jidObject, 0), false);
			}
		});
		inputField.setText("");
		// If the list can still scroll down, it scrolls to the end now. Otherwise the list is
		// already at the bottom, and the next updateMessages scrolls via scrollOnResume once the
		// sent message arrives.
		if (messagesList.canScrollVertically(1)) {
			scrollToBottom();
		} else {
			scrollOnResume = true;
		}
	}

	/**
	 * Jumps to the end, then gives the input field focus back 500 ms later, after the scroll has
	 * had time to run.
	 */
	private void scrollToBottom() {
		scrollToPosition(presenter.getCount());
		AppUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputField.requestFocus();
			}
		}, 500);
	}

	/**
	 * Runs on the main thread and only when this chat is the latest conversation. It marks the
	 * contact blocked and refreshes the header, which hides the input field behind the blocking
	 * mask.
	 */
	public void onEvent(final BlockedEvent event) {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				final String currentJid = AppUtils.getLatestConversationJid();
				if (currentJid != null) {
					if (jidObject != null && currentJid.equals(jidObject.toString()) && contact != null) {
						contact.blocked = true;
						updateContactHeader(contact);
					}
				}
			}
		});
	}

	/**
	 * The accept-or-ignore bar is shown again only if Ignore was tapped before; the header is
	 * refreshed for this chat in either case.
	 */
	public void onEvent(final BlockingCancelledEvent event) {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				final String currentJid = AppUtils.getLatestConversationJid();
				if (currentJid != null) {
					if (jidObject != null && currentJid.equals(jidObject.toString())) {
						if (blockingCancelled) {
							new StringBuilder("onEvent(BlockingCancelled): jid=").append(event.jid);
							new StringBuilder("onEvent(BlockingCancelled): jid=").append(event.jid).append(" handling UI");
							final View viewFrag = getView();
							if (viewFrag != null) {
								final View altLayout = viewFrag.findViewById(R.id.accept_or_ignore);

								if (altLayout != null) {
									altLayout.setVisibility(View.VISIBLE);
								}
							}
							blockingCancelled = false;
						}
						updateContactHeader(contact);
					}
				}
			}
		});
	}

	/**
	 * Runs on the calling thread. The sticker is sent only when there is an unblocked contact and
	 * this chat is the latest conversation.
	 */
	public void onEvent(final StickerSelectedEvent stickerPickedEvent) {
		new StringBuilder("onEvent(StickerPicked): sticker=").append(stickerPickedEvent.sticker);

		if (!canSendMessage()) {
			return;
		}

		final String currentJid = AppUtils.getLatestConversationJid();
		if (currentJid != null) {
			if (jidObject != null && currentJid.equals(jidObject.toString())) {
				new StringBuilder("onEvent(StickerPicked): sending sticker=").append(stickerPickedEvent.sticker);
				MessageActions.sendToContact(jidObject, stickerPickedEvent.sticker);
			}
		}
	}

	/**
	 * Progress is applied on the main thread to the transfer row registered under the message id.
	 * Events for rows that are not registered are dropped.
	 */
	public void onEvent(final PlaybackProgress playbackProgress) {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (presenter != null) {
					final MessageListAdapter adapter = presenter;
					final String messageId = playbackProgress.messageId;
					final int percent = playbackProgress.percent;
					final TransferMessageHolder holder = adapter.downloadStates.get(messageId);
					if (holder != null) {
						holder.applyProgress(percent);
					}
				}
			}
		});
	}

	@Override
	public void onEvent(ConnectionChangeEvent event) {
		super.onEvent(event);

		// Only a contact currently shown as online is changed. The header refresh is posted to the
		// main thread, while the flag itself is set at once.
		if (event.status == 3 &&
				contact != null && contact.online) {
			contact.online = false;
			AppUtils.postToMainThread(new Runnable() {
				@Override
				public void run() {
					updateContactHeader(contact);
				}
			});
		}
	}

	/**
	 * Any status other than 0 hides the indicator.
	 */
	public void onEvent(final ChatStateEvent chatStatusUpdated) {
		new StringBuilder("ChatStatusUpdated status=").append(chatStatusUpdated.status == 1 ? "paused" : "typing");
		// ChatStatusUpdated.status == 1 for "paused" and 0 for "typing"
		showTypingIndicator(chatStatusUpdated.status == 0);
	}

	/**
	 * While the sound candy panel is open, any key only closes it and is not passed to the base
	 * handling.
	 */
	@Override
	public final void onKeyEvent(final int keyCode, final KeyEvent event) {
		if (this.soundCandyVisible) {
			closeSoundCandy();
		} else {
			super.onKeyEvent(keyCode, event);
		}
	}

	/**
	 * setSelection jumps at once and the smooth scroll settles the final position. Clearing focus
	 * first stops a focused row from pulling the list back.
	 */
	private void scrollToPosition(final int position) {
		messagesList.clearFocus();
		messagesList.setSelection(position);
		messagesList.smoothScrollToPosition(position);
		messagesList.requestFocus();
	}

	/**
	 * Counts adapter messages whose sequence is zero or more. For example, sequences -1, 0 and 3
	 * give 2; with no adapter it returns 0.
	 */
	public final int countSentMessages() {
		int count = 0;
		if (presenter != null) {
			for (MessageRec msg : presenter.messages) {
				if (msg.sequence >= 0) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * A deferred request to scroll to the bottom. It is set by sendMessage or updateMessages and
	 * always consumed at the end of updateMessages.
	 */
	private boolean scrollOnResume = false;

	/**
	 * There are three paths. A deleted group shows the deleted mask and takes its title from the
	 * default string or the vcard nick. Otherwise, a contact and an activity are both needed; the
	 * title, avatar, typing indicator and blocking state are then updated. Any exception on that
	 * path is swallowed.
	 */
	final void updateContactHeader(final ContactRec contactUpdate) {
		final ChatActivity activity = (ChatActivity) this.getActivity();
		if (jidObject.isDeletedGroup()) {
			String.format("%s is deleted group", jidObject.toString());
			deletedMask.setVisibility(View.VISIBLE);
			if (contactUpdate == null) {
				if (activity != null) {
					this.title = App.context.getString(R.string.default_name_of_deleted_group);
					activity.toolbarHelper.setTitle(getTitle());
				}
			} else {
				final UserVcard vcard = UserProfileHelper.getVCard(jidObject.toString());
				if (vcard != null && activity != null) {
					this.title = vcard.nick;
					activity.toolbarHelper.setTitle(getTitle());
				}
			}
		} else if (contactUpdate != null && activity != null) {
			try {
				this.title = contactUpdate.getDisplayName();
				activity.toolbarHelper.setTitle(getTitle());

				final ToolbarManager toolbarHelper = activity.toolbarHelper;
				// The toolbar avatar is added only once, while none exists, and only when this
				// fragment is the activity's current fragment.
				if (toolbarHelper.avatarView == null && equals(activity.getCurrentFragment())) {
					AvatarUtils.getInstance();
					final AssetRequest avatarRequest = AvatarUtils.resolveAvatar(contactUpdate.jid, false, null);
					final Resources resources = getResources();
					if (toolbarHelper.avatarView != null) {
						toolbarHelper.removeAvatar();
					}
					toolbarHelper.avatarView = new CircleImageView(toolbarHelper.activity);
					final Toolbar.LayoutParams params = new Toolbar.LayoutParams(
							(int) resources.getDimension(R.dimen.avatar_width),
							(int) resources.getDimension(R.dimen.avatar_height));
					ToolbarManager.applyLayoutParams(params);
					toolbarHelper.toolbar.addView(toolbarHelper.avatarView, params);
					// The image loads asynchronously into the new view. Tapping the avatar opens
					// the profile unless this chat is a deleted group.
					JobExecutor.submit(avatarRequest, ImageLoader.bindView(toolbarHelper.avatarView));
					toolbarHelper.avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (jidObject != null && !jidObject.isDeletedGroup()) {
								final ChatActivity avatarActivity = (ChatActivity) getActivity();
								InputHelper.hideKeyboard(avatarActivity);
								ChatNavigator.openProfileForJid(avatarActivity, jidObject, true,
										ChatNavigator.OpenSource.CHAT);
							}
						}
					});
				}

				if (ContactRec.SubscriptionStatus.BOTH.equals(contactUpdate.subscriptionStatus) && contactUpdate.isPerson()) {

				} else if (contactUpdate.isPerson()) {

				}

				showTypingIndicator(false);
				// A blocked contact hides the input field behind the blocking mask. Tapping the
				// mask tries to unblock; on success the flag is cleared and this method runs again
				// to restore the input.
				if (contactUpdate.blocked) {
					inputField.setVisibility(View.INVISIBLE);
					blockingMask.setVisibility(View.VISIBLE);
					blockingMask.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (BlockingManager.unblock(jidObject.toString())) {
								contact.blocked = false;
								updateContactHeader(contact);
								final ChatActivity updateContactHeaderActivity = (ChatActivity) getActivity();
								if (updateContactHeaderActivity != null) {
									updateContactHeaderActivity.toolbarHelper.removeFourthIcon();
								}
							}
						}
					});
				} else {
					inputField.setVisibility(View.VISIBLE);
					blockingMask.setVisibility(View.GONE);
				}
			} catch (Exception taskInterrupted) {
			}
		}
	}

	/**
	 * Replaces the container content with a new panel tagged "soundcandy", the tag that
	 * closeSoundCandy looks up. The toolbar navigation is changed so a back tap closes the panel
	 * first; soundCandyVisible is set only when the activity is present.
	 */
	public final void openSoundCandy() {
		final FragmentManager fm = getFragmentManager();
		if (fm != null) {
			final FragmentTransaction trans = fm.beginTransaction();
			final String targetJid = this.jid;
			final SoundCandyFragment candy = new SoundCandyFragment();
			final Bundle arguments = new Bundle();
			arguments.putString("jid", targetJid);
			candy.setArguments(arguments);
			candy.conversationFragment = this;
			this.soundCandyFragment = candy;
			trans.replace(R.id.soundCandyContainer, this.soundCandyFragment, "soundcandy");
			trans.commitAllowingStateLoss();

			Analytics.trackScreen(getActivity(), "sound candies");

			final ChatActivity chatActivity = (ChatActivity) getActivity();
			if( chatActivity != null){
				chatActivity.toolbarHelper.setLogoMode(false, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if( soundCandyVisible){
							closeSoundCandy();
						}
						chatActivity.onBackNavigate();
					}
				});

				this.soundCandyVisible = true;
				getActivity();
				AppUtils.stubOne();
			}
		}
	}

	/**
	 * Closes the recording session at most once, using sessionClosed, then empties the container
	 * views and restores the toolbar. The panel fragment is removed from the fragment manager only
	 * in onDestroyView.
	 */
	public final synchronized void closeSoundCandy() {
		final FragmentManager fm = getFragmentManager();
		if( fm != null )
		{
			final Fragment cld = fm.findFragmentByTag("soundcandy");
			if (cld instanceof SoundCandyFragment) {
				final SoundCandyFragment candy = (SoundCandyFragment) cld;
				if (!candy.sessionClosed) {
					candy.closeSoundCandySession();
					candy.sessionClosed = true;
				}
				candy.trackScreen();

				final SoundCandyRecordController candyController = soundCandyController;
				candyController.container.removeAllViews();
				if (candyController.conversationFragment != null) {
					candyController.conversationFragment.getActivity();
					AppUtils.stubTwo();
				}
			}

			final ChatActivity chatActivity = (ChatActivity) getActivity();
			if( chatActivity != null){
				chatActivity.toolbarHelper.setLogoMode(false, null);
				soundCandyVisible = false;

				Analytics.trackScreen( getActivity(), "chat");
			}
		}
	}

	@Override
	public void onClick(final View v) {
		final ChatActivity activity = (ChatActivity) getActivity();
		switch (v.getId()) {
			case R.id.ProfileImage: {
				boolean isGroup = jidObject.isGroup();
				ChatNavigator.openProfileForJid(activity, jidObject, !isGroup, ChatNavigator.OpenSource.CHAT);
				break;
			}

			case R.id.activate_stickers: {
				DialogUtils.showStickerPicker(activity);
				break;
			}

			// Any earlier dialog tagged "media_option" is removed in the same transaction, so only
			// one shows. show() can throw IllegalStateException after the state is saved; the
			// exception is logged and the tap is dropped.
			case R.id.attachments_icon: {
				if (!canSendMessage()) {
					break;
				}
				closeSoundCandy();
				final FragmentManager fm = getFragmentManager();
				final String targetJid = this.jid;
				final FragmentTransaction trans = fm.beginTransaction();
				final Fragment previous = fm.findFragmentByTag("media_option");
				if (previous != null) {
					trans.remove(previous);
				}
				final ChatPlusDialogFragment dialog = new ChatPlusDialogFragment();
				final Bundle arguments = new Bundle();
				arguments.putString("jid", targetJid);
				dialog.setArguments(arguments);
				dialog.setStyle(0, R.style.SolriviaDialogTheme);
				try {
					dialog.show(trans, "media_option");
				} catch (IllegalStateException e) {
					com.crashlytics.android.Crashlytics.logException(e);
				}
				break;
			}

			case R.id.conversation_input: {
				closeSoundCandy();
				break;
			}

			case R.id.deleted_mask: {
				DialogUtils.showDeleteChatDialog((ChatActivity) getActivity(),
						this.jidObject, true);
				break;
			}

			case R.id.keyBoardIcon: {
				closeSoundCandy();
				break;
			}

			case R.id.more_info_link: {
				if (activity != null) {
					activity.addFragment(new FaqFragment(), true);
				}
				break;
			}

			// The scroll is posted so it runs after pending layout. pendingScrollToBottom is set
			// before the smooth scroll starts, so the idle callback can finish the scroll exactly
			// at the last row.
			case R.id.new_messages_indicator_text: {
				this.newMessagesIndicator.setVisibility(View.INVISIBLE);
				messagesList.post(new Runnable() {
					@Override
					public void run() {
						if (presenter != null) {
							new StringBuilder("scrolling to this position: ").append(presenter.getCount() - 1);
							synchronized (scrollStateLock) {
								pendingScrollToBottom = true;
							}
							messagesList.smoothScrollToPosition(presenter.getCount() - 1);
						}
					}
				});
				break;
			}

			case R.id.send: {
				sendMessage();
				break;
			}

			case R.id.startPushToTalk: {
				if (!canSendMessage()) {
					break;
				}

				// When the keyboard is open it is hidden and the panel opens 50 ms later;
				// otherwise the panel opens with no delay.
				int delay = 0;
				if (activity != null && InputHelper.isKeyboardShown(activity)) {
					InputHelper.hideKeyboard(activity);
					delay = 50;
				}

				AppUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						openSoundCandy();
					}
				}, delay);
				break;
			}

			default: {
				break;
			}
		}
	}

	/** Starts the message refresh thread unless it is already running. */
	final void startRefreshThread() {
		// A thread that has finished reports isAlive() as false, so each load after the previous
		// one ended gets a fresh thread.
		if (refreshThread == null || !refreshThread.isAlive()) {
			refreshThread = ColumnUtils.refreshThread("MessageRefreshClosure");
			refreshThread.start();
		}
	}

	/**
	 * Merges a batch into the adapter. When dumpingMessagesFromLoadTask is true, it snaps the
	 * scroll position and may insert the unread separator. Otherwise it decides between showing
	 * the new-messages indicator and scrolling to the bottom. It also clears loadingMore, manages
	 * the friend request bar and the empty-chat help, and runs any pending scroll.
	 */
	public final void updateMessages(final List<MessageRec> messageList,
			final boolean dumpingMessagesFromLoadTask) {
		final MessageListAdapter adapter = presenter;
		if (adapter != null) {
			if (AppUtils.isCollectionNotEmpty(messageList)) {
				new StringBuilder("updating data with message list of size=").append(messageList.size())
						.append(" with dumpingMessagesFromLoadTask=").append(dumpingMessagesFromLoadTask)
						.append(" BEGINNING MESSAGE LIST");

				final int previousCount = adapter.getCount();

				adapter.addMessages(messageList);

				final int newCount = adapter.getCount();

				if (dumpingMessagesFromLoadTask) {
					// The snap target is the number of rows added. For example, going from 0 to 30
					// rows snaps to index 30, the end, and going from 20 to 50 rows snaps to index
					// 30. A negative result is raised to 0.
					int positionToSnapTo = newCount - previousCount;
					new StringBuilder("going to reset scroll position: adapter.getCount()=").append(presenter.getCount())
							.append(" previousCount=").append(previousCount)
							.append(" messageList.size()=").append(messageList.size());
					if (positionToSnapTo < 0) {
						positionToSnapTo = 0;
					}

					if (messagesList != null) {
						// The first unread message overrides the snap target. A type 12 row is
						// inserted before it unless the list already contains one. The id is
						// cleared after this first use whether or not it was found.
						if (AppUtils.isNotEmpty(unreadMessageId)) {
							positionToSnapTo = presenter.indexOfMessageId(unreadMessageId);
							if (positionToSnapTo >= 0) {
								// Insert the "new messages" separator before the first unread message
								final MessageListAdapter separatorAdapter = presenter;
								MessageRec newMessageSeparator = new MessageRec();
								newMessageSeparator.type = 12;
								newMessageSeparator.uniqueKey = "dummy_asmack_message_id_for_unread_separator";
								if (!separatorAdapter.messages.contains(newMessageSeparator)) {
									separatorAdapter.messages.add(positionToSnapTo, newMessageSeparator);
									separatorAdapter.notifyDataSetChanged();
								}
							}
							unreadMessageId = null;
						}
						this.scrollToPosition(positionToSnapTo);
					}
				} else if (newCount > previousCount && !messageList.get(0).isSent) {
					if (messagesList.getLastVisiblePosition() != newCount - 1) {
						new StringBuilder("setting new messages indicator isOwn=").append(messageList.get(0).isSent)
								.append(" lvp ").append(messagesList.getLastVisiblePosition())
								.append(" adapter getCount=").append(presenter.getCount());
						this.newMessagesIndicator.setVisibility(View.VISIBLE);
						scrollOnResume = false;
					} else {
						scrollOnResume = true;
					}
				}

				// Ends the load-more cycle and restores the transcript mode that loadMoreIfAtTop
				// disabled.
				synchronized (loadLock) {
					loadingMore = false;
				}
				this.messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				synchronized (scrollLock) {
					if (dumpingMessagesFromLoadTask) {
						scrollAtBottomMode = true;
					}
				}

				AppUtils.execute2(new Runnable() {
					@Override
					public void run() {
						markChatReadIfVisible();
					}
				});

				// Offer to accept or ignore the contact's friend request
				final ContactRec contact = this.contact;
				if (contact != null && jidObject != null) {

					new StringBuilder("subscription status: ").append(contact.subscriptionStatus.name());
					new StringBuilder("blocked status: ").append(contact.blocked);
					// The bar appears only for user chats with an unblocked contact. The contact
					// must either have a FROM subscription, or have no subscription while messages
					// already exist.
					if (jidObject.isUser()
							&& (ContactRec.SubscriptionStatus.FROM.equals(contact.subscriptionStatus)
									|| (UserProfileHelper.getSubscription(jidObject) == ContactRec.SubscriptionStatus.NON
											&& presenter != null && presenter.getCount() > 0))
							&& !contact.blocked) {
						View viewFrag = getView();
						if (viewFrag != null) {
							final View altLayout = viewFrag.findViewById(R.id.accept_or_ignore);

							if (altLayout != null) {

								altLayout.setBackgroundDrawable(new ColorDrawable(ThemeHelper.getDarkThemeColor()));

								JLabel label = (JLabel) altLayout.findViewById(R.id.wants_to_be_friend);
								if (label != null) {
									label.setText(App.context.getString(R.string.someone_wants_to_be_your_friend,
											contact.getDisplayName()));
								}
								altLayout.setVisibility(View.VISIBLE);

								JButton addButton = (JButton) altLayout.findViewById(R.id.accept);
								if (addButton != null) {
									addButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											AppUtils.execute2(new Runnable() {
												@Override
												public void run() {
													UserProfileHelper.ensureRosterEntry(jidObject);
												}
											});
											altLayout.setVisibility(View.GONE);
										}
									});
								}

								JButton ignoreButton = (JButton) altLayout.findViewById(R.id.ignore);
								if (ignoreButton != null) {
									ignoreButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											// The flag is set before the confirmation dialog
											// opens, so a later BlockingCancelledEvent can show
											// the bar again.
											blockingCancelled = true;
											UserProfileHelper.showBlockConfirmDialog(ConversationFragment.this, jidObject);
											altLayout.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}
				}
			}

			// Runs whether or not the batch had messages, so an empty user chat always gets help.
			// One of three variants is chosen: the isOjMode layout, the reaction match view, or
			// the default instructions.
			if (adapter.isEmpty() && jidObject != null && jidObject.isUser()) {
				final View viewFrag = getView();

				if (viewFrag != null) {
					final RelativeLayout helpLayout = (RelativeLayout) viewFrag.findViewById(R.id.help_container);
					helpLayout.setVisibility(View.VISIBLE);

					if (isOjMode) {
						final int textColor = ThemeHelper.getThemeColor();
						// The layout is inflated into the container only if it is not already
						// there, so repeated calls do not stack copies.
						if (helpLayout.findViewById(R.id.jonglaout_logo) == null) {
							LayoutInflater.from(App.context).inflate(R.layout.jonglaout_help, helpLayout);
						}
						((TextView) helpLayout.findViewById(R.id.instructions_title)).setTextColor(textColor);
						((TextView) helpLayout.findViewById(R.id.instructions_text)).setTextColor(textColor);
						ImageView jonglaoutLogo = (ImageView) helpLayout.findViewById(R.id.jonglaout_logo);
						jonglaoutLogo.setImageDrawable(ThemeHelper.tintDrawable(jonglaoutLogo.getDrawable()));
					} else if (this.showReactionMatch) {
						if (presenter.isEmpty()) {
							final RelativeLayout altLayout = (RelativeLayout) getView().findViewById(
									R.id.help_container);
							altLayout.setVisibility(View.VISIBLE);

							final ReactionReplyView addView = new ReactionReplyView((ChatActivity) (getActivity()));

							try {
								final String ownJid = UserRec.getAddress().toString();
								final String otherJid = jid;
								final boolean hasSubscription = UserProfileHelper.getSubscription(jidObject) != ContactRec.SubscriptionStatus.NON;
								final boolean chatIsEmpty = presenter.isEmpty();

								// Read the reactions exchanged with the other user
								final Uri uri = SocialContract.ReceivedReactionsDetails.buildUriForJid(otherJid);
								final String[] projection = {"jid", "reaction_type_sent", "reaction_type_received",
										"profile_image_url", "profile_name"};
								final Cursor cursor = addView.contentResolver.query(uri, projection, null, null, null);
								DatabaseUtils.dumpCursor(cursor);
								// Columns are read by their position in the projection: 1 is the
								// sent reaction, 2 the received reaction and 4 the profile name.
								// With no row, the view keeps its own default values.
								if (cursor.moveToFirst()) {
									addView.reactorState = cursor.getInt(1);
									addView.reacteeState = cursor.getInt(2);
									addView.label = cursor.getString(4);
								}
								cursor.close();

								AvatarUtils.getInstance();
								AvatarUtils.loadAvatar(ownJid, addView.reactorImage);
								AvatarUtils.getInstance();
								AvatarUtils.loadAvatar(otherJid, addView.reacteeImage);
								ReactionReplyView.applyBorderColor(addView.reactorImage, addView.reactorState);
								ReactionReplyView.applyBorderColor(addView.reacteeImage, addView.reacteeState);
								addView.setReactorVignette(addView.reactorState);
								addView.setReacteeVignette(addView.reacteeState);

								final int sentReaction = addView.reactorState;
								final int receivedReaction = addView.reacteeState;
								final String profileName = addView.label;
								final Resources resources = addView.getResources();
								String title = resources.getString(R.string.reaction_msg_1_title);
								CharSequence body = resources.getText(R.string.reaction_msg_1_body);
								// The first title and body are the default. With no subscription
								// and an empty chat, both reactions equal to 1 pick the third
								// texts and any other pair picks the second. For example, sent 1
								// and received 0 gives the second texts.
								if (!hasSubscription && chatIsEmpty) {
									if (sentReaction == receivedReaction && sentReaction == 1) {
										title = resources.getString(R.string.reaction_msg_3_title);
										body = resources.getString(R.string.reaction_msg_3_body);
									} else {
										title = resources.getString(R.string.reaction_msg_2_title);
										body = resources.getString(R.string.reaction_msg_2_body);
									}
								}
								// The body is used as a format string, with the profile name as
								// its only argument.
								final String bodyText = String.format(body.toString(), profileName);
								addView.title.setText(title);
								addView.message.setText(bodyText);
							} catch (UserRec.JidNotSetException e) {
								e.toString();
							}

							// The reaction view replaces anything already in the help container.
							altLayout.removeAllViews();
							altLayout.addView(addView);
						}
					} else {
						// Like the isOjMode branch, the help layout is inflated only once; a new
						// holder wraps it on every call.
						if (helpLayout.findViewById(R.id.more_info_link) == null) {
							LayoutInflater.from(App.context).inflate(R.layout.jonglauser_help, helpLayout);
						}
						helpHolder = new MimiInstructionsView(helpLayout);
						MimiInstructionsView.InstructionsContent content;
						if (isOjMode) {
							content = new MimiInstructionsView.ChatForFreeInstructions();
						} else {
							content = new MimiInstructionsView.EmptyConversationInstructions();
						}

						if (content.hasMoreInfo()) {
							helpHolder.mimiImage.setImageDrawable(ThemeHelper.getDrawableCompat(
									content.getImageRes()));
						} else {
							helpHolder.mimiImage.setImageResource(content.getImageRes());
						}

						helpHolder.instructionsText.setText(content.getTextRes());
						helpHolder.moreInfoLink.setVisibility(content.isBubbleVisible() ? View.VISIBLE : View.INVISIBLE);
						helpHolder.instructionsView.setVisibility(View.VISIBLE);
						helpLayout.findViewById(R.id.more_info_link).setOnClickListener(this);
					}
				}

				// Empty chats get a hint that depends on the mode; non-empty chats always get the
				// standard hint below.
				inputField.setHint(isOjMode ? R.string.oj_empty_input_placeholder : R.string.empty_input_placeholder_v2);
			} else {
				final View viewFrag = getView();
				if (viewFrag != null) {
					final RelativeLayout helpLayout = (RelativeLayout) viewFrag.findViewById(R.id.help_container);
					helpLayout.setVisibility(View.GONE);
				}
				if (helpHolder != null) {
					helpHolder.instructionsView.setVisibility(View.GONE);
				}
				inputField.setHint(R.string.empty_input_placeholder_v2);
			}
		}

		ChatNavigator.doNothing();

		// A pending scroll is consumed even when there is no adapter or list, so it never carries
		// over to a later call.
		if (this.scrollOnResume) {
			if (presenter != null && messagesList != null) {
				scrollToBottom();
			}
			this.scrollOnResume = false;
		}
	}

	/**
	 * Unlike sendMessage, this refuses any blocked contact, whether person or group.
	 */
	private boolean canSendMessage() {
		return contact != null && !contact.blocked;
	}

	/**
	 * The indicator that appears above the text field above the keyboard showing "[name] is typing..."
	 */
	private TextView isTypingView;

	/**
	 * Only person contacts show typing. The work is posted to the main thread and skipped if the
	 * fragment is no longer added by the time it runs.
	 */
	private void showTypingIndicator(final boolean isTyping) {
		if (this.contact != null && this.contact.isPerson()) {
			AppUtils.postToMainThread(new Runnable() {
				@Override
				public void run() {
					if (!isAdded() || isDetached()) {
						return;
					}

					if (isTyping) {
						isTypingView.setVisibility(View.VISIBLE);
						isTypingView.setText(AppUtils.formatRtl(getString(R.string.is_typing),
								new String[] {contact.getDisplayName()}));
					} else {
						isTypingView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/** Applies an updated contact record to this conversation. */
	@Override
	public final void onItemSelected(final ContactRec updated) {
		// Handles an updated contact record. A group chat for this jid with no members in the
		// member table is treated as deleted and gets the mask. Updates for this jid are copied
		// field by field into the existing contact on the main thread. In a group chat, updates
		// for any other jid refresh the sender names in the list.
		if (updated != null && jidObject != null) {
			final boolean isThisChat = jidObject.toString().equals(updated.jid);
			boolean deletedPartialGroup = isThisChat && updated.isGroupChat() &&
					MucMemberTable.getInstance().getMembers(updated.jid).size() == 0;
			if (deletedPartialGroup) {
				Jid deletedGroup = new Jid(updated.jid);
				String name = AppUtils.isNotBlank(updated.username) &&
						!updated.username.equals(deletedGroup.getUser()) ? updated.username : null;
				String.format("%s is deleted group", name);
				deletedMask.setVisibility(View.VISIBLE);
			} else if (isThisChat) {
				deletedMask.setVisibility(View.GONE);
			}

			new StringBuilder("doing contact updating for cr=").append(updated.jid).append(" isonline=")
					.append(updated.online);

			// handle updating contact specifically
			if (AppUtils.isNotEmpty(updated.jid)
					&& updated.jid.equals(jidObject.toString())) {
				AppUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						if (contact != null) {
							contact.username = updated.username;
							contact.nickName = updated.nickName;
							contact.online = updated.online;
							contact.subscriptionStatus = updated.subscriptionStatus;
							contact.blocked = updated.blocked;
							updateContactHeader(contact);
						}
					}
				});
			} else if (jidObject.isGroup()) {
				AppUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						if (presenter != null) {
							presenter.updateSenderName(updated);
						}
					}
				});
			}
		}
	}

	@Override
	public final void onRefresh() {
		firstRun = false;
	}

	/**
	 * Synchronized so that two scroll callbacks cannot both start a load. A load starts only when
	 * the first visible row is 0, the header, or 1, the first message, and the fragment is
	 * resumed; for example, row 1 starts a load and row 2 does not. Transcript mode is disabled so
	 * the rows added do not pull the list to the bottom.
	 */
	private synchronized void loadMoreIfAtTop(final int firstVisibleItem) {
		synchronized (loadLock) {
			if (loadingMore) {
				return;
			}
		}

		if (presenter != null) {
			new StringBuilder("checkToSeeIfAtTopAndIfSoLoadMoreMessages adapter.getCount()=")
					.append(presenter.getCount()).append(" firstVisibleItem=").append(firstVisibleItem);
			// only load more when the list is scrolled all the way to the top
			if (firstVisibleItem > 1 || !isResumed()) {
				return;
			}

			messagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			synchronized (loadLock) {
				loadingMore = true;
			}

			startRefreshThread();
		}
	}

	/** Navigates back from the chat and shows the given page. */
	public final void returnToPage(final int page) {
		// Navigates back through the activity first, then shows the given page on its home
		// fragment. Nothing happens when the fragment is detached.
		final ChatActivity activity = (ChatActivity) getActivity();
		if (activity != null) {
			activity.onBackNavigate();
			activity.homeFragment.showPage(page);
		}
	}
}
