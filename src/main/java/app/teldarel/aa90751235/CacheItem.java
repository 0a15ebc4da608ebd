/*
 * Holds a URI's status, progress, downloaded flag and partial-file path. The fields are
 * package-private, so only this package changes them; callers elsewhere read them through the
 * getters.
 */
package app.teldarel.aa90751235;

/**
 * The state of one cached URI. AudioCacheMap changes it under its own lock and hands out copies.
 */
public class CacheItem {

	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	final String uri;
	CacheStatus status = CacheStatus.READY;
	int progress;
	boolean downloaded;
	// Where the partial download goes.
	String tempPath = "";

	/**
	 * A new entry starts READY, with progress 0, not downloaded and an empty temp path.
	 */
	CacheItem(String uri) {
		this.uri = uri;
	}

	// The item of a URI that the cache does not hold.
	public static CacheItem empty() {
		return new CacheItem("");
	}

	final CacheItem copy() {
		// Every field is copied, so a handed-out item no longer follows later changes to the map's
		// entry.
		CacheItem item = new CacheItem(uri);
		item.status = status;
		item.progress = progress;
		item.downloaded = downloaded;
		item.tempPath = tempPath;
		return item;
	}

	public final CacheStatus getStatus() {
		return status;
	}

	public final int getProgress() {
		return progress;
	}

	public final boolean isDownloaded() {
		return downloaded;
	}
}
