/*
 * Checks, without the service, eviction together with the evicted entry's file and the listener
 * report, merge precedence with the binary round trip, and the shape of cache file names.
 */
package app.teldarel.aa90751235;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the cache map that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void thePastCapacityEvictsTheLeastRecentlyUsedWithItsFile() throws IOException {
		// The host is made only for its setup: tmpdir points at the cache directory, where
		// getFilePath looks, and AsyncTask runs inline.
		new AudioCacheHost();
		List <String> reports = new ArrayList <String> ();
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, succeeded) -> reports.add(uri + " " + path + " " + succeeded));
		map.setDownloaded("http://host/kept.mp3", true);
		map.setDownloaded("http://host/evicted.mp3", true);
		File evicted = new File(map.getFilePath("http://host/evicted.mp3"));
		evicted.getParentFile().mkdirs();
		assertTrue(evicted.createNewFile());

		// getItem touches kept, so evicted becomes the eldest; the third entry makes size 3, past
		// capacity 2, and evicted leaves.
		map.getItem("http://host/kept.mp3");
		map.setDownloaded("http://host/new.mp3", true);
		// The delete has already run, but its report waits on the main looper, so the list is
		// checked only after idling.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(map.isCached("http://host/kept.mp3"));
		assertFalse(map.isCached("http://host/evicted.mp3"));
		assertFalse(evicted.exists());
		assertEquals(Arrays.asList("http://host/evicted.mp3 " + evicted.getAbsolutePath() + " true"), reports);
	}

	@Test
	public void aMergeTakesTheNewerEntryAndAWrittenMapReadsBackTheSame() throws IOException {
		AudioCacheMap older = new AudioCacheMap(8, null);
		AudioCacheMap newer = new AudioCacheMap(8, null);
		older.setDownloaded("http://host/older.mp3", true);
		older.setProgressStatus("http://host/both.mp3", 10, CacheItem.CacheStatus.QUEUED);
		newer.setProgressStatus("http://host/both.mp3", 100, CacheItem.CacheStatus.DOWNLOADED);
		// both.mp3 is in both maps; after the merge it must hold newer's DOWNLOADED and 100, not
		// older's QUEUED and 10.
		older.mergeFrom(newer);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		older.writeTo(out);
		AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 8);
		assertTrue(read.isDownloaded("http://host/older.mp3"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, read.getItem("http://host/both.mp3").getStatus());
		assertEquals(100, read.getItem("http://host/both.mp3").getProgress());
	}

	@Test
	public void cacheFileNamesDifferByUriAndKeepTheExtension() {
		// The query is cut off before the extension is taken, so first still ends in .mp3;
		// EMPTY_MAP serves here because naming reads no entries.
		String first = AudioCacheMap.EMPTY_MAP.getCacheFileName("http://host/first.mp3?session=1");
		String second = AudioCacheMap.EMPTY_MAP.getCacheFileName("http://host/second.mp3");
		assertNotEquals(first, second);
		assertTrue(first.endsWith(".mp3") && second.endsWith(".mp3"));
	}
}
