/*
 * Static helpers for file I/O: existence checks, marker files, copying a message's media into
 * public media folders, reading a file or a stream as UTF-8 text, and copying files. saveToGallery
 * takes the longest path. It copies the bytes, posts a toast on the main thread, and starts a
 * thread that calls scanMediaFiles to register the new file with the media scanner. closeQuietly
 * is shared by the stream-handling methods so that a failing close does not hide their own result.
 */
package com.solrivia.app;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import app.chat.model.MessageRec;

import com.solrivia.ui.util.ToastHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.android.xmpp.R;

public final class FileUtils {

	public static boolean fileExists(final String path) {
		final File file = new File(path);
		return file.exists();
	}

	/**
	 * Makes an empty sibling named after the absolute path plus "_keep", e.g. /a/b.jpg gives
	 * /a/b.jpg_keep; createNewFile leaves an existing one alone.
	 */
	public static void createKeepFile(final File file) {
		try {
			new File(file.getAbsolutePath() + "_keep").createNewFile();
		} catch (final IOException e) {
			new StringBuilder()
				.append("IGNORED: ")
				.append(e.toString());
		}
	}

	/**
	 * Copies a message's media file into a "Solrivia" folder under the public Pictures, Movies or
	 * Music directory. The target is named uniqueKey plus a fixed extension, e.g. key "abc" of
	 * type 1 gives Pictures/Solrivia/abc.png. An existing file there is overwritten. Returns false
	 * for a null record, a null mediaUrl, any other type, or an open or copy failure.
	 */
	public static boolean saveToGallery(final MessageRec messageRec) {
		if ((messageRec == null) || (messageRec.mediaUrl == null)) {
			return false;
		}

		// Get the source file
		final File sourceFile = new File(messageRec.mediaUrl);

		String extension = null;
		File targetDirectory = null;
		File targetFile = null;
		// Set the target directory (and filename)
		switch (messageRec.type) {
			case 1: { // image
				targetDirectory = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"Solrivia");
				extension = ".png";
			} break;
			case 4: { // video
				targetDirectory = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
					"Solrivia");
				extension = ".mp4";
			} break;
			case 5: { // audio
				targetDirectory = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
					"Solrivia");
				extension = ".mp3";
			} break;
			default: {
				return false;
			}
		}

		// The mkdirs result is ignored; if the folder can't be made, opening the target stream
		// below fails and false is returned.
		targetDirectory.mkdirs();
		targetFile = new File(targetDirectory, messageRec.uniqueKey + extension);

		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream;

		try {
			// If the source opens but the target doesn't, the open input stream is closed before
			// returning; if the source fails, it is still null.
			bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
		} catch (final FileNotFoundException e) {
			e.toString();
			closeQuietly(bufferedInputStream);
			return false;
		}

		final byte[] buffer = new byte[8192];
		int length = 0;
		try {
			// Copies 8 KB chunks until read signals end of file.
			while ((length = bufferedInputStream.read(buffer)) > 0) {
				bufferedOutputStream.write(buffer, 0, length);
			}
		} catch (final IOException e) {
			e.toString();
			try {
				bufferedInputStream.close();
				bufferedOutputStream.close();
			} catch (final IOException e1) {
				e1.toString();
			}
			// After a read or write failure the partial target is deleted, so no truncated copy
			// stays in the gallery folder.
			targetFile.delete();
			return false;
		}

		closeQuietly(bufferedInputStream);
		try {
			// Closing flushes the buffered tail to disk, so a failure here also counts as a failed
			// copy.
			bufferedOutputStream.close();
		} catch (final IOException e) {
			e.toString();
			targetFile.delete();
			return false;
		}

		// Posted to the main thread because Toast needs a thread with a Looper, and this method
		// may run on any thread.
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				ToastHelper.showToast(App.context, R.string.file_saved, Toast.LENGTH_SHORT).show();
			}
		});

		final File _targetFile = targetFile;
		// Scanning runs on its own thread because scanMediaFiles can poll for up to 10 seconds
		// while connecting.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtils.scanMediaFiles(_targetFile.getAbsolutePath());
			}
		}).start();

		return true;
	}

	/**
	 * Connects to the media scanner and polls every 20 ms, for up to 10 s, until it is connected,
	 * then asks for a scan of each path. The counter starts at the number of paths, and the last
	 * onScanCompleted disconnects. With two paths the count goes 2, 1, 0, so the second callback
	 * disconnects. If there are no paths, or no connection arrives in time, it disconnects at
	 * once.
	 */
	public static void scanMediaFiles(final String... url) {

		// A one-slot holder lets the anonymous client reach the connection, which is created after
		// the client.
		final MediaScannerConnection[] connectionHolder = new MediaScannerConnection[1];
		final AtomicInteger pending = new AtomicInteger(url.length);
		final MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				// Nothing to do here
			}

			@Override
			public void onScanCompleted(final String path, final Uri uri) {
				if (pending.decrementAndGet() == 0) {
					connectionHolder[0].disconnect();
				}
			}
		};

		// Connect to media scanner service, waiting up to 10 seconds
		final MediaScannerConnection connection = new MediaScannerConnection(App.context, client);
		connectionHolder[0] = connection;
		connection.connect();
		final long connectionRequestedAt = System.currentTimeMillis();
		while (!connection.isConnected()
				&& (System.currentTimeMillis() - connectionRequestedAt) < 10000) {
			try {
				// Interrupts are swallowed, so the wait runs until a connection is made or the
				// time limit passes.
				Thread.sleep(20);
			} catch (final InterruptedException ignored) {
				// Do nothing
			}
		}

		// Ask the media scanner to add the files to the MediaStore
		if (connection.isConnected() && url.length > 0) {
			for (final String u : url) {
				connection.scanFile(u, null);
			}
		} else {
			connection.disconnect();
		}
	}

	/**
	 * Decodes the whole file as UTF-8. The platform-charset fallback runs only if UTF-8 is
	 * reported unsupported.
	 */
	public static String readText(final File f) {
		final byte[] bytes = readBytes(f);
		try {
			return new String(bytes, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	private static byte[] readBytes(final File f) {
		// The buffer is sized from the length at call time, and a missing file gives length 0.
		// After an IOException or an early end of file, the bytes read so far are returned and the
		// tail stays zero.
		final byte[] bytes = new byte[(int) f.length()];

		InputStream is = null;
		int read = 0;
		try {
			is = new BufferedInputStream(new FileInputStream(f));

			while (read < bytes.length) {
				final int count = is.read(bytes, read, bytes.length - read);
				// A zero count is simply retried; only a negative count ends the loop early.
				if (count > 0) {
					read = read + count;
				} else if (count < 0) {
					break;
				}
			}
		} catch (final IOException e) {
			return bytes;
		} finally {
			closeQuietly(is);
		}
		return bytes;
	}

	/**
	 * The destination is opened first, so it is created or truncated even when the source can't be
	 * opened; any IOException returns false.
	 */
	public static boolean copyFile(final String source, final String destination) {
		final File sourceFile = new File(source);
		final File destinationFile = new File(destination);

		InputStream in = null;
		OutputStream out = null;
		try {
			// Streams for writing the data
			out = new BufferedOutputStream(new FileOutputStream(destinationFile));

			// Streams for reading the data
			in = new BufferedInputStream(new FileInputStream(sourceFile));

			// Transfer bytes from in to out buffered at 64kb at a time
			final byte[] buf = new byte[65536];
			int len = 0;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (final IOException e) {
			return false;
		} finally {
			// Both streams are closed whether or not the copy succeeded, and either one may still
			// be null.
			closeQuietly(in, out);
		}
		return true;
	}

	/**
	 * Null entries are skipped, so callers can pass streams that never got opened.
	 */
	private static void closeQuietly(final Closeable... closeables) {
		for (final Closeable closeable : closeables) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (final IOException e) {
				new StringBuilder()
						.append("IGNORED: ")
						.append(e.toString());
			}
		}
	}

	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and always closes the passed stream, even
	 * when reading throws.
	 */
	public static String readAll(final InputStream inputStream) throws IOException {
		final StringWriter writer = new StringWriter();
		final char[] buffer = new char[1024];
		BufferedReader reader = null;
		try {
			reader = new java.io.BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int n = 0;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			if (reader != null) {
				closeQuietly(reader);
			}
			inputStream.close();
		}
		return writer.toString();
	}
}
