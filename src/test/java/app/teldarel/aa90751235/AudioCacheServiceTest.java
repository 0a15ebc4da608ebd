/*
 * Each test starts from a new AudioCacheHost and a loopback HttpServer on a free port. It drives
 * AudioCacheService by action intents or direct calls, runs the jobs they start, and checks the
 * recorded broadcasts, the files on disk and the service's answers. Where a test calls
 * switchCache, it runs the started jobs before clearing broadcasts, so the switch's own answers
 * are not counted.
 */
package app.teldarel.aa90751235;

import static app.teldarel.aa90751235.AudioCacheHost.EXTRA;
import static app.teldarel.aa90751235.AudioCacheHost.action;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/**
 * The service's jobs, run as Android runs them (AudioCacheHost), against a local HTTP server that
 * serves each path's own bytes: as text/html where the path ends in .html, as 404 under /missing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private HttpServer server;
	private String base;
	private AudioCacheHost host;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The body is the request path itself: /first.mp3 returns the 10 bytes of "/first.mp3",
		// which lets a test compare a cached file with the path it came from.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 in create asks for any free port; the URL uses the port actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AudioCacheHost();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private int count(String action) {
		return Collections.frequency(host.broadcastActions(), action);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startsAndServesABoundClient() throws InterruptedException {
		host.deliver(action("START"));
		// onBind's IBinder is a ServiceBinder in this process, so the cast yields the service
		// itself as a CacheController.
		CacheController cache = ((ServiceBinder <AudioCacheService>) host.service.onBind(
				new Intent(host.application, AudioCacheService.class))).getService();

		assertEquals(new File(host.application.getCacheDir(), "audio").getAbsolutePath(), cache.getCacheDirectory());
		assertFalse(cache.isCached(base + "/a.mp3"));
		// A start alone broadcasts nothing.
		assertTrue(host.broadcasts.isEmpty());
	}

	@Test
	public void downloadsIntoTheCacheAndSavesOnceTheLastEnds() throws Exception {
		host.service.switchCache("downloads", false);
		// Runs whatever jobs the switch started, then clears their broadcasts so that only the
		// downloads' answers are counted below.
		host.run();
		host.broadcasts.clear();
		String first = base + "/first.mp3";
		String second = base + "/second.ogg";
		host.deliver(action("DOWNLOAD", "FROM_URI", first), action("DOWNLOAD", "FROM_URI", second));

		for(String uri : new String[] {first, second}) {
			assertTrue(host.service.isDownloaded(uri));
			// The cached file holds the path part of the URI, just as the server sent it.
			assertArrayEquals(uri.substring(base.length()).getBytes(UTF_8),
					Files.readAllBytes(Paths.get(host.service.getCachePath(uri))));
		}
		assertEquals(2, count("DOWNLOADED"));
		// Both downloads end in a single save, and that save is the last broadcast.
		assertEquals(1, count("SAVED"));
		assertEquals("SAVED", host.broadcastActions().get(host.broadcasts.size() - 1));

		host.deliver(action("DOWNLOAD", "FROM_URI", first));
		// A URI already downloaded is answered with ALREADY_IN_CACHE.
		assertEquals(1, count("ALREADY_IN_CACHE"));

		// A request that starts nothing leaves the count of running downloads as it was.
		host.send(action("DOWNLOAD", "FROM_URI", ""));
		// The empty FROM_URI starts no job.
		assertNull(shadowOf(host.application).peekNextStartedService());
		host.broadcasts.clear();
		host.deliver(action("DOWNLOAD", "FROM_URI", base + "/third.mp3"));
		assertEquals(1, count("SAVED"));
	}

	@Test
	public void rejectedAnswersGiveErrorsAndLeaveNoFile() throws InterruptedException {
		String page = base + "/page.html";
		String missing = base + "/missing.mp3";
		host.deliver(action("DOWNLOAD", "FROM_URI", page), action("DOWNLOAD", "FROM_URI", missing));

		// One ERROR each: page.html for its text/html type and missing.mp3 for its 404.
		assertEquals(2, count("ERROR"));
		assertFalse(host.service.isDownloaded(page) || host.service.isDownloaded(missing));
		// No partial or finished file is left in the cache directory.
		assertEquals(0, new File(host.service.getCacheDirectory()).list().length);
	}

	@Test
	public void deleteRemovesADownloadedFile() throws InterruptedException {
		String uri = base + "/deleted.mp3";
		host.deliver(action("DOWNLOAD", "FROM_URI", uri));
		String path = host.service.getCachePath(uri);
		assertTrue(new File(path).exists());
		host.broadcasts.clear();

		host.deliver(action("DELETE", "FROM_URI", uri));
		assertFalse(new File(path).exists());
		assertFalse(host.service.isDownloaded(uri));
		// DELETED carries the URI and the path its file had.
		Intent deleted = host.broadcasts.get(host.broadcastActions().indexOf("DELETED"));
		assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));

		host.broadcasts.clear();
		host.deliver(action("DELETE", "FROM_URI", base + "/never.mp3"));
		// A URI never downloaded gives no broadcast at all.
		assertTrue(host.broadcasts.isEmpty());
	}

	@Test
	public void aSavedCacheServesAFreshServiceOnceLoaded() throws InterruptedException {
		host.service.switchCache("saved", false);
		host.run();
		// These calls go to the service directly, so no job runs until the save below.
		host.service.setDownloaded("http://host/before.mp3", true);
		host.service.setStatus("http://host/before.mp3", CacheItem.CacheStatus.DOWNLOADED);
		host.deliver(action("SAVE_CACHE", "FILENAME", "saved"));
		assertEquals(1, count("SAVED"));
		assertTrue(host.application.getFileStreamPath("saved").exists());

		host.send(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// With nothing changed since the last save, ONLY_IF_CHANGED starts no job.
		assertNull(shadowOf(host.application).peekNextStartedService());

		// A new host drops the registered maps and the recorded broadcasts, as a new process
		// would; the file "saved" stays on disk.
		host = new AudioCacheHost();
		host.service.switchCache("saved", false);
		// Set before run() does the switch's jobs; the test expects this entry to survive the load
		// alongside before.mp3.
		host.service.setDownloaded("http://host/during.mp3", true);
		host.run();
		assertEquals(1, count("LOADED"));
		assertTrue(host.service.isDownloaded("http://host/before.mp3"));
		assertTrue(host.service.isDownloaded("http://host/during.mp3"));
	}

	@Test
	public void aMissingFileErrorsAndALoadWaitsForTheRunningSave() throws InterruptedException {
		host.deliver(action("LOAD_CACHE", "FILENAME", "absent"));
		// A name with no file is answered with a single ERROR.
		assertEquals(Arrays.asList("ERROR"), host.broadcastActions());

		host.service.switchCache("waiting", false);
		host.run();
		host.broadcasts.clear();
		host.send(action("SAVE_CACHE"), action("LOAD_CACHE"));
		// One job is started, not two: the load is held back while the save is pending.
		assertEquals(1, shadowOf(host.application).getAllStartedServices().size());
		host.run();
		// The load begins only after the save, so SAVED comes before LOADED.
		assertEquals(Arrays.asList("SAVED", "LOADED"), host.broadcastActions());
	}

	@Test
	public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.CACHE_SIZE, null);
		other.setDownloaded("http://host/other.mp3", true);
		// The file "other" is written straight through AudioCacheSaver.write, without the service.
		AudioCacheSaver.write(host.application, "other", other);
		host.service.switchCache("current", false);
		host.service.setDownloaded("http://host/current.mp3", true);
		host.run();

		host.application.startService(new Intent(host.application, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();
		assertTrue(host.service.isDownloaded("http://host/other.mp3"));
		assertTrue(host.service.isDownloaded("http://host/current.mp3"));
		assertFalse(host.application.getFileStreamPath("other").exists());
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
		host.service.switchCache("first", false);
		host.run();
		String uri = base + "/late.mp3";
		PendingIntent play = PendingIntent.getActivity(host.application, 0,
				new Intent("app.teldarel.aa90751235.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		String missing = base + "/missing.mp3";
		host.send(action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play), action("DOWNLOAD", "FROM_URI", missing));
		// Both downloads are still only queued when the cache switches to "second".
		host.service.switchCache("second", false);
		host.broadcasts.clear();
		host.run();

		assertEquals(1, count("DOWNLOADED"));
		// The late download's state is read back from the "first" file, not from the current map.
		assertTrue(AudioCacheLoader.read(host.application.getFileStreamPath("first")).isDownloaded(uri));
		// The autoplay intent still fires, though the download ended after the switch.
		assertEquals("app.teldarel.aa90751235.PLAY", shadowOf(host.application).getNextStartedActivity().getAction());
		// The one that failed after the switch is let go too, so the service leaves the foreground.
		assertFalse(host.service.isPending(missing));
		assertNull(shadowOf(host.service).getLastForegroundNotification());
	}
}
