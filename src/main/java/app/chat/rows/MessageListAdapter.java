/*
 * Keeps a chat's messages in creation-date order, with type 11 heading rows between days, and
 * builds each row through the RowBinding registered for its message type. addMessages deletes,
 * replaces or merges incoming messages, then drives an Rx chain: MessagesSubscriber emits the
 * list, LoaderStarter starts the asset loader, CursorCallbacks updates download fields and emits
 * again, and NotifyObserver posts notifyDataSetChanged. The first addMessages builds that chain;
 * later calls push the list through the stored messagesSubscriber emitter.
 */
package app.chat.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import app.chat.model.ContactRec;
import app.chat.model.MessageRec;
import app.database.MessageTable;
import app.profile.Jid;

import org.apache.android.xmpp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public final class MessageListAdapter extends BaseAdapter {
	/**
	 * Pairs a MessageHolder class with the handlers that createRowView passes to its inflateRow.
	 */
	public static final class RowBinding {
		public Class<? extends MessageHolder> rowClass;
		public MessageBinder attachHandler;
		public MessageBindCallback clickHandler;
		public MessageBindListener longClickHandler;
		public ViewDecorator selectionHandler;

		public RowBinding(Class<? extends MessageHolder> rowClass, MessageBinder attachHandler, MessageBindCallback clickHandler, MessageBindListener longClickHandler, ViewDecorator selectionHandler) {
			super();
			this.rowClass = rowClass;
			this.attachHandler = attachHandler;
			this.clickHandler = clickHandler;
			this.longClickHandler = longClickHandler;
			this.selectionHandler = selectionHandler;
		}
	}
	
	public final List<MessageRec> messages = new ArrayList<MessageRec>(100);
	/**
	 * CursorCallbacks opens a finished download only for the message whose uniqueKey equals this
	 * value.
	 */
	public String dummyMessageId = "dummy_message_id";
	final Jid session;
	public final ChatActivity activity;
	final LayoutInflater inflater;
	/**
	 * Keyed by message type; a type with no entry is drawn by DefaultRowRenderer.
	 */
	public Map<Integer, RowBinding> rowBindings = new HashMap<Integer, RowBinding>();
	public final Map<String, TransferMessageHolder> downloadStates = new HashMap<String, TransferMessageHolder>();
	private final boolean enabled;
	/**
	 * Shared by date parsing, sorting and heading formatting, so headings parse back into the same
	 * order.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US);
	public final AbstractBaseFragment fragment;

	public MessageListAdapter(ChatActivity activity, Jid session, AbstractBaseFragment fragment) {
		this.activity = activity;
		this.session = session;
		enabled=true;
	
		this.fragment=fragment;
		
		 final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 this.inflater=inflater;
	}
	
	@Override
	public int getViewTypeCount() {
		// Android expects every value from getItemViewType, here the message type, to lie between
		// 0 and this count minus one.
		return MessageRec.MessageFlags.getAllValues().length;
	}
	@Override
	public int getCount() {
		return messages.size();
	}
	@Override
	public int getItemViewType(int position) {
		MessageRec message = (MessageRec) getItem(position);
		return message.type;
	}
	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever rows are inserted or removed above.
		return position;
	}
	
	private View createRowView(ViewGroup parent, MessageRec message) {
		View result = null;

		RowBinding binding = rowBindings.get(message.type);
		
		MessageHolder holder = null;
		if (binding != null) {
			try {
				holder = binding.rowClass.newInstance();
			} catch (InstantiationException e) {
				// If the holder class cannot be created, no view is made and getView returns null.
				return result;
			} catch (IllegalAccessException e) {
				return result;
			}
		}
		result = holder == null ? new DefaultRowRenderer().createView(this,
				parent) : holder.inflateRow(this, parent,
				binding.attachHandler, binding.clickHandler,
				binding.longClickHandler, binding.selectionHandler);

		return result;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageRec message = (MessageRec) messages.get(position);
		// Reusing or creating a new view for set of lines
		new StringBuilder().append("getView(): position=").append(position)
		.append(" message=").append(message.toString());
		// A new row is built when there is no view, its tag is not a holder, the holder refuses
		// the type, or the message is type 5, which never reuses a view.
		if (convertView == null
				|| !(convertView.getTag() instanceof MessageHolder)
				|| !((MessageHolder) convertView.getTag())
						.acceptsType(message.type) || message.type == 5) {
			convertView = createRowView(parent, message);
		}

		if (convertView != null) {
			((MessageHolder) convertView.getTag()).bindMessage(message, activity, fragment);
		}
		return convertView;
	}
	
	/**
	 * An empty or unparsable creationDate is read as the current time, so such messages sort after
	 * dated ones.
	 */
	private Date parseMessageDate(MessageRec message) {
		try {
			if (AppUtils.isNotEmpty(message.creationDate)) {
				return dateFormat.parse(message.creationDate);
			}
		} catch (ParseException e) {
			e.toString();
		}
		return new Date();
	}

	/**
	 * Orders by creationDate with the same current-time fallback as parseMessageDate.
	 */
	private final Comparator<MessageRec> dateComparator = new Comparator<MessageRec>() {

		@Override
		public int compare(MessageRec msg1, MessageRec msg2) {
			return parseTimestamp(msg1.creationDate).compareTo(
					parseTimestamp(msg2.creationDate));
		}

		private Date parseTimestamp(String timestamp) {
			Date date = null;
			if (timestamp != null && !timestamp.trim().isEmpty()) {
				try {
					date = dateFormat.parse(timestamp);
				} catch (ParseException e) {
					e.toString();
				}
			}
			return date == null ? new Date() : date;
		}
	};
	
	/**
	 * Sorts the caller's list in place and removes from it each message handled as a delete or a
	 * replacement, so only new messages reach the merge.
	 */
	public synchronized void addMessages(List<MessageRec> msgList) {
		if (!msgList.isEmpty()) {
			Collections.sort(msgList, dateComparator);

			// update old message
			boolean modified = false;
			Iterator<MessageRec> it = msgList.iterator();
			while (it.hasNext()) {
				MessageRec message = it.next();
				// indexOf finds rows through MessageRec's equals; a delete request is dropped from
				// msgList whether or not its row was found.
				switch (message.errorCode) {
				case 0:
					// the message is deleted, so its row goes away if it exists
					new StringBuilder().append(
							"Requested delete of message, id=").append(
							message.uniqueKey);
					int msgIndex = messages.indexOf(message);
					if (msgIndex >= 0) {
						new StringBuilder().append("Deleting message, id=")
								.append(message.uniqueKey);
						messages.remove(msgIndex);
						modified = true;
					} else {
						new StringBuilder().append(
								"Could not find message! id=").append(
								message.uniqueKey);
					}
					it.remove();
					break;
				// When no listed message matches, the message stays in msgList and is inserted as
				// new.
				case 1:
				case 2:
				case 3:
					// an already listed message is replaced in place
					int existingIndex = messages.indexOf(message);
					if (existingIndex >= 0) {
						new StringBuilder().append("Update existing message, id=")
								.append(message.uniqueKey).append("msg=")
								.append(message.message);
						messages.set(existingIndex, message);
						message.sequence = existingIndex;
						it.remove();
						modified = true;
					}
					break;
				default:
					// all other messages are inserted below
					break;
				}
			}

			// The calendar holds the date of the row just before the insertion point; starting at
			// the epoch makes the first message of an empty list open with a heading.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(new Date(0));
			int position = 0;
			int currentSize = messages.size();
			for (MessageRec msg : msgList) {
				Date msgDate = parseMessageDate(msg);
				// Position never goes back, so with msgList sorted this is a merge: with rows at
				// 10:00 and 12:00, a new 11:00 message stops at position 1, after the calendar
				// took 10:00.
				for (; position < currentSize; ++position) {
					Date date = parseMessageDate(messages.get(position));
					if (msgDate.before(date)) {

						break;
					}

					calendar.setTime(date);
				}

				final Date date = parseMessageDate(msg);
				boolean newDateHeading;
				if (date == null) {
					newDateHeading = false;
				} else {
					int year = calendar.get(Calendar.YEAR);
					int day = calendar.get(Calendar.DAY_OF_YEAR);
					calendar.setTime(date);
					// A heading is needed when the year or day of year differs from the row
					// before, e.g. 23:50 on one day then 00:10 on the next.
					newDateHeading = calendar.get(Calendar.YEAR) != year
							|| calendar.get(Calendar.DAY_OF_YEAR) != day;
				}

				if (newDateHeading) {
					MessageRec heading = new MessageRec();
					// The heading carries the start of the message's day, so every message of that
					// day sorts after it.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					heading.creationDate = dateFormat.format(calendar.getTime());
					// Type 11 marks a heading row, which carries only its creationDate.
					heading.type = 11;
					messages.add(position, heading);
					// Both counters move past the inserted heading so the scan and the message
					// insert stay aligned.
					++position;
					++currentSize;
				}

				new StringBuilder().append("Add new message: id=")
						.append(msg.uniqueKey).append(" sender=")
						.append(msg.caption).append(" msg=")
						.append(msg.message);
				messages.add(position, msg);
				// sequence records the index at which the message was inserted.
				msg.sequence = position;
				// The next message in msgList is compared against this one's day.
				calendar.setTime(msgDate);
				++position;
				++currentSize;
				modified = true;
			}

			if (modified) {
				notifyDataSetChanged();
			}

			// the first call builds the chain that refreshes download states and redraws the list
			if (messagesObservable == null) {
				// Subscribing runs MessagesSubscriber, which stores its emitter in
				// messagesSubscriber and emits the current list.
				messagesObservable = Observable.create(new MessagesSubscriber(this), Emitter.BackpressureMode.BUFFER);
				Func1<List<MessageRec>, Observable<List<MessageRec>>> loadFunc = new Func1<List<MessageRec>, Observable<List<MessageRec>>>() {
					@Override
					public Observable<List<MessageRec>> call(List<MessageRec> list) {
						return Observable.create(new LoaderStarter(MessageListAdapter.this, list), Emitter.BackpressureMode.BUFFER);
					}
				};
				// Each message list starts the asset-status loader, whose updates redraw the list.
				messagesObservable.observeOn(AndroidSchedulers.mainThread())
						.flatMap(loadFunc)
						.subscribeOn(App.getIoScheduler())
						.subscribe(new NotifyObserver(this));
			} else if (messagesSubscriber != null) {
				messagesSubscriber.onNext(messages);
			}
		}
	}
	
	/**
	 * acceptsType returns false, so getView never reuses a default row and builds it anew each
	 * time.
	 */
	private static final class DefaultRowRenderer extends MessageHolder {
		@Override
		public boolean acceptsType(int type) {
			return false;
		}

		@Override
		protected View createView(MessageListAdapter adapter, ViewGroup parent) {
			View view = adapter.inflater.inflate(R.layout.message_row, parent,
					false);
			view.setTag(this);
			return view;
		}

		@Override
		public void bindMessage(MessageRec message, ChatActivity baseActivity, AbstractBaseFragment fragement) {
		}
	}

	private Observable<List<MessageRec>> messagesObservable = null;
	Emitter<List<MessageRec>> messagesSubscriber = null;
	
	/**
	 * A file present on disk sets the path and progress 100; otherwise both are cleared to "" and
	 * 0, and the message table is updated either way.
	 */
	static void applyLocalPath(MessageRec message, String localPath) {
        if (AppUtils.isNotEmpty(localPath) && FileUtils.fileExists(localPath)) {
            message.mediaUrl = localPath;
            message.senderId = 100;
        } else {
            message.mediaUrl = "";
            message.senderId = 0;
		}
        MessageTable.updateFilePath(message);
	}

	/**
	 * A message takes the contact's display name when its previewText is a substring of the
	 * contact's jid; the list redraws only if one changed.
	 */
	public synchronized void updateSenderName(ContactRec contact) {
		if (!messages.isEmpty()) {
			boolean modified = false;
			for (MessageRec message : messages) {
				if (message.previewText != null && contact.jid.contains(message.previewText)) {
					message.caption = contact.getDisplayName();
					modified = true;
				}
			}
			if (modified) {
				notifyDataSetChanged();
			}
		}
	}
	/**
	 * Linear search from the top; rows with a null uniqueKey never match, and -1 means not found.
	 */
	public int indexOfMessageId(String messageId) {
		for (int index = 0; index < messages.size(); ++index) {
			MessageRec message = messages.get(index);
			if (message.uniqueKey != null && message.uniqueKey.equals(messageId)) {
				return index;
			}
		}
		return -1;
	}
}
