package com.solrivia.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.SplashFragment;

import app.database.MessageTable;
import app.diagnostics.AuditLog;
import app.chat.model.MessageRec;
import app.profile.Jid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.android.xmpp.R;

/**
 * Static helpers for picking, capturing, sharing and sending chat media. filePath and the listener
 * list are process-wide static state shared by every caller.
 */
public final class ChatMediaHelper {
	public static String filePath;
	public static boolean busy = false;
	public boolean enabled = true;

	/**
	 * Prefers the media store DATA path for the uri and falls back to the uri's own path. Does
	 * nothing when neither gives a path or jid is null. Callers pass type 1 for images and 4 for
	 * videos.
	 */
	public static void sendMedia(Jid jid, Uri data, int type) {
		String path;
		if (data == null) {
			path = null;
		} else {
			path = getPathFromUri(data);

			if (path == null) {
				path = data.getPath();
			}
		}

		if (path == null || jid == null)
			return;

		final MessageRec message = MessageSender.createMediaMessage(path, jid, type);

		if (message != null) {
			MessageTable.saveMessage(message);
			MessageSender.uploadMediaAndSend(message, false);
		}
	}

	/**
	 * Runs on a background thread, so any dialog must be posted to the main thread. Case 20002
	 * ignores the intent and reads the static filePath set by startCameraForResult. That capture
	 * must therefore have been launched through that method in this process.
	 */
	public static void handleMediaResult(final ChatActivity activity, final Jid jid, final int requestCode, final Intent intent) {
		AppUtils.execute2(new Runnable() { @Override public void run() {

		switch (requestCode) {
		// * User is picking an image
		// * (From gallery)
			case 20001:
				// Make sure we have a proper image result
				if (intent.getData() != null) {

					// Send the image
					sendMedia(jid, intent.getData(), 1);
				}
				break;


		// * User is taking an image with the camera
			case 20002:
				// Make sure we have a proper image result
				if (filePath != null) {

					// Get the URI by puting the filepath into the Uri
					Uri uri = Uri.parse(filePath);

					// Send the image
					sendMedia(jid, uri, 1);

					// Scan the media file so the it's added to the gallery
					scanMediaFile(activity, uri);
				}
				break;


		// * User is picking a video
		// * (From gallery)
			case 20003:
				// Make sure we have a proper video result
				if (intent.getData() != null) {

					// Get the URI
					Uri uri = intent.getData();

					// Try getting the absolute file path
					String path = getPathFromUri(uri);
					// Integer division truncates, so a 10.9 MB file gives 10 and passes. An 11 MB
					// file gives 11 and is rejected.
					if (path != null
					// Check to make sure file size is no larger than 10MB
					&& new File(path).length() / 1048576 <= 10) {
						// Send the video
						sendMedia(jid, uri, 4);

					// Error if invalid file path or the file size is too large
					} else {
						// Dialogs cannot be shown from this background thread.
						AppUtils.postToMainThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showSendErrorDialog(activity);
							}
						});
					}
				}
				break;


		// * User is taking a video with the camera
			case 20004:
				// Make sure we have a proper video result
				if (intent.getData() != null) {

					// Get the URI
					Uri uri = intent.getData();

					// Try getting the absolute file path
					String path = getPathFromUri(uri);
					// Same truncating size check as the gallery case: anything under 11 MB passes.
					if (path != null
					// Check to make sure file size is no larger than 10MB
					&& new File(path).length() / 1048576 <= 10) {
						// Send the video
						sendMedia(jid, uri, 4);

						// Scan the media file so the it's added to the gallery
						scanMediaFile(activity, uri);

					// Error if invalid file path or the file size is too large
					} else {
						AppUtils.postToMainThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showSendErrorDialog(activity);
							}
						});
					}
				}
				break;

	   }
	}});} // handleMediaResult


	/**
	 * Only EXTRA_TEXT is used. A missing extras bundle or missing text does nothing.
	 */
	public static void handleSendIntentText(final ChatActivity activity, Intent intent) {
		// Make sure extras exist
		Bundle extras = intent.getExtras();
		if (extras != null) {

			// Get the text
			String text = extras.getString(Intent.EXTRA_TEXT);
			if (text != null) {
				AuditLog.log("handle-send-intent", "type", "text", "data", text);

				// Let the share picker handle the text
				ChatNavigator.openSharePicker(activity, text, null);
			}
		}
	}

	/**
	 * Writes a JPEG at quality 60 to a new random-named file in the external storage root and
	 * returns its path. Returns null if decoding or writing fails. The source file is left
	 * untouched.
	 */
	public static String compressImage(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass reads the dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int height = options.outHeight;
		int width  = options.outWidth;

		int MAX_SIZE = 1536;
		int factor = 1;

		// factor grows by one per halving. For 4000x3000: 4000→2000→1000, so factor is 3. The
		// platform decoder rounds inSampleSize down to a power of two, giving 2 here.
		while (width > MAX_SIZE || height > MAX_SIZE) {
			factor += 1;
			width  /= 2;
			height /= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = factor;

		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		if (bitmap != null) {
			String filepath = Environment.getExternalStorageDirectory().toString() + "/" + UUID.randomUUID().toString() + ".jpg";

			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(filepath);

				// Compress & write file
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOut);

				// Return the filepath
				return filepath;

			} catch (FileNotFoundException | RuntimeException e) {
				Crashlytics.logException(e);
			} finally {
				// The finally block also runs after the return above, so the stream is closed on
				// success as well.
				if(fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
					Crashlytics.logException(e);
				}
			}
		} // if bitmap != null


		return null;
	} // compressImage


	/**
	 * Shows the splash first, then passes the shared uri unchanged to the share picker on the main
	 * thread. With no EXTRA_STREAM nothing happens.
	 */
	public static void handleSendIntentImage(final ChatActivity activity, final Intent intent) {
		// Get the shared stream
		final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

		if (uri != null) {
			activity.showFragment(new SplashFragment());

			new AsyncTask<Uri, Void, Uri>() {
				@Override
				protected Uri doInBackground(Uri... uris) {
					// Uri from array
					Uri uri = uris[0];

					AuditLog.log("handle-send-intent", "type", "image", "data", uri.toString());

					// Pass the original uri on to the share picker
					return uri;
				}

				@Override
				protected void onPostExecute(Uri uri) {
					ChatNavigator.openSharePicker(activity, null, uri.toString());
				}
			}.execute(uri);
		}
	} // handleSendIntentImage


	// == Camera
	public static void startCamera(final Activity activity) {
		startCameraForResult(activity, 1);
	}


	public static void startCameraForResult(final Activity activity, final int requestCode) {
		// Create the intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Make sure an app exists that can service the intent
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			// Locale.US keeps the digits ASCII on any device locale. createTempFile adds random
			// digits, so two captures in the same second still get distinct files.
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String name  = "JPEG_" + stamp + "_";

			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			File file;

			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}

				file = File.createTempFile(name, ".jpg", dir);

				filePath = "file://" + file.getAbsolutePath();

				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			} catch (IOException e) {
				filePath = null;
				Crashlytics.logException(e);
				return;
			}
		}

		// Start the activity
		try {
			// This is attempted even when no camera app resolved. The resulting
			// ActivityNotFoundException becomes a toast.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// No camera app found on device, notify user via toast
			ToastHelper.showToast(App.context, R.string.no_camera_app_toast, 0).show();
		}
	} // startCameraForResult


	// == Choose image from gallery
	public static void pickImage(final Activity activity) {
		pickImageForResult(activity, 2);
	}

	public static void pickImageForResult(final Activity activity, final int requestCode) {
		// Create the intent and set the type
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");

		// Start the activity
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// No apps found that can service the intent, notify user via toast
			ToastHelper.showToast(App.context, R.string.no_gallery_app_toast, 0).show();
		} catch (SecurityException e) {
			// Report the failure
			Crashlytics.logException(e);
		}
	}


	/**
	 * Broadcasting the file lets the gallery index it.
	 */
	public static void scanMediaFile(final Activity activity, final Uri uri) {
		// Scan the media file so the it's added to the gallery
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(uri);
		activity.sendBroadcast(intent);
	}

	/**
		Gets the absolute path of a file from a given URI.

		@param uri
			URI computed from Intent.getData()
		@return The absolute path of the file represented by
			the given URI or null if the absolute path
			could not be found
	*/
	public static String getPathFromUri(final Uri uri) {
		// Initialze the projects array
		String[] projection = {
			MediaStore.Images.Media.DATA
		};

		// Initialize cursor and instance of ContentResolver
		Cursor cursor              = null;
		ContentResolver resolver   = null;

		try {
			// Get ContentResolver instance
			resolver = App.getAppContentResolver();

			// Get the cursor
			cursor = resolver.query(uri, projection, null, null, null);

		} catch(SecurityException e) {
			// Report the failure
			Crashlytics.logException(e);
			cursor = null;
		}

		// Check for valid cursor
		String path = null;
		// Only the first row's DATA column is read. The cursor is closed on both branches. A
		// SecurityException from the query yields null.
		if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Get the columnIndex
                int columnIndex = cursor.getColumnIndex(projection[0]);
                try {
                    if(columnIndex >= 0) {
                        // Grab the absolute file path
                        path = cursor.getString(columnIndex);
                    }
                } catch(CursorIndexOutOfBoundsException e) {
                   Crashlytics.logException(e);
                }
                //Release the cursor
                cursor.close();
            } else {
            	cursor.close();
            }
		}
		// Return the path
		return path;
	}


	// Utility
	private static final List<ActivityResultHandler> pendingListeners = new ArrayList<>();

	/**
	 * Duplicates by equals are ignored, so a listener is notified at most once per result.
	 */
	public static void addListener(ActivityResultHandler listener) {
		if (!pendingListeners.contains(listener)) {
			pendingListeners.add(listener);
		}
	} // addListener


	public static void removeListener(ActivityResultHandler listener) {
		if (pendingListeners.contains(listener)) {
			pendingListeners.remove(listener);
		}
	} // removeListener


	/**
	 * Iterates over a copy so handlers can add or remove listeners during dispatch without a
	 * ConcurrentModificationException. Every listener receives every result. Result codes other
	 * than OK, CANCELED and 404 are dropped.
	 */
	public static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
	    for (ActivityResultHandler listener : new ArrayList<>(pendingListeners)) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					// Request 6709 hands the whole intent to the handler
					if (requestCode == 6709) {
						listener.handleIntent(data);
					} else {
						listener.handleResult(requestCode, data);
					}
					break;

				case Activity.RESULT_CANCELED:
				case 404:
					listener.handleCancel();
					break;
			}
		}
	}


} // class ChatMediaHelper
