/*
 * Base of the loader, saver, updater and downloader. IntentService queues each start, runs
 * onHandleIntent for one intent at a time on a worker thread, and stops itself when the queue is
 * empty. Subclasses build answers with result, which copies every request extra, and send them
 * through LocalBroadcastManager, so only receivers in this process hear them.
 */
package app.teldarel.aa90751235;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that does one cache job a request, in turn, off the main thread, and answers each
 * request with an in-process broadcast that carries the request's extras on.
 */
abstract class CacheJobService extends IntentService {

	// Whether the service is started with startForegroundService.
	private final boolean foreground;

	CacheJobService(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	// A service started with startForegroundService is stopped by Android unless it calls
	// startForeground soon.
	@Override
	public void onCreate() {
		super.onCreate();
		// The saver and updater pass true; the loader and downloader run as plain started
		// services.
		if(foreground) {
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(
					getApplicationContext(), AudioCacheService.CHANNEL_ID)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setShowWhen(false)
					.build());
		}
	}

	// A result of the given action, with CATEGORY_DEFAULT, which the service's filters list.
	final Intent result(Intent request, String action) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle extras = request.getExtras();
		if(extras != null) {
			result.putExtras(extras);
		}
		return result;
	}

	final void send(Intent result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
