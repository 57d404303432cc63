/*
 * Builds an outgoing audio message from a recorded file, stores it and hands it to
 * MessageSender.uploadMediaAndSend for upload and delivery. The file's duration, the sound filter
 * name, the file size and the filter's primary version are packed into thumbnailPath with
 * MessageMetadata. sendViaSolrivia and logSentMessage later read these values back out of
 * thumbnailPath.
 */
package com.solrivia.comm.xmpp.managers;

import android.media.MediaMetadataRetriever;

import app.asset.AssetRequest;
import extensions.MessageMetadata;

import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;

import app.chat.model.MessageRec;
import app.chat.model.ResourceInfo;
import app.chat.model.UserRec;
import app.database.MessageTable;
import app.database.SoundCandyDao;
import app.profile.Jid;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.Packet;

public final class AudioMessageTask implements Runnable {

	final AssetRequest asset;
	final Jid jid;
	final String path;
	final String candyName;

	public AudioMessageTask(String path, Jid jid, AssetRequest asset, String candyName) {
		this.path = path;
		this.jid = jid;
		this.asset = asset;
		this.candyName = candyName;
	}

	@Override
	public void run() {

		// Stays 0 when the retriever cannot open the file or reports no duration, because
		// parseLong of a null string throws and the catch swallows it.
		long duration = 0;
		MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();
		try {
			mediaMetaData.setDataSource(path);
			duration = Long.parseLong(mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			e.toString();
		} finally {
			try {
				// Released in finally so the native retriever is freed even when setDataSource
				// fails.
				mediaMetaData.release();
			} catch (Exception e) {
				e.toString();
			}
		}

		Date now = new Date();

		MessageRec message = new MessageRec();

		message.uniqueKey = Packet.nextID();
		message.isSent = true;
		message.jid = jid.toString();
		message.isRead = true;
		message.retryCount = 1;
		message.deliveryStatus = 0;
		message.senderId = 0;
		message.mediaUrl = asset.localPath;
		// The phone number plus the current epoch milliseconds, e.g.
		// "Android/<phone>/1700000000000"; uploadMediaAndSend passes this as the second argument
		// to S3Uploader.uploadFile.
		message.attachmentPath = "Android/" + UserRec.getInstance().getPhoneNumber() + "/" + now.getTime();

		// Keeps the reported duration under one minute: 75000 ms and 60000 ms both become 59999,
		// while 42000 stays 42000.
		long cappedDuration = duration >= 60000L ? 59999L : duration;

		File audioFile = new File(asset.localPath);
		FileUtils.createKeepFile(audioFile);

		long fileSize = audioFile.length();
		String baseName = SoundCandyManager.baseName(candyName);
		// Selects the row whose name equals the filter's base name and whose
		// is_primary_create_version is "1".
		ResourceInfo candyRec = SoundCandyDao.queryCandy(String.format(Locale.US, "%1$s = ? AND %2$s = ?", "name", "is_primary_create_version"), new String[]{baseName, "1"});
		new StringBuilder("filter=").append(SoundCandyManager.baseName(candyName)).append(", candyRec: ").append(candyRec.toString());
		// A null candy version is stored as an empty string.
		message.thumbnailPath = MessageMetadata.extensionDataToMetadata(AppUtils.formatSeconds(cappedDuration), candyName, Long.toString(fileSize),
				candyRec.version == null ? "" : candyRec.version);
				new StringBuilder("createAndSendAudioMessage, duration=").append(duration).append(" formattedDuration=").append(message.thumbnailPath);
		message.previewText = UserRec.getInstance().getPhoneNumber();
		message.type = 5;
		message.setMessage("audio");
		message.remoteId = "Android";

		// save message to db
	new StringBuilder("createAndSendAudioMessage, inserting message... file=").append(asset.localPath);
		// The row is saved before the upload, so that the progress and status updates in
		// uploadMediaAndSend apply to this message.
		MessageTable.saveMessage(message);

		MessageSender.uploadMediaAndSend(message, false);
	}
}
