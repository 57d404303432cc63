/*
 * Chooses the icon for a message's media type and sets it on the ImageView from the main thread.
 */
package com.solrivia.ui.util;

import android.widget.ImageView;

import com.solrivia.app.AppUtils;
import app.chat.model.MessageRec;

import org.apache.android.xmpp.R;

public final class MediaIconHelper {
	
	public static void setMediaIcon(
			final MessageRec message, final ImageView imageView)
	{
		AppUtils.postToMainThread(new Runnable(){
			@Override
			public final void run()
			{
				// Types 1, 4 and 2 get the image, video and YouTube icons; any other type leaves
				// the view unchanged.
				switch(message.type)
				{
				case 1:
					imageView.setImageResource(R.drawable.view_image_icon);
					break;
				case 4:
					imageView.setImageResource(R.drawable.view_video_icon);
					break;
				case 2:
					imageView.setImageResource(R.drawable.youtube_play_icon);
					break;
				}
			}
		});
	}

}
