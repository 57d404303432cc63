/*
 * Shows a YouTube message as a thumbnail with a media icon. bindMessage clears the old image and
 * resolves the thumbnail request on a new thread. It binds the image only if the row still shows
 * the same message.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.MediaIconHelper;
import com.solrivia.ui.util.YoutubeThumbnails;

import app.asset.AssetRequest;
import app.chat.model.MessageRec;
import app.image.ImageLoader;
import storage.JobExecutor;

import org.apache.android.xmpp.R;

public class YoutubeRow extends ProgressMessageHolder
{
    private ImageView thumbnail;

    private ImageView overlayIcon;


    @Override
    public void bindMessage(final MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        bind(message);

        // Clearing first keeps a reused row from showing the previous thumbnail while the lookup
        // runs.
        thumbnail.setImageDrawable(null);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AssetRequest thumbRequest = YoutubeThumbnails.getThumbnailRequest(message);
                if (thumbRequest != null)
                {
                    new StringBuilder("update: thumbRequest=").append(thumbRequest.toString());
                    // The row may have been rebound during the lookup; the tag check makes a late
                    // result skip a row that now shows another message.
                    MessageRec oldMessage = (MessageRec)contentView.getTag();
                    if ((oldMessage != null) && oldMessage.equals(message))
                    {
                        JobExecutor.submit(thumbRequest, ImageLoader.bindView(thumbnail));
                    }
                }
            }
        }).start();

        // The media icon is set on the calling thread, independent of the thumbnail lookup.
        MediaIconHelper.setMediaIcon(message, overlayIcon);

        new StringBuilder("message=").append(message.uniqueKey).append(" videoUrl=").append(message.attachmentPath).append(" thumbnailData=").append(message.thumbnailPath);
    }

    @Override
    protected View createView(MessageListAdapter holder, ViewGroup root)
    {
        YoutubeRow table = new YoutubeRow();

        View view = holder.inflater.inflate(R.layout.message_row_type_youtube, root, false);

        initViews(table, holder, view);

        table.overlayIcon = (ImageView) view.findViewById(R.id.overlayIcon);
        table.thumbnail = (ImageView) view.findViewById(R.id.message_content_youtube_thumbnail);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        // Only message type 2 uses this row.
        return type == 2;
    }
}
