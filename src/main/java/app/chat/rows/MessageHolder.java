/*
 * Base class for chat row holders. On a prototype instance, inflateRow calls the subclass's
 * createView, which inflates a layout and tags the row with a fresh holder. inflateRow then reads
 * that tag, attaches the binder, callback and listener to it, and decorates its content view.
 * initViews collects the shared views and makes an avatar tap open the sender's profile. bind tags
 * the content view with the record, shows or hides the avatar and sender name, then calls
 * callback, listener and binder in that order. acceptsType reports which message types a subclass
 * renders.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.view.JLabel;

import org.apache.android.xmpp.R;

/**
 * This encapsulates a row in the chat
 */
public abstract class MessageHolder {
	/**
	 * After bind this view carries the current record as its tag; ProgressMessageHolder reads the
	 * record back from it.
	 */
	protected View contentView;
	protected MessageBindCallback bindCallback;
	protected MessageBindListener bindListener;
	protected MessageBinder binder;

	public View alignerView;

	public TextView statusText;
	public JLabel notificationLabel;
	public View statusWrapper;

	private ImageView avatarView;
	private TextView userInfoView;

	/**
	 * Creates the row and attaches the callbacks to its holder.
	 */
	protected final View inflateRow(final MessageListAdapter rowContext, final ViewGroup parent,
			final MessageBinder binder, final MessageBindCallback bindCallback, final MessageBindListener bindListener,
			final ViewDecorator decorator) {
		// createView must leave a MessageHolder as the row's tag. The assignments below go to that
		// new holder, not to this prototype.
		final View row = createView(rowContext, parent);
		final MessageHolder holder = (MessageHolder) row.getTag();

		holder.binder = binder;
		holder.bindCallback = bindCallback;
		holder.bindListener = bindListener;
		// The decorator receives the new holder's content view, which is set only through
		// initViews.
		decorator.decorate(holder.contentView, rowContext);

		return row;
	}

	/**
	 * A null check is needed because layouts differ in which of the shared views they contain.
	 */
	private static void hide(final View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets holder references
	 */
	protected static void initViews(final MessageHolder holder, final MessageListAdapter rowContext, final View row) {
		final ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
		// Only layouts with an avatar get the listener. The tag it reads at tap time is the sender
		// address that bind stored.
		if (avatar != null) {
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					final String from = (String)avatar.getTag();
					try {
						// Tapping the user's own avatar does nothing. If the user's address is not
						// set, JidNotSetException is caught and no profile opens.
						if (!UserRec.getAddress().toString().equals(from)) {
							ChatNavigator.openProfile(rowContext.activity, from,
									rowContext.session.isGroup() ? ChatNavigator.OpenSource.GROUP_MESSAGE
											: ChatNavigator.OpenSource.CHAT);
						}
					} catch (final UserRec.JidNotSetException e) {
						// Ignore
					}
				}
			});
		}
		holder.avatarView = avatar;

		holder.contentView = row.findViewById(R.id.message_content);

		holder.userInfoView = (TextView) row.findViewById(R.id.userInfo);

		holder.alignerView = row.findViewById(R.id.aligner);
		holder.statusText = (TextView) row.findViewById(R.id.received_status);


		holder.notificationLabel = (JLabel) row.findViewById(R.id.someone_sent_you_something);

		holder.statusWrapper = row.findViewById(R.id.received_status_wrapper);

		// Tagging the row here is what lets inflateRow fetch the holder after createView returns.
		row.setTag(holder);
	}

	/**
	 * Binds the correct data to view
	 */
	protected void bind(final MessageRec rec) {
		contentView.setTag(rec);

		// Avatar and sender name are shown only when isDeleted is set and isSent is clear; every
		// other record hides them.
		if (!rec.isDeleted || rec.isSent) {
			hide(avatarView);
			if (userInfoView != null) {
				hide(userInfoView);
			}
		} else {
			// previewText serves as the sender address for the avatar tag and for avatar loading.
			final String from = rec.previewText;

			final ImageView avatar = avatarView;
			avatar.setVisibility(View.VISIBLE);
			avatar.setTag(from);

			AvatarUtils.getInstance().loadAvatar(from, avatar);

			if (userInfoView != null) {
				new StringBuilder("calling setUserInfo with message=").append(rec.toString()).append(" m.resource=")
						.append(rec.previewText).append(" m.senderName=").append(rec.caption);

				final TextView view = userInfoView;
				final String resource = rec.previewText;
				final String senderName = rec.caption;

				view.setVisibility(View.VISIBLE);
				view.setTag(resource);

				// A missing or empty sender name clears the text, so a recycled row does not keep
				// the previous sender.
				if (AppUtils.isNotEmpty(senderName)) {
					view.setText(senderName);
				} else {
					view.setText("");
				}

			}
		}

		// Callback, listener and binder are each optional and run in this order.
		if (bindCallback != null) {
			bindCallback.onBindCompleted(this, rec);
		}

		if (bindListener != null) {
			bindListener.onBind(this, rec);
		}

		if (binder != null) {
			binder.bindView(rec, contentView);
		}
	}

	/**
	 * Creates the row view together with a new holder
	 */
	protected abstract View createView(MessageListAdapter rowContext, ViewGroup parent);

	/**
	 * Tells if holder accepts desired data
	 */
	public abstract boolean acceptsType(int messageType);

	public abstract void bindMessage(MessageRec rec, ChatActivity activity, AbstractBaseFragment base);
}
