/*
 * Renders image message rows (type 1), made of a thumbnail plus a progress wheel. createView keeps
 * the adapter on the new holder and wires the shared and progress views through initTransfer.
 * bindMessage runs the shared bind and picks a cached thumbnail asset, or an S3 request for the
 * attachment as a fallback. It reads only the image bounds to size the view by orientation,
 * decodes a sampled bitmap, then drives the wheel from senderId, treated as a percent.
 */
package app.chat.rows;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.chat.model.MessageRec;

import app.s3.S3AssetRequest;

import app.upload.BucketNames;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.ThumbnailUtil;

import org.apache.android.xmpp.R;

import app.asset.AssetRequest;

public class ImageMessageHolder extends ProgressMessageHolder {
	private ImageView thumbnail;
	/**
	 * The adapter that created this holder's row, assigned in createView.
	 */
	private MessageListAdapter rowContext;

	@Override
	public final void bindMessage(final MessageRec rec, final ChatActivity activity, final AbstractBaseFragment base) {

		super.bind(rec);

		AssetRequest asset = ThumbnailUtil.getThumbnail(rec.uniqueKey);

		// With no cached thumbnail, the view is cleared first, so a recycled row does not keep
		// showing the previous image.
		if (asset == null) {
			thumbnail.setImageDrawable(null);
			asset = new S3AssetRequest(BucketNames.getFileBucket(), rec.attachmentPath);
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating
		// pixels. When decoding fails, both stay at -1 and the square branch is taken.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(asset.localPath, options);

		final int imageHeight = options.outHeight;
		final int imageWidth = options.outWidth;

		// Portrait images get the maximum height and width. Landscape images keep the maximum
		// width and match the parent's height. Square images use the maximum width for both sides.
		if (imageHeight > imageWidth) {
			thumbnail.getLayoutParams().height = ThumbnailUtil.getMaxImageHeight();
			thumbnail.getLayoutParams().width = ThumbnailUtil.getMaxImageWidth();
		} else if (imageWidth > imageHeight) {
			thumbnail.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			thumbnail.getLayoutParams().width = ThumbnailUtil.getMaxImageWidth();
		} else {
			thumbnail.getLayoutParams().height = ThumbnailUtil.getMaxImageWidth();
			thumbnail.getLayoutParams().width = ThumbnailUtil.getMaxImageWidth();
		}

		thumbnail.setImageBitmap(ThumbnailUtil.decodeSampledBitmap(asset.localPath));

		// senderId 0 on an incoming record spins the wheel with no progress set. Otherwise, 0 or
		// 100 hides the wheel. Any other value is a percent: for example 50 gives 3.6 × 50 = 180
		// degrees.
		if (rec.senderId == 0 && rec.isIncoming) {
			progressWheel.setVisibility(View.VISIBLE);
			if (!progressWheel.spinning) {
				progressWheel.startSpinning();
			}
		} else if (rec.senderId == 0 || rec.senderId == 100) {
			progressWheel.stopSpinning();
			progressWheel.setVisibility(View.GONE);
		} else {
			progressWheel.setVisibility(View.VISIBLE);
			if (!progressWheel.spinning) {
				progressWheel.startSpinning();
			}
			// percent to degrees of the wheel
			progressWheel.setProgress((int) (3.6 * rec.senderId));
		}
	}

	@Override
	protected final View createView(final MessageListAdapter inRowContext, final ViewGroup parent) {
		final ImageMessageHolder holder = new ImageMessageHolder();
		holder.rowContext = inRowContext;

		final View row = holder.rowContext.inflater.inflate(R.layout.message_row_type_image, parent, false);
		initTransfer(holder, holder.rowContext, row);

		holder.thumbnail = (ImageView) row.findViewById(R.id.message_content_image_thumbnail);

		return row;
	}

	@Override
	public final boolean acceptsType(final int messageType) {
		return messageType == 1;
	}

	/**
	 * Progress pushed through onProgress is ignored here, so the wheel only changes when the row
	 * is rebound.
	 */
	@Override
	public final void onProgress(final int progress) {

	}
}
