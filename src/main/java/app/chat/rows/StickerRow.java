/*
 * Shows a sticker message as an image with an optional overlay icon. bindMessage looks up the
 * sticker record by the message text. StickerUtils then loads the sticker image, and the overlay
 * shows only when the record reports unlocked items.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.StickerUtils;

import app.chat.model.LevelRec;
import app.chat.model.MessageRec;
import app.database.StickerDao;

import org.apache.android.xmpp.R;

public class StickerRow extends MessageHolder
{
    private ImageView thumbnail;
    private ImageView overlayIcon;

    @Override
    public void bindMessage(MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        bind(message);

        new StringBuilder("sticker=").append(message.message);

        // The returned instance is not kept; the lookup below goes through the static getSticker.
        StickerDao.getInstance();
        LevelRec sticker = StickerDao.getSticker(message.message);

        // The fourth argument is true when any of the record's min, medium or max values is
        // nonzero.
        StickerUtils.loadSticker(sticker, thumbnail, null, (sticker.minValue != 0) || (sticker.mediumValue != 0) || (sticker.maxValue != 0), 0);

        // The overlay uses GONE rather than INVISIBLE, so a hidden overlay takes no space.
        overlayIcon.setVisibility(sticker.hasUnlockedItems() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View createView(MessageListAdapter adapter, ViewGroup root)
    {
        StickerRow holder = new StickerRow();

        View view = adapter.inflater.inflate(R.layout.message_row_type_sticker, root, false);

        initViews(holder, adapter, view);

        holder.thumbnail = (ImageView) view.findViewById(R.id.message_content_image_thumbnail);
        holder.overlayIcon = (ImageView) view.findViewById(R.id.overlayIcon);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        // Only message type 3 uses this row.
        return type == 3;
    }
}
