/*
 * Runs in the foreground on the job thread. A registered map is changed in place under its lock,
 * so the service sees the change. Otherwise a map is built only for this write and dropped after
 * it.
 */
package app.teldarel.aa90751235;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the service switched caches: marks KEY as downloaded in
 * the map of AUDIO_CACHE_FILENAME (in memory, else read from its file, else new) and writes that
 * map back to its file. Reports SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends CacheJobService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("app.teldarel.aa90751235.extra.KEY");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(corpusFileName);
			if(cacheMap == null) {
				File cacheFile = getFileStreamPath(corpusFileName);
				cacheMap = cacheFile.exists() ? AudioCacheLoader.read(cacheFile)
						: new AudioCacheMap(AudioCacheService.getCacheSize(), null);
			}
			// setDownloaded creates KEY's entry when it is absent, which can evict the least
			// recently used entry of a full map and delete that entry's file.
			cacheMap.setDownloaded(key, true);
			AudioCacheSaver.write(this, corpusFileName, cacheMap);
			send(result(intent, "app.teldarel.aa90751235.AudioCacheUpdater.broadcast.SAVED"));
		}
		catch(IOException e) {
			send(result(intent, "app.teldarel.aa90751235.AudioCacheUpdater.broadcast.ERROR"));
		}
	}
}
