/*
 * Binds rows of a cursor of received reactions to list rows, each showing the sender's name, a
 * relative time, a reaction icon and an avatar. bindView reads columns by position, so the cursor
 * must follow the order in NotificationColumns. The adapter starts with no cursor, so no rows
 * appear until one is given to it. One click listener is shared by every row and its avatar, and
 * each row's tag holds the sender value from column 1.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.AvatarUtils;

import app.asset.HttpAssetRequest;
import app.image.ImageLoader;
import storage.JobExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.android.xmpp.R;

public final class NotificationAdapter extends CursorAdapter {

    /**
     * The null cursor and false flag start the adapter empty with no automatic requery; the
     * placeholder bitmap is decoded once here and reused for every bound row.
     */
    public NotificationAdapter(final Context context, final View.OnClickListener clickListener) {
	super(context, null, false);

	this.context = context;
	this.clickListener = clickListener;

	// preload placeholder icon
	placeholderIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_user_icon);
    }


    /**
     * Passing false for attachToRoot inflates the row with the parent's layout params but leaves
     * adding it to the list.
     */
    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
	final LayoutInflater inflater = LayoutInflater.from(context);
	return inflater.inflate(R.layout.notification_list_row, parent, false);
    }


    /**
     * Reads all five data columns by index before touching the views, then fills the text, time,
     * reaction icon and avatar in that order.
     */
    @Override
    public final void bindView(final View view, Context context, final Cursor cursor) {
	final String message = cursor.getString(NotificationColumns.REACTION_SENDER);
	final String name = cursor.getString(NotificationColumns.REACTION_PROFILE_NAME);
	final String imageUrl = cursor.getString(NotificationColumns.REACTION_PROFILE_IMAGE_URL);
	final long timestamp = cursor.getLong(NotificationColumns.REACTION_TIMESTAMP);
	final int reactionType = cursor.getInt(NotificationColumns.REACTION_TYPE);

	view.setTag(message);
	view.setOnClickListener(clickListener);

	ImageView contactIcon = (ImageView)view.findViewById(R.id.contact_icon);
	TextView contactName = (TextView)view.findViewById(R.id.contact_name);
	TextView ts = (TextView)view.findViewById(R.id.timestamp);
	ImageView reaction = (ImageView)view.findViewById(R.id.reaction);
	
	contactIcon.setOnClickListener(clickListener);

	contactName.setText(name == null ? this.context.getString(R.string.unnamed_contact)
		: name);

	Resources resources = this.context.getResources();
	// received_at is treated as seconds and scaled to milliseconds for Date, so 90 becomes 90000.
	Date date = new Date(timestamp * 1000);

	new StringBuilder("timestamp=").append(timestamp * 1000L).append(" date=").append(date).append(" formatted=")
		.append(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(date));

	// Figure out if this is today or yesterday and set the time appropriately
	Calendar calendar = Calendar.getInstance();

	// Clearing the time fields moves the calendar to local midnight of the current day.
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	
	final Date start_of_today = calendar.getTime();
	
	// One day back from today's midnight gives the start of yesterday.
	calendar.add(Calendar.DATE, -1);
	
	final Date start_of_yesterday = calendar.getTime();

	// Anything before yesterday's midnight shows a short date, anything between the two midnights
	// shows the yesterday string, and anything from today's midnight onward, including later
	// times, shows a short time.
	if(date.before(start_of_today)) {
		if(date.before(start_of_yesterday))
			ts.setText(DateFormat.getDateInstance(DateFormat.SHORT, App.getLocale()).format(date));
		else
			ts.setText(resources.getString(R.string.yesterday));
	} else
		ts.setText(DateFormat.getTimeInstance(DateFormat.SHORT, App.getLocale()).format(date));
	
	// Type 0 hides the icon but keeps its layout space; types 1 to 3 pick a heart, thumb or smiley
	// image.
	switch(reactionType) {
	case 0:
		// No reaction yet
		reaction.setVisibility(View.INVISIBLE);
		break;
	case 1:
		reaction.setImageResource(R.drawable.reaction_heart_active);
		reaction.setVisibility(View.VISIBLE);
		break;
	case 2:
		reaction.setImageResource(R.drawable.reaction_thumb_active);
		reaction.setVisibility(View.VISIBLE);
		break;
	case 3:
		reaction.setImageResource(R.drawable.reaction_smiley_active);
		reaction.setVisibility(View.VISIBLE);
		break;
	}

	// avatar
	contactIcon.setImageBitmap(placeholderIcon);

	// A non-empty URL is loaded asynchronously into the icon; if it is malformed only the
	// placeholder remains.
	if(AppUtils.isNotEmpty(imageUrl)) {
	    try {
		final URL avatarUrl = new URL(imageUrl);
		JobExecutor.submit(new HttpAssetRequest(avatarUrl), ImageLoader.bindView(contactIcon));
	    } catch(MalformedURLException ex) {
		new StringBuilder("Failed to load profile image: ").append(ex);
	    }
	} else {
	    // With no URL, the avatar is looked up by the sender value instead.
	    AvatarUtils.getInstance().loadAvatar(message, contactIcon);
	}
    }

    private final Context context;
    private final View.OnClickListener clickListener;
    private final Bitmap placeholderIcon;

    /**
     * The index constants are positions in the columns projection, so reordering the array
     * requires updating the matching constant.
     */
    public static interface NotificationColumns {
	public static final String[] columns = {"_id", "jid", "reaction_type_received", "received_at", "profile_name", "profile_image_url"};
	public static final int _ID = 0;
	public static final int REACTION_SENDER = 1;
	public static final int REACTION_TYPE = 2;
	public static final int REACTION_TIMESTAMP = 3;
	public static final int REACTION_PROFILE_NAME = 4;
	public static final int REACTION_PROFILE_IMAGE_URL = 5;
    }
}
