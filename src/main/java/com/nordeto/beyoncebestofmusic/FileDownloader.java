/*
 * An IntentService that runs one download at a time on its worker thread, streaming an HTTP
 * response into a file and reporting each stage by local broadcast. Cancels skip the queue in
 * onStartCommand and are recorded in cancelled; both the check before starting and the copy loop
 * compare that record with the request's own TIMESTAMP. Every broadcast is built by result, so
 * listeners can match it by FROM_URI. On any outcome other than DOWNLOADED the target file is
 * deleted.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE). Every broadcast carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. A download that does not end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.nordeto.beyoncebestofmusic.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX = "com.nordeto.beyoncebestofmusic.extra.";
	private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
	private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

	/**
	 * Applies separately to connecting and to each read, so a slow but steady body never times
	 * out.
	 */
	private static final int TIMEOUT_MILLISECS = 30000;
	private static final long PROGRESS_INTERVAL_MILLISECS = 500;

	/**
	 * The TIMESTAMP of the latest cancel by URL. A download whose own TIMESTAMP is not later was
	 * requested before that cancel and is cancelled by it.
	 */
	private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents behind the running download, so a queued cancel would wait
		// for the work it should stop. Here it acts at once: a queued download of the URL is
		// skipped and a running one stops at its next chunk. The intent still reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (from != null)
				cancelled.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String from, long timestamp) {
		Long time = cancelled.get(from);
		// Equal timestamps count as cancelled.
		return time != null && time >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// A request without TIMESTAMP gets 0, so any recorded cancel for its URL stops it.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// startsWith("http") lets both http and https through; anything else gets ERROR before any
		// network access, and no file is deleted.
		if (from == null || to == null || !from.startsWith("http")) {
			broadcastError(intent, "Not an HTTP download: " + from + " to " + to);
			return;
		}
		// A download cancelled while queued reports CANCELLED without ever reporting DOWNLOADING.
		if (isCancelled(from, timestamp)) {
			broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
			return;
		}
		broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

		File file = new File(to);
		String error = null;
		boolean downloaded = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// This sends the request; a connect or read timeout from here on becomes the error
			// text in the catch.
			int code = connection.getResponseCode();
			// "audio/mpeg; charset=x" gives "audio/mpeg"
			String type = connection.getContentType();
			type = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT));
			List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only 200 succeeds, so a 206 or a 304 is reported as an error with the status line.
			if (code != HttpURLConnection.HTTP_OK)
				error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + from;
			else if (refused != null && refused.contains(type))
				error = "Unacceptable MIME type " + type + ": " + from;
			else
				downloaded = copy(connection, file, intent, from, timestamp);
		}
		catch (IOException e) {
			error = e.toString();
		}
		finally {
			// Disconnects on every path, including after an exception.
			if (connection != null)
				connection.disconnect();
		}

		if (downloaded) {
			Intent broadcast = result(intent, "DOWNLOADED");
			// The autoplay extras go only on DOWNLOADED.
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		// Removes a partial or empty file; an error message gives ERROR, otherwise the cause was a
		// cancel.
		file.delete();
		if (error != null)
			broadcastError(intent, error);
		else
			broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
	}

	/**
	 * Copies the response body to file, with a PROGRESS broadcast for the first chunk, at most one
	 * per interval after it, and one at the end. Returns false when a cancel stopped it.
	 */
	private boolean copy(HttpURLConnection connection, File file, Intent intent, String from, long timestamp) throws IOException {
		// -1 when the server sends no length; the final progress then reports bytes as the total.
		long total = connection.getContentLengthLong();
		long bytes = 0;
		long lastProgress = -1;
		File folder = file.getParentFile();
		// The result of mkdirs is ignored; a folder that cannot be made shows up as the
		// FileOutputStream's exception.
		if (folder != null)
			folder.mkdirs();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked after each read and before writing it, so a cancel stops the copy within
				// one read of up to 8192 bytes.
				if (isCancelled(from, timestamp))
					return false;
				out.write(buffer, 0, count);
				bytes += count;
				long now = SystemClock.elapsedRealtime();
				// The first chunk always reports, because lastProgress starts at -1, and later
				// ones at most every 500 ms: chunks at 0, 200 and 600 ms report at 0 and 600.
				if (lastProgress < 0 || now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
					lastProgress = now;
					broadcastProgress(intent, bytes, total);
				}
			}
		}
		// Sent after the streams close; with an unknown length, 12345 bytes read reports 12345 of
		// 12345.
		broadcastProgress(intent, bytes, (total < 0 ? bytes : total));
		// A cancel that arrives after the last chunk still turns the download into CANCELLED.
		return !isCancelled(from, timestamp);
	}

	private Intent result(Intent request, String result) {
		Intent intent = new Intent(BROADCAST_PREFIX + result);
		// The default category lets the filters that add CATEGORY_DEFAULT match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void broadcastProgress(Intent request, long bytes, long total) {
		Intent intent = result(request, "PROGRESS");
		intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = result(request, "ERROR");
		// The message goes under AudioCacheService.EXTRA_ERROR_MESSAGE, the key Audio472452's
		// receiver reads.
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}
}
