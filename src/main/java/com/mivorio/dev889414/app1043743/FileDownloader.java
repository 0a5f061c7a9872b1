package com.mivorio.dev889414.app1043743;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Intent Service for downloading a file in the background.
 */
public class FileDownloader extends IntentService {

	// String extras (required, in or out):
	public static final String EXTRA_FROM_URI = "com.mivorio.dev889414.app1043743.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev889414.app1043743.extra.TO_PATH";

	// Optional string extras (in):
	/** An "Accept:" header to send in the request. */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev889414.app1043743.extra.ACCEPT_HEADER";
	/**
	 * A list of unacceptable MIME types. If the content type matches one of them, the download
	 * will be aborted.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev889414.app1043743.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * A timestamp providing additional context for this request. Used to match
	 * {@link com.mivorio.dev889414.app1043743.FileDownloader#ACTION_CANCEL} requests.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev889414.app1043743.extra.TIMESTAMP";
	// Optional boolean extras (in):
	/**
	 * If set to false, overwrites are not attempted. When a file exists locally, the appropriate
	 * "downloaded" broadcast is sent with that path. This extra defaults to true if missing.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev889414.app1043743.extra.OVERWRITE";
	// Result extras (out):
	/** long: Number of bytes downloaded and saved. */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev889414.app1043743.extra.PROGRESS_BYTES";
	/** long: Expected total number of bytes. */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev889414.app1043743.extra.TOTAL_BYTES";
	/** String: Error message. */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev889414.app1043743.extra.ERROR_MESSAGE";

	// Broadcasts:

	/**
	 * Broadcast: Emitted when a download starts. When there is a file at the destination and {@link
	 * #EXTRA_OVERWRITE} is specified as false, this broadcast is not sent.
	 */
	public static final String BROADCAST_DOWNLOADING =
			"com.mivorio.dev889414.app1043743.FileDownloader.broadcast.DOWNLOADING";
	/** Broadcast: Emitted when a download succeeds. */
	public static final String BROADCAST_DOWNLOADED =
			"com.mivorio.dev889414.app1043743.FileDownloader.broadcast.DOWNLOADED";
	/** Broadcast: Emitted when a download fails. */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev889414.app1043743.FileDownloader.broadcast.ERROR";
	/** Broadcast with data: Emitted after a request to cancel an ongoing download succeeds. */
	public static final String BROADCAST_CANCELLED =
			"com.mivorio.dev889414.app1043743.FileDownloader.broadcast.CANCELLED";
	/** Broadcast with data: Emitted regularly while a download is ongoing. */
	public static final String BROADCAST_PROGRESS =
			"com.mivorio.dev889414.app1043743.FileDownloader.broadcast.PROGRESS";

	// Actions:

	/**
	 * Action: Cancels an in-progress download with the same {@link #EXTRA_FROM_URI}, or any
	 * download if that extra is missing. An optional {@link #EXTRA_TIMESTAMP} keeps an older
	 * request from cancelling a newer download of the same URI.
	 */
	public static final String ACTION_CANCEL =
			"com.mivorio.dev889414.app1043743.FileDownloader.action.CANCEL";

	LocalBroadcastManager broadcastManager;

	// Ongoing task information:

	private volatile String fromUri;
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download so a cancel request or onDestroy can mark the running download
	 * aborted.
	 */
	volatile DownloadProgressListener listener; // needed for onDestroy

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A download still running stops sending progress, and its final result is reported as
		// cancelled.
		cancelled = true;
		if (listener != null) {
			listener.aborted = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because the worker handles queued intents one at a
			// time, so a cancel waiting in the queue would only run after the current download
			// ends.
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				boolean timestampMatch = timestampsMatch(requestTimestamp, timestamp);
				// An empty URI matches no download, while a missing URI cancels any download.
				boolean uriMatch = cancelFromUri != null &&
						cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri);

				// A request without a URI cancels regardless of its timestamp.
				if (cancelFromUri == null || (uriMatch && timestampMatch)) {
					cancelled = true;
					if (listener != null) {
						listener.aborted = true;
					}
					// Reports the URI of the running download, not the one in the request.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests are handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && to != null) {
			File result = downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes,
					overwrite, intent);

			// Checked before the result so a download stopped part way reports cancelled rather
			// than downloaded. A null result means an error broadcast was already sent.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else {
				if (result != null) {
					broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
				}
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File downloadFile(String uri, String to, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (uri == null || to == null) {
			return null;
		}
		// Verify destination. If it is a folder, make a filename using the URL.
		File dest = new File(to);
		if (dest.isDirectory()) {
			String guessedFilename = URLUtil.guessFileName(uri, null, null);
			if (guessedFilename == null) {
				// Thrown before the try below, so no error broadcast goes out for it.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			dest = new File(dest, guessedFilename);
		}
		// An existing file is returned as is, with no downloading broadcast; the caller then
		// reports it as downloaded.
		if (!overwrite && dest.exists()) {
			return dest;
		}

		// Hold a wifi lock while the download is running.
		WifiManager.WifiLock wifiLock = null;
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		// File doesn't exist or overwriting allowed. Start downloading.
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// If this throws, the download goes on without the lock, and isHeld keeps the
					// release from running.
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			broadcastDownloading(uri, dest.getAbsolutePath(), intent);
			// A copy of the request, so progress broadcasts carry the same extras as the other
			// broadcasts.
			listener = new DownloadProgressListener(uri, new Intent(intent));

			final HttpURLConnection connection = NetUtil.openConnection(uri, acceptHeader,
					null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes == null ||
						!NetUtil.hasUnacceptableType(connection, unacceptableMimeTypes)) {
					NetUtil.download(connection, dest, listener);
				} else {
					// FileNotFoundException is an IOException, so it goes to the catch below and
					// is sent as an error broadcast with this message.
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
			}
			return dest;
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(uri, ex.getMessage(), intent);
		} finally {
			// Runs on every exit from the try, including errors.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	/**
	 * Each broadcast copies every extra of the request, such as the timestamp, then sets its own
	 * values over them.
	 */
	private void broadcastCancelled(String uri, Intent source) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null) {
			Bundle extras = source.getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String uri, String path, Intent source) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null) {
			Bundle extras = source.getExtras();
			intent.putExtras(extras);
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String uri, String path, Intent source) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null) {
			Bundle extras = source.getExtras();
			intent.putExtras(extras);
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String uri, String error, Intent source) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null) {
			Bundle extras = source.getExtras();
			intent.putExtras(extras);
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent source) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null) {
			Bundle extras = source.getExtras();
			intent.putExtras(extras);
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private final class DownloadProgressListener implements NetUtil.ProgressCallback {
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean aborted;

		DownloadProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * Use a variable granularity. 5% of the download size, but at least 2 MiB.
		 */
		@Override
		public final int getUpdateThreshold() {
			// For example, 100 MiB gives a 5 MiB step, while 10 MiB gives 0.5 MiB and is raised to
			// 2 MiB. An unknown total of 0 also gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!aborted) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}
			// Once aborted, no progress is broadcast, and the return value passes the abort state
			// to the caller.
			return aborted;
		}
	}

	/**
	 * A zero on either side matches. Otherwise a request matches only when its timestamp is not
	 * older: 2000 against 1000 matches, 1000 against 2000 does not, and equal values match.
	 */
	private static boolean timestampsMatch(long timestamp1, long timestamp2) {
		// Treat missing values as 'always cancel'.
		if (timestamp1 == 0 || timestamp2 == 0) {
			return true;
		}
		// An older request doesn't cancel a newer download.
		if (timestamp1 < timestamp2) {
			return false;
		}
		return true;
	}
}
