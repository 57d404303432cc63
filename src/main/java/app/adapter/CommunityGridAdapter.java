/*
 * Binds rows of a community cursor into grid cells that show a profile name, a formatted distance,
 * a combined reaction count with the icon of the leading reaction, and an avatar. The cursor
 * arrives later, because the constructor passes none. bindView reads fixed column positions that
 * follow the order listed in Columns. The avatar starts as a shared placeholder and is then
 * replaced by one of three sources chosen from the profile image URL: a bitmap decoded from
 * assets, a lookup by JID, or an asynchronous download. Each cell's clickable root is tagged with
 * its JID and sends clicks to the listener given at construction.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.ReactionType;
import app.image.ImageLoader;
import app.profile.AssetBitmaps;
import storage.JobExecutor;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.CommunityIntents;
import com.solrivia.ui.util.AvatarUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.android.xmpp.R;

public final class CommunityGridAdapter extends CursorAdapter {
    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Decoded once per adapter and reused for every cell, so binding never decodes the resource
     * again.
     */
    private final Bitmap placeholderBitmap;

    public CommunityGridAdapter(final Context context, final View.OnClickListener clickListener) {
        // Starts with no cursor and without auto-requery, so the grid stays empty until a cursor
        // is swapped in.
        super(context, null, false);
        this.context = context;
        this.clickListener = clickListener;
        this.placeholderBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.default_user_icon);
    }

    /*
     * Columns read by bindView(), in cursor order.
     */
    public interface Columns {
        /**
         * The array index is the position bindView reads. For example, "distance" is read with
         * getFloat(4), so reordering this list or the query without updating bindView binds the
         * wrong values.
         */
        String[] columns = new String[]{
                "_id", "jid", "profile_name", "profile_image_url",
                "distance", "love", "like", "smile",
                "your_reaction_type",
        };
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.community_grid_item, parent, false);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        final String jid = cursor.getString(1);
        final String profileName = cursor.getString(2);
        final String profileImageUrl = cursor.getString(3);
        final float distance = cursor.getFloat(4);
        final int love = cursor.getInt(5);
        final int like = cursor.getInt(6);
        final int smile = cursor.getInt(7);

        final View itemView = view.findViewById(R.id.community_item);
        // Tagging the clickable root with the JID lets the single shared listener tell cells apart
        // by the view it receives.
        itemView.setTag(cursor.getString(1));
        itemView.setOnClickListener(clickListener);

        final ImageView contactIcon = (ImageView) view.findViewById(R.id.contact_icon);
        final TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        final TextView distanceView = (TextView) view.findViewById(R.id.distance);
        final View reactionWrapper = view.findViewById(R.id.reactionWrapper);
        final TextView reactionsView = (TextView) view.findViewById(R.id.reactions);
        final ImageView reactionIcon = (ImageView) view.findViewById(R.id.reaction_icon);

        // Determine most prevalent reaction type
        final ReactionType reactionType;
        // Ties go to heart, then thumbs up, then smiley. For example, love=5, like=5, smile=2
        // gives HEART, and love=0, like=3, smile=3 gives THUMBS_UP. With all three at zero the
        // maximum equals love, so HEART is picked, but the check below hides the wrapper anyway.
        final int maxReaction = Math.max(Math.max(love, like), smile);
        if (maxReaction == love) {
            reactionType = ReactionType.HEART;
        } else if (maxReaction == like) {
            reactionType = ReactionType.THUMBS_UP;
        } else {
            reactionType = ReactionType.SMILEY;
        }

        // Show largest reaction and number of reactions
        if (maxReaction > 0 && App.prefs.getBoolean("reactionsActive", true)) {
            final int reactionsCount = love + like + smile;
            // The total of all three counts is shortened with integer division: 1,500,000 shows
            // "1M", 2,750 shows "2K", and exactly 1000 shows "1000", because the thresholds are
            // strict. The result passes through formatRtl.
            reactionsView.setText(AppUtils.formatRtl((
                    (reactionsCount > 1000000)
                            ? AppUtils.formatInt(reactionsCount / 1000000) + "M"
                            : (
                            (reactionsCount > 1000)
                                    ? AppUtils.formatInt(reactionsCount / 1000) + "K"
                                    : AppUtils.formatInt(reactionsCount))
            )));
            final Integer reactionImageResId;
            switch (reactionType) {
                case HEART:
                    reactionImageResId = R.drawable.reaction_heart_active;
                    break;
                case THUMBS_UP:
                    reactionImageResId = R.drawable.reaction_thumb_active;
                    break;
                case SMILEY:
                    reactionImageResId = R.drawable.reaction_smiley_active;
                    break;
                default: {
                    reactionImageResId = null;
                    new StringBuilder("undefined reaction: ").append(reactionType);
                }
            }
            // A null id leaves whatever icon the view already held.
            if (reactionImageResId != null) {
                reactionIcon.setImageResource(reactionImageResId);
            }
            reactionWrapper.setVisibility(View.VISIBLE);
        } else {
            reactionWrapper.setVisibility(View.GONE);
        }

        contactName.setText(profileName);
        distanceView.setText(CommunityIntents.formatDistance(this.context, distance));
        // The placeholder is set first so a recycled cell never keeps the previous row's avatar
        // while the real one loads.
        contactIcon.setImageBitmap(placeholderBitmap);

        boolean applyDefaultBitmap = false;
        // Only a non-empty URL whose scheme is "assets" takes the asset path. URI.create throws
        // IllegalArgumentException on unparsable input, and such a URL is treated as a normal one.
        if (AppUtils.isNotEmpty(profileImageUrl)) {
            try {
                applyDefaultBitmap = "assets".equals(URI.create(profileImageUrl).getScheme());
            } catch (IllegalArgumentException e) {
                applyDefaultBitmap = false;
            }
        }

        // Asset avatars are decoded synchronously and make the cell unclickable. Every other path
        // sets clickable back to true, because views are recycled between rows.
        if (applyDefaultBitmap) {
            final Bitmap defaultAvatarBitmap = AssetBitmaps.decode(this.context, profileImageUrl);
            contactIcon.setImageBitmap(defaultAvatarBitmap);
            itemView.setClickable(false);
        } else {
            itemView.setClickable(true);
            // A null or empty URL falls back to the avatar looked up by JID. Any other URL is
            // fetched through JobExecutor and bound to the icon, and a MalformedURLException
            // leaves the placeholder in place.
            if (!AppUtils.isNotEmpty(profileImageUrl)) {
                AvatarUtils.getInstance();
                AvatarUtils.loadAvatar(jid, contactIcon);
            } else {
                try {
                    app.asset.HttpAssetRequest job =
                            new app.asset.HttpAssetRequest(new URL(profileImageUrl));
                    JobExecutor.submit(job, ImageLoader.bindView(contactIcon));
                } catch (MalformedURLException e) {
                    new StringBuilder("Failed to load profile image: ")
                            .append(e);
                }
            }
        }
    }
}
