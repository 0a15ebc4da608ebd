/*
 * Handles one save request on the job thread, as a foreground service. It looks up the map
 * registered under FILENAME, serialises it with AudioCacheMap.writeTo and answers SAVED or ERROR.
 * The static write is also used by AudioCacheUpdater, and by tests to create a cache file
 * directly.
 */
package app.teldarel.aa90751235;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * reports SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends CacheJobService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(corpusFileName);
		try {
			// A missing map goes through the same catch as a failed write, so both end in one
			// ERROR.
			if(cacheMap == null) {
				throw new IOException("No cache map registered under " + corpusFileName);
			}
			write(this, corpusFileName, cacheMap);
			send(result(intent, "app.teldarel.aa90751235.AudioCacheSaver.broadcast.SAVED"));
		}
		catch(IOException e) {
			send(result(intent, "app.teldarel.aa90751235.AudioCacheSaver.broadcast.ERROR"));
		}
	}

	// Writes the map to a side file first and then puts it in place, so a half-written file never
	// replaces a good one.
	static void write(Context context, String corpusFileName, AudioCacheMap cacheMap) throws IOException {
		File cacheFile = context.getFileStreamPath(corpusFileName);
		// The side file sits in the same directory as the target, so renameTo moves it within one
		// file system; if writeTo throws, the side file stays and the next write truncates it.
		File tempFile = new File(cacheFile.getPath() + ".tmp");
		try(OutputStream out = new FileOutputStream(tempFile)) {
			cacheMap.writeTo(out);
		}
		if( ! tempFile.renameTo(cacheFile)) {
			tempFile.delete();
			throw new IOException("Unable to replace " + cacheFile);
		}
	}
}
