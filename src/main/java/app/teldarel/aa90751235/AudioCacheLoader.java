/*
 * Handles one load request on the job thread. It looks the name up among the app's private files
 * and parses the file with AudioCacheMap.read at the service's cache size. It then hands the map
 * to AudioCacheService.registerCacheMap. The static read is shared with AudioCacheUpdater, which
 * falls back to the file when no map is registered.
 */
package app.teldarel.aa90751235;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by FILENAME, registers the map it holds under that name and
 * reports LOADED; FILE_NOT_FOUND where there is no such file, ERROR where it cannot be read.
 * Each result carries the request's FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends CacheJobService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
		File cacheFile = getFileStreamPath(corpusFileName);
		// A missing file is answered before any read, so FILE_NOT_FOUND stays apart from a file
		// that exists but fails to parse.
		if( ! cacheFile.exists()) {
			send(result(intent, "app.teldarel.aa90751235.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
			return;
		}
		try {
			AudioCacheService.registerCacheMap(corpusFileName, read(cacheFile));
			send(result(intent, "app.teldarel.aa90751235.AudioCacheLoader.broadcast.LOADED"));
		}
		catch(IOException e) {
			send(result(intent, "app.teldarel.aa90751235.AudioCacheLoader.broadcast.ERROR"));
		}
	}

	static AudioCacheMap read(File cacheFile) throws IOException {
		// The stream is closed even when parsing throws; a truncated file or an unknown status
		// reaches the caller as an IOException.
		try(InputStream in = new FileInputStream(cacheFile)) {
			return AudioCacheMap.read(in, AudioCacheService.getCacheSize());
		}
	}
}
