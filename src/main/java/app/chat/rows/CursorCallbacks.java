/*
 * Matches each message in the LoaderStarter's list against rows of the asset-request cursor by
 * local path, then applies that row's status to the message: progress, finished file, failure
 * reset or timeout check. onCreateLoader points a CursorLoader at AssetUris.queryUri, and
 * onLoadFinished runs when its cursor arrives. After every message has been walked, the whole list
 * is emitted to the subscriber, which in the adapter's chain ends in NotifyObserver posting a
 * redraw.
 */
package app.chat.rows;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;
import com.solrivia.provider.AssetRequestProvider;
import com.solrivia.provider.AssetRequests;
import com.solrivia.provider.AssetUris;

import rx.Emitter;
import com.solrivia.ui.util.MessageActions;

import app.asset.AssetRequest;
import app.chat.model.MessageRec;
import app.database.MessageTable;

import org.apache.android.xmpp.R;

import java.util.List;

final class CursorCallbacks implements LoaderManager.LoaderCallbacks {
	final LoaderStarter starter;
	final Emitter subscriber;

	CursorCallbacks(LoaderStarter ls, Emitter s) {
		starter = ls;
		subscriber = s;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;

		for (MessageRec message : (List<MessageRec>) starter.messages) {
			final AssetRequest request = AssetRequests
					.createRequest(message);
			final String localPath = request == null ? null : request.localPath;
			// The cursor is rewound for each message, because the scan below stops either at the
			// end or at the message's matching row.
			cursor.moveToFirst();

			int statusIndex = cursor.getColumnIndex("status");
			int progressIndex = cursor.getColumnIndex("progress");
			int localPathIndex = cursor.getColumnIndex("localPath");
			int typeIndex = cursor.getColumnIndex("type");

			while (!cursor.isAfterLast()) {
				// The break after a match leaves this loop, so only the first row with the
				// request's local path is applied to a message.
				if (cursor.getString(localPathIndex).equals(localPath)) {
					final String requestLocalPath = cursor
							.getString(localPathIndex);
					final String requestStatus = cursor
							.getString(statusIndex);

					// isIncoming is true only while the row's status is "started", and senderId
					// carries the row's progress value.
					message.isIncoming = cursor.getString(statusIndex)
							.equals("started");
					message.senderId = cursor.getInt(progressIndex);
					request.sourceName = requestStatus;

					new StringBuilder().append("Download progress: ")
					.append(message.senderId).append(" ")
					.append(requestStatus);

					// Any status other than these three leaves only the progress fields set, and
					// the request stays in the provider.
					switch (requestStatus) {	
					case "downloaded":
						MessageListAdapter.applyLocalPath(message, requestLocalPath);
						
						request.cacheKey = cursor.getString(typeIndex);
						
						String cacheKey = request.cacheKey;
						
						// A finished download is opened only when the row's type is "download" and
						// the message is the adapter's dummyMessageId one: type 1 as an
						// attachment, 4 as video, 5 as audio, any other type not at all.
						if (cacheKey.equals("download") && message.uniqueKey.equals(starter.adapter.dummyMessageId)) {
							switch (message.type) {
							case 1:
								AppUtils.openAttachment(starter.adapter.activity, message);
								break;
							case 4:
								AppUtils.openVideo(starter.adapter.activity, message.mediaUrl);
								break;
							case 5:
								MessageActions.playAudioMessage(message);
								break;
							}
						} else if (cacheKey.equals("save")) {
							FileUtils.saveToGallery(message);
						}
						AssetRequestProvider.removeRequest(request);
						break;	
					// A failure clears the path and progress, stores that in the message table and
					// drops the request from cache and provider before the toast.
					case "failed":
						message.isIncoming = false;
						message.mediaUrl = "";
						message.senderId = 0;
						MessageTable.updateFilePath(message);
						
						request.removeFromCache();
						AssetRequestProvider.removeRequest(request);
						
						Toast.makeText(starter.adapter.activity, R.string.internet_problem_message, Toast.LENGTH_SHORT).show();
						break;
					case "timedOut":
						// A timed-out request counts as finished if its file is already on disk;
						// otherwise progress goes back to 0 and the request is kept.
						boolean fileExists = AppUtils.isNotEmpty(localPath) && FileUtils.fileExists(localPath);
						if (fileExists) {
							MessageListAdapter.applyLocalPath(message, localPath);
							AssetRequestProvider.removeRequest(request);
						} else {
							message.senderId = 0;
						}
					}
					break;
				}
				cursor.moveToNext();
			}
		}

		// The list is emitted even when no message matched a row, so the redraw follows every
		// cursor load.
		subscriber.onNext(starter.messages);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		loader = new CursorLoader(starter.adapter.activity);

		loader.setUri(AssetUris.queryUri);
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}
}
