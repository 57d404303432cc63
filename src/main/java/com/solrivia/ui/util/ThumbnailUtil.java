/*
 * Caches and reads message thumbnails stored under the packet id plus "_thumb", and pulls base64
 * thumbnail text out of message XML. It also sizes bitmap decoding and on-screen image limits.
 */
package com.solrivia.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import app.asset.AssetRequest;
import app.asset.ByteArrayAssetRequest;
import storage.JobExecutor;

import org.jivesoftware.smack.packet.Message;

public final class ThumbnailUtil 
{
	/**
	 * Returns null unless hasCachedData reports data for the key, so a non-null result always has
	 * cached data to read.
	 */
	public static AssetRequest getThumbnail(final String packetId)
	{
		final ByteArrayAssetRequest ret = new ByteArrayAssetRequest(thumbnailKey(packetId));
		if (!ret.hasCachedData())
		{
			return null;
		}
		return ret;
	}
	
	private static String thumbnailKey(final String packetId)
	{
		return packetId + "_thumb";
	}
	
	public static void saveThumbnail(final String packetId, final byte[] bytes)
	{
		// Null bytes are ignored; otherwise a request carrying the bytes is handed to JobExecutor.
		if (null != bytes)
		{
			JobExecutor.submit(
				new ByteArrayAssetRequest(thumbnailKey(packetId), bytes));
		}
	}
	
	/**
	 * Returns the body text before the "THUMBNAIL" marker. The thumbnail is the XML text after the
	 * marker up to the next '<', base64-decoded and saved under the packet id. Example: body "hi
	 * THUMBNAILabc" returns "hi ", and the XML "...THUMBNAILabc</body>" yields "abc". A null body
	 * returns "".
	 */
	public static String extractThumbnail(Message message, String body) {
		String xml = message.toXML();
		String newBody = "";
		if (body != null) {
			newBody = body.substring(0, body.indexOf("THUMBNAIL"));
			// The 9 skips the length of the word "THUMBNAIL".
			String thumbnail = xml.substring(xml.indexOf("THUMBNAIL") + 9,
					xml.length());
			int endPos = thumbnail.indexOf('<');
			if (endPos >= 0) 
			{
				thumbnail = thumbnail.substring(0, endPos);
				if (AppUtils.isNotEmpty(thumbnail))
				{
					saveThumbnail(
						message.getPacketID(), Base64.decode(thumbnail, Base64.DEFAULT));
				}
			}
		}
		
		if (!AppUtils.isNotEmpty(newBody))
		{
			newBody = "";
		} 
		return newBody;
	}
	
	public static Bitmap decodeSampledBitmap(String path)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// The first decode only reads outHeight and outWidth, which this size calculation needs
		// before the real, downsampled decode.
		options.inSampleSize = calculateInSampleSize(options, 400, 225);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, 
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		// Example for a 300x1000 image against 400x225: width is not larger, so round(300/400)
		// gives 1. Then 300000 pixels exceeds 2*225*400 = 180000, so the loop raises the size to
		// 2, giving 75000 pixels. An image within both limits keeps 1.
		if (height > reqHeight || width > reqWidth) {
	
			// Start from the ratio of the shorter side to its requested size
			if (width > height) 
			{
				// compare image height to required height
				inSampleSize = Math.round((float) height / (float) reqHeight);
			}
			else
			{
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
	
			// Grow the sample size until the decoded image has at most
			// twice the requested number of pixels.
			while((float) (width * height) / (inSampleSize * inSampleSize) > (float) (2 * reqHeight * reqWidth))
			{
				inSampleSize++;
			}
		}
	
		return inSampleSize;
	}

	public static int getMaxImageHeight() {
		// Example: a 1920 px tall screen gives 1440, minus 104 dp converted to pixels for the
		// current density.
		return (int)(App.context.getResources().getDisplayMetrics().heightPixels * 0.75) -AppUtils.dpToPx(
                104);
		
	}

	public static int getMaxImageWidth() {
		return (int)(App.context.getResources().getDisplayMetrics().widthPixels * 0.75);
	}
	
	
}
