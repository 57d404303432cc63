/*
 * Shows a video message as a sized thumbnail with a media icon and a progress wheel. bindMessage
 * finds the thumbnail by message key and loads it through JobExecutor. It then sizes the image
 * view from the file's dimensions and decodes a sampled bitmap into it. The wheel state comes from
 * the message's senderId, used as a transfer percentage.
 */
package app.chat.rows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.MediaIconHelper;
import com.solrivia.ui.util.ThumbnailUtil;

import app.asset.AssetRequest;
import app.chat.model.MessageRec;
import app.image.ImageLoader;
import storage.JobExecutor;

import org.apache.android.xmpp.R;

public class VideoRow extends ProgressMessageHolder
{
    private ImageView thumbnail;
    private ImageView overlayIcon;
    private MessageListAdapter holder;

    /**
     * Intentionally empty; the wheel is updated in bindMessage instead.
     */
    @Override
    public void onProgress(int progress)
    {
    }

    @Override
    public void bindMessage(MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        bind(message);

        AssetRequest asset = ThumbnailUtil.getThumbnail(message.uniqueKey);

        // A missing thumbnail clears the image, so a reused row does not keep the previous video's
        // picture.
        if (asset == null)
        {
            // No thumbnail available; clear the image.
            thumbnail.setImageDrawable(null);
        }
        else
        {
            JobExecutor.submit(asset, ImageLoader.bindView(thumbnail));
        }

        // Reset the video thumbnail size
        if (asset != null)
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the dimensions are read into options and no pixels are
            // decoded.
            BitmapFactory.decodeFile(asset.localPath, options);
            int heightRatio = options.outHeight;
            int widthRatio  = options.outWidth;

            // Portrait images get the maximum height and width. Landscape images fill the parent's
            // height at maximum width. Square images use the maximum width for both sides.
            if (heightRatio > widthRatio)
            {
                thumbnail.getLayoutParams().height = ThumbnailUtil.getMaxImageHeight();
                thumbnail.getLayoutParams().width  = ThumbnailUtil.getMaxImageWidth();
            }
            else if (widthRatio > heightRatio)
            {
                thumbnail.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                thumbnail.getLayoutParams().width  = ThumbnailUtil.getMaxImageWidth();
            }
            else
            {
                thumbnail.getLayoutParams().height = ThumbnailUtil.getMaxImageWidth();
                thumbnail.getLayoutParams().width  = ThumbnailUtil.getMaxImageWidth();
            }

            // This decode runs on the calling thread and sets the bitmap directly, in addition to
            // the load submitted above.
            Bitmap bitmap = ThumbnailUtil.decodeSampledBitmap(asset.localPath);
            thumbnail.setImageBitmap(bitmap);
        }

        MediaIconHelper.setMediaIcon(message, overlayIcon);

        new StringBuilder("message=").append(message.uniqueKey).append(" videoUrl=").append(message.attachmentPath).append(" thumbnailData=").append(message.thumbnailPath);

        // Draw progress if necessary, and update button icon.
        if ((message.senderId == 0) && message.isIncoming)
        {
            progressWheel.setVisibility(View.VISIBLE);
            if (!progressWheel.spinning) progressWheel.startSpinning();
        }
        else if ((message.senderId != 0) && (message.senderId != 100))
        {
            // ProgressWheel interprets its progress values as degrees surrounding whole circle.
            progressWheel.setVisibility(View.VISIBLE);
            if (!progressWheel.spinning) progressWheel.startSpinning();

            // Percent times 3.6 gives degrees, so 50 becomes 180 and 99 becomes 356.
            progressWheel.setProgress((int) ((double) (3.6 * (double) message.senderId)));
        }
        else
        {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    @Override
    protected View createView(MessageListAdapter holder, ViewGroup root)
    {
        VideoRow table = new VideoRow();

        table.holder = holder;

        View view = holder.inflater.inflate(R.layout.message_row_type_video, root, false);

        // Base setup runs through initTransfer before this row's own views are looked up.
        initTransfer(table, holder, view);

        table.overlayIcon = (ImageView) view.findViewById(R.id.overlayIcon);
        table.thumbnail = (ImageView) view.findViewById(R.id.message_content_video_thumbnail);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        // Only message type 4 uses this row.
        return type == 4;
    }
}
