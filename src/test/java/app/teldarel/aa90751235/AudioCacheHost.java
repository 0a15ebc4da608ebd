/*
 * Each instance stands for a fresh app process. It resets static state, points java.io.tmpdir at
 * the cache directory, makes AsyncTask run inline, registers a recorder for AudioCacheService's
 * broadcasts and creates the service. Tests deliver action intents, Robolectric records the
 * service starts they cause, and run() drains those starts one service at a time. Only the actions
 * listed in the filter are recorded, so the job services' own broadcasts, whose actions have other
 * prefixes, never appear.
 */
package app.teldarel.aa90751235;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for AudioCacheService under Robolectric: creates it, delivers its intents,
 * runs each service it starts in turn until that service stops itself, and records every
 * AudioCache broadcast. The tests and AudioCacheStart drive the service through it.
 */
class AudioCacheHost {

	static final String ACTION = "app.teldarel.aa90751235.AudioCache.action.";
	static final String BROADCAST = "app.teldarel.aa90751235.AudioCache.broadcast.";
	static final String EXTRA = "app.teldarel.aa90751235.extra.";

	final Application application = RuntimeEnvironment.getApplication();
	final List <Intent> broadcasts = new ArrayList <Intent> ();
	final ServiceController <AudioCacheService> controller;
	final AudioCacheService service;
	private int startId;

	AudioCacheHost() {
		// Each host is a new app process: no receivers and no cache maps of an earlier one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		// As Android does for an app's process.
		System.setProperty("java.io.tmpdir", application.getCacheDir().getAbsolutePath());
		// AsyncTasks run when executed; their results wait for the main looper as on Android.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	static Intent action(String name, String... extras) {
		Intent intent = new Intent(ACTION + name);
		// Extras come in name/value pairs: action("DOWNLOAD", "FROM_URI", uri) sets
		// EXTRA+"FROM_URI" to uri on ACTION+"DOWNLOAD"; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < extras.length; i += 2) {
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		}
		return intent;
	}

	// Delivers the intents to AudioCacheService, then does the work they start.
	void deliver(Intent... intents) throws InterruptedException {
		send(intents);
		run();
	}

	void send(Intent... intents) {
		for(Intent intent : intents) {
			// Each start gets the next startId, 1, 2, 3 and so on over the host's life, as Android
			// numbers the starts of a running service.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	// Runs every started service, in the order started, until none is left and the main looper is idle.
	void run() throws InterruptedException {
		for(Intent next = nextStartedService(); next != null; next = nextStartedService()) {
			// Each started intent gets a new instance of its class, started with startId 1, so two
			// starts of one job class run one after the other rather than in one queue.
			ServiceController <? extends Service> started = Robolectric.buildService(
					serviceClass(next), next).create().startCommand(0, 1);
			ShadowService shadow = shadowOf(started.get());
			// IntentService stops itself once its queue is empty. Until then the main looper is
			// idled every 5 ms, so broadcasts and AsyncTask results reach their receivers, and
			// after 30 seconds the test fails.
			for(long end = System.currentTimeMillis() + 30000; ! shadow.isStoppedBySelf(); Thread.sleep(5)) {
				shadowOf(Looper.getMainLooper()).idle();
				if(System.currentTimeMillis() > end) throw new AssertionError("Still running: " + next);
			}
			// destroy runs onDestroy, as Android does after the service stops itself.
			started.destroy();
		}
	}

	private Intent nextStartedService() {
		// Idling first lets main-thread work left by the last service start its own services
		// before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(application).getNextStartedService();
	}

	private static Class <? extends Service> serviceClass(Intent intent) {
		try {
			// Started intents have to name their class, since the component is read without a
			// check.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	List <String> broadcastActions() {
		List <String> actions = new ArrayList <String> ();
		for(Intent intent : broadcasts) {
			// "...AudioCache.broadcast.SAVED" becomes "SAVED".
			actions.add(intent.getAction().substring(BROADCAST.length()));
		}
		return actions;
	}
}
