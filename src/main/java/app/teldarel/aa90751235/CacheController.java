/*
 * Lets a client bound in the same process read per-URI cache state, paths and file names, and ask
 * for downloads and deletes.
 */
package app.teldarel.aa90751235;

/**
 * What a bound client asks of the audio cache. AudioCacheService implements it and hands itself
 * out through its ServiceBinder.
 */
public interface CacheController {

	/**
	 * Told every status that the cache map sets for a URI.
	 */
	interface StatusListener {
		/**
		 * Called on the thread that set the status, after the map's lock has been released.
		 */
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}

	String getCacheDirectory();

	boolean enqueueDownload(String fromUri);

	boolean deleteCache(String fromUri);

	CacheItem getCacheItem(String uri);

	boolean isDownloaded(String fromUri);

	boolean isCached(String fromUri);

	String getCachePath(String uri);

	String getCacheFileName(String uri);
}
