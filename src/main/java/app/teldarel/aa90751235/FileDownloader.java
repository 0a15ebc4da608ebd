/*
 * Each request sends DOWNLOADING, then makes an HTTP request and checks the response code and
 * content type. It copies the body into TO_PATH's .part file with a PROGRESS report per buffer and
 * renames that file onto TO_PATH. Every failure lands in one catch that deletes the partial file
 * and reports ERROR with the exception text. onDestroy sets cancelled, which the copy loop checks
 * between reads.
 */
package app.teldarel.aa90751235;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and
 * then DOWNLOADED, ERROR or CANCELLED. The bytes go to a partial file first, so a download that
 * does not end leaves no file at TO_PATH.
 */
public class FileDownloader extends CacheJobService {

	// Set when Android destroys the service: the running download stops.
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader", false);
	}

	// Where the bytes of a download to toPath go until it ends.
	static String partPath(String toPath) {
		// AudioCacheMap.createTempPath calls this too, so both agree where a partial download
		// lies: "/x/a.mp3" gives "/x/a.mp3.part".
		return toPath + ".part";
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
		String toPath = intent.getStringExtra("app.teldarel.aa90751235.extra.TO_PATH");
		// Without both extras the request ends with no broadcast at all.
		if(fromUri == null || toPath == null) return;

		send(result(intent, "app.teldarel.aa90751235.FileDownloader.broadcast.DOWNLOADING"));

		File partFile = new File(partPath(toPath));
		HttpURLConnection connection = null;
		try {
			URLConnection urlConnection = new URL(fromUri).openConnection();
			// https connections pass, since HttpsURLConnection extends HttpURLConnection; a file:
			// URI opens another kind of connection and ends in ERROR.
			if( ! (urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP URI: " + fromUri);
			}
			connection = (HttpURLConnection) urlConnection;
			String accept = intent.getStringExtra("app.teldarel.aa90751235.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			int responseCode = connection.getResponseCode();
			// Only 2xx goes on: a 404 throws before any directory or file is made.
			if(responseCode < 200 || responseCode >= 300) {
				throw new IOException("HTTP " + responseCode + " for " + fromUri);
			}

			// The MIME type alone, without parameters such as the charset.
			String contentType = connection.getContentType();
			ArrayList <String> unacceptable = intent.getStringArrayListExtra(
					"app.teldarel.aa90751235.extra.UNACCEPTABLE_MIME_TYPES");
			if(contentType != null && unacceptable != null) {
				// "text/html; charset=utf-8" becomes "text/html"; the list's entries have to be
				// lower case to match.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if(unacceptable.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}

			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			partFile.getParentFile().mkdirs();
			try(InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[64 * 1024];
				// The loop stops at end of stream (-1) or once cancelled is set. progressBytes
				// accumulates, so a 100000-byte body read as 65536 and then 34464 bytes reports
				// 65536 and then 100000.
				for(int count = in.read(buffer); count >= 0 && ! cancelled; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					progressBytes += count;

					Intent progress = result(intent, "app.teldarel.aa90751235.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("app.teldarel.aa90751235.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("app.teldarel.aa90751235.extra.TOTAL_BYTES", totalBytes);
					send(progress);
				}
			}

			// The streams are closed by now, so the partial file can be deleted; a cancel that
			// lands after the last read still discards a complete copy.
			if(cancelled) {
				partFile.delete();
				send(result(intent, "app.teldarel.aa90751235.FileDownloader.broadcast.CANCELLED"));
				return;
			}
			if( ! partFile.renameTo(new File(toPath))) {
				throw new IOException("Unable to move the download to " + toPath);
			}
			send(result(intent, "app.teldarel.aa90751235.FileDownloader.broadcast.DOWNLOADED"));
		}
		catch(IOException e) {
			// This also covers a failed rename, so no .part file outlives a failed request.
			partFile.delete();
			Intent error = result(intent, "app.teldarel.aa90751235.FileDownloader.broadcast.ERROR");
			error.putExtra("app.teldarel.aa90751235.extra.ERROR_MESSAGE", e.toString());
			send(error);
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
}
