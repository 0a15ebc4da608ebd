package app.teldarel.aa90751235;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current audio cache map, starts downloads, cache loads and saves, and
 * relays their results as in-process broadcasts. It stays in the foreground while activeDownloads
 * is above zero.
 */
public class AudioCacheService extends Service 
	implements CacheController {

	static final int CACHE_SIZE = 1024;
	
	/**
	 * Empty until a cache is switched in. Downloads started before then are stamped with the empty
	 * name.
	 */
	String currentFile = "";
	
	/**
	 * A load waiting for a running save. The saver receiver starts it once that save ends,
	 * whatever the outcome.
	 */
	private String pendingLoadFile = "";
	
	/**
	 * Kept null when empty. Every removal below sets it back to null once the last key leaves, and
	 * isPending treats null as "nothing pending".
	 */
	private java.util.Set<String> pendingDownloads;

	/**
	 * Incremented once per showForegroundNotification call and decremented once per finished,
	 * cancelled or failed counted download, or at once when the request starts no download. It
	 * is clamped at zero, and reaching zero saves a changed cache and leaves the foreground state.
	 */
	private int activeDownloads;
	
	/**
	 * The cache counts as changed only while lastChangeTime is strictly later than lastSaveTime. A
	 * change and a save in the same millisecond therefore read as unchanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private CacheController.StatusListener externalStatusListener;

	private FileDownloaderReceiver downloaderReceiver;

	// Cache map registry.
    private static Map <String, AudioCacheMap> cacheRegistry;
	

	/**
	 * The capacity passed to every AudioCacheMap this service creates.
	 */
	static int getCacheSize() {
		return CACHE_SIZE;
	}

	
	// Registers a cache map under a file name, or removes it if the map is null.
    public static void registerCacheMap(String corpusFileName, AudioCacheMap cacheMap) {
    	// Check the file name.
    	if(corpusFileName == null) return;
    	// ConcurrentHashMap rejects null keys and values, so null names return here and a null map
    	// becomes a removal.
    	if(corpusFileName.length() <= 0) return;
    	
    	// Create registry on demand.
    	if(cacheRegistry == null) {
    		cacheRegistry = new ConcurrentHashMap <String, AudioCacheMap> ();
    	}

    	if(cacheRegistry == null) return;
    	
    	// Register or remove cache registry (if cache map is null).
		if(cacheMap != null) {
			cacheRegistry.put(corpusFileName, cacheMap);
		}
		else {
			cacheRegistry.remove(corpusFileName);
		}
    }


    // Retrieves a cache map from a registry, if available.
    public static AudioCacheMap getCacheMap(String corpusFileName) {
    	// Check the file name.
    	if(corpusFileName == null) return null;
    	if(corpusFileName.length() <= 0) return null;
    	
    	// If no registry has been initialized, return null.
    	if(cacheRegistry == null) return null;
    	
    	// Returns null for an unregistered name as well as for a missing registry.
    	return cacheRegistry.get(corpusFileName);
    }
    
    
	// Marks a cache file as not found in the preferences.
	private static void markNotFound(Context context, String corpusFileName) {
    	// Check the file name.
    	if(corpusFileName == null) return;
    	if(corpusFileName.length() <= 0) return;
    	
		// Stored in the private preferences file "AudioCacheService" under "notfound_" plus the
		// name, so the name "x" gives the key "notfound_x".
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 
				Context.MODE_PRIVATE);
		if(prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;

		String notFoundKey = "notfound_" + corpusFileName;
		editor.putBoolean(notFoundKey, true);
		// apply() writes asynchronously and reports no failure.
		editor.apply();
	}
	
    
	// Save local cache to file.
	private String savingFile;
	
	/**
	 * Only the file name travels in the intent, so the map is registered under that name first,
	 * where getCacheMap can find it.
	 */
	private void startSaver(String corpusFileName, AudioCacheMap cacheMap) {
    	// Check arguments.
    	if(corpusFileName == null) return;
    	if(corpusFileName.length() <= 0) return;
    	
    	// Check cache map.
    	if(cacheMap == null) return;
    	
    	// Avoid duplicate start.
    	if(corpusFileName.equals(savingFile)) return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
    	
		// Register cache map to corpus file.
		AudioCacheService.registerCacheMap(corpusFileName, cacheMap);
		
		intent.putExtra("app.teldarel.aa90751235.extra.FILENAME", corpusFileName);
		intent.putExtra("app.teldarel.aa90751235.extra.TIMESTAMP", System.currentTimeMillis());
		
		// Set before the saver starts. Until a SAVED, CANCELLED or ERROR result for this name
		// arrives, further saves of the same name are dropped.
		savingFile = corpusFileName;
		
		// Start intent
		ContextCompat.startForegroundService(this, intent);
	}

	
	final void saveCache(String corpusFileName) {
		startSaver(corpusFileName, localCacheMap);
	}
	

	private void saveIfChanged() {
		if( ! hasChanged()) {
			return;
		}
		
		startSaver(currentFile, localCacheMap);
	}

	
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	
	// Broadcast message types: loaded from / saved to a file.
	final void broadcastLoaded(String corpusFileName) {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.FILENAME", corpusFileName);
        localBroadcaster.sendBroadcast(intent);		
	}

	
	final void broadcastDownloaded(String fromUri, String toPath) {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.FROM_URI", fromUri);
        intent.putExtra("app.teldarel.aa90751235.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);		
	}
	
	
	final void broadcastCancelled(String corpusFileName) {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.FILENAME", corpusFileName);
        localBroadcaster.sendBroadcast(intent);		
	}

	
	final void broadcastError() {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);		
	}

	
	final void broadcastErrorMessage(String corpusFile, String errorMessage) {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("app.teldarel.aa90751235.extra.FILE", corpusFile);
        localBroadcaster.sendBroadcast(intent);		
	}

	
	final void broadcastDeleted(String fromUri, String toPath) {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.FROM_URI", fromUri);
        intent.putExtra("app.teldarel.aa90751235.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);		
	}

	
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
    	Intent intent = new Intent();
        intent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("app.teldarel.aa90751235.extra.FROM_URI", fromUri);
        intent.putExtra("app.teldarel.aa90751235.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);		
	}

	
	// Receive progress broadcasts from file downloader.
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Whether the download belongs to the current cache file.
			String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.AUDIO_CACHE_FILENAME");
			// A result without AUDIO_CACHE_FILENAME is never current. download() stamps the file
			// that was current when the request was made, so results arriving after a cache switch
			// are told apart here.
			boolean fileIsCurrent = (corpusFileName != null && corpusFileName.equals(currentFile));			
			
			if("app.teldarel.aa90751235.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
				// Update only current file entries or entries that are downloaded.
				if(fromUri != null && fromUri.length() > 0
						&& (fileIsCurrent || localCacheMap.isDownloaded(fromUri))) {
					// Retrieve remaining extras.
					String toPath = intent.getStringExtra("app.teldarel.aa90751235.extra.TO_PATH");
					
					localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
		            // Register as pending.
		            addPendingDownload(fromUri);

			    	Intent downloadingIntent = new Intent();
			    	downloadingIntent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.DOWNLOADING");
			    	downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	downloadingIntent.putExtra("app.teldarel.aa90751235.extra.FROM_URI", fromUri);
			    	downloadingIntent.putExtra("app.teldarel.aa90751235.extra.TO_PATH", toPath);
			    	localBroadcaster.sendBroadcast(downloadingIntent);
				}
			}

			if("app.teldarel.aa90751235.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					// Update only current file entries or entries that are downloaded.
					if(fileIsCurrent || localCacheMap.isDownloaded(fromUri)) {
						// Retrieve remaining extras.
						String toPath = intent.getStringExtra("app.teldarel.aa90751235.extra.TO_PATH");
						boolean shouldDecrement = false;
						
						localCacheMap.setDownloaded(fromUri, true);
						localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						
						// Auto-play.
					    boolean fileShouldPlay = intent.getBooleanExtra("app.teldarel.aa90751235.extra.AUTOPLAY", false);
				        if(fileShouldPlay) {
				        	PendingIntent autoPlayIntent = intent.getParcelableExtra("app.teldarel.aa90751235.extra.AUTOPLAY_INTENT");
							if(autoPlayIntent != null)
							{
				    	        // Try to send intent to activity.
				    	    	try {
				    	    		autoPlayIntent.send();
				    	    	}
				    	    	catch(PendingIntent.CanceledException e) {
				    	    		
				    	    	}							
							}
				        }	
						
						// Decided before the key is removed from pendingDownloads below, because
						// isPending no longer sees the key once it is gone.
						if(fileIsCurrent || isPending(fromUri)) {
							shouldDecrement = true;
						}
						
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						// Broadcast result.
						broadcastDownloaded(fromUri, toPath);

						if(shouldDecrement) {
							// Remove a single download entry: just setting to zero
							// will lead to trouble when one of the counted
							// downloads fails.
							--activeDownloads;
							// Clamping keeps stray or repeated results from driving the count
							// below zero. Only the last outstanding download triggers the save and
							// stops the foreground notification.
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();

								// Stop foreground notification.
								stopForeground(true);
							}
						}
					}

					// Downloads of other cache files update their cache through the updater.
					if(! fileIsCurrent) {
						// Results stamped with another cache file go to AudioCacheUpdater, which
						// updates that file's cache. A missing file name, key or path drops the
						// result, and the return ends onReceive.
						String toPath = intent.getStringExtra("app.teldarel.aa90751235.extra.TO_PATH");
						if(corpusFileName == null || corpusFileName.isEmpty() ||				
								fromUri == null || fromUri.isEmpty() ||
								toPath == null || toPath.isEmpty()) {
							return;
						}

						// All source extras are copied first so AUTOPLAY and AUTOPLAY_INTENT
						// travel on. FILENAME, KEY and PATH are set afterwards, so they override
						// copied values.
						Intent intentDownloaded = new Intent(
								"app.teldarel.aa90751235.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
						        getApplicationContext(),
						        AudioCacheUpdater.class);

				        // Add source intent extras to target intent.
				        if(intent != null) {
					        Bundle sourceExtras = intent.getExtras();
				        	intentDownloaded.putExtras(sourceExtras);
				        }

				        // Add corpus file name (overwrites previous value if provided in source intent.)
				        intentDownloaded.putExtra("app.teldarel.aa90751235.extra.AUDIO_CACHE_FILENAME", corpusFileName);

				        // Add cache item paths.
			        	intentDownloaded.putExtra("app.teldarel.aa90751235.extra.KEY", fromUri);
			        	intentDownloaded.putExtra("app.teldarel.aa90751235.extra.PATH", toPath);
			        	
			        	// On Android 8.0 and later a service started this way must call
			        	// startForeground soon after it starts, or the system stops it.
			        	ContextCompat.startForegroundService(AudioCacheService.this, intentDownloaded);
					}
				}
			}	
			
			else if("app.teldarel.aa90751235.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
				// Update only current file entries or entries that are downloaded.
				if(fromUri != null && fromUri.length() > 0
						&& (fileIsCurrent || localCacheMap.isDownloaded(fromUri))) {
					// Retrieve remaining extras.
			    	long bytesDownloaded = intent.getLongExtra("app.teldarel.aa90751235.extra.PROGRESS_BYTES", 0);
			    	long bytesExpected = intent.getLongExtra("app.teldarel.aa90751235.extra.TOTAL_BYTES", 0);

			    	String progressText = "";
			    	String toPath = intent.getStringExtra("app.teldarel.aa90751235.extra.TO_PATH");
			        if(toPath != null) {
			        	// Extract the file name from the full path.
			        	progressText = getFileName(toPath);
			        }

			    	// Post progress notification.
					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(progressText);
					// The byte counts become the bar's max and current value. For example, 500000
					// of 2000000 bytes shows a quarter-filled, determinate bar.
					builder.setProgress((int)bytesExpected, (int)bytesDownloaded, false);	
					notificationManager.notify(R.id.audio_download_notification, builder.build());                				
				}
			}
			
			else if("app.teldarel.aa90751235.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
				// Update only current file entries, entries that are downloaded, or those this
				// service still counts as pending.
				if(fromUri != null && fromUri.length() > 0
						&& (fileIsCurrent || localCacheMap.isDownloaded(fromUri) || isPending(fromUri))) {
					// Update local cache map.
					localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					boolean shouldDecrement = false;
					if(fileIsCurrent || isPending(fromUri)) {
						shouldDecrement = true;
					}
					
					if(shouldDecrement) {
			        	if(pendingDownloads != null) {
			        		pendingDownloads.remove(fromUri);
			        		if(pendingDownloads.isEmpty()) {
			        			pendingDownloads = null;
			        		}
			        	}
			        	
						// Remove a single download entry: just setting to zero
						// will lead to trouble when one of the counted
						// downloads fails to complete.
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							// Stop foreground notification.
							stopForeground(true);
						}																				
					}
				}
			}
			
			else if("app.teldarel.aa90751235.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
				// Update only current file entries, entries that are downloaded, or those this
				// service still counts as pending.
				if(fromUri != null && fromUri.length() > 0
						&& (fileIsCurrent || localCacheMap.isDownloaded(fromUri) || isPending(fromUri))) {
					// Update local cache map.
					localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					// Broadcast error message, if available.
					String errorMessage = intent.getStringExtra("app.teldarel.aa90751235.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
				    	Intent errorIntent = new Intent();
				    	errorIntent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.ERROR");
				    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	errorIntent.putExtra("app.teldarel.aa90751235.extra.ERROR_MESSAGE", errorMessage);
				    	localBroadcaster.sendBroadcast(errorIntent);
					}
					else {
						// Broadcast generic error.
						AudioCacheService.this.broadcastError();
					}
					
					boolean shouldDecrement = false;
					if(fileIsCurrent || isPending(fromUri)) {
						shouldDecrement = true;
					}
					
					if(shouldDecrement) {
			        	if(pendingDownloads != null) {
			        		pendingDownloads.remove(fromUri);
			        		if(pendingDownloads.isEmpty()) {
			        			pendingDownloads = null;
			        		}
			        	}
			        	
						// Remove a single download entry: just setting to zero
						// will cause trouble when one of the counted
						// downloads fails.
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							// Stop foreground notification.
							stopForeground(true);
						}																				
					}
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////
	//////////// Save local cache to file

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("app.teldarel.aa90751235.AudioCacheSaver.broadcast.SAVED".equals(action)) { // Broadcast intent is "saved".
				// Only the save this service started, tracked in savingFile, is handled. This
				// branch is the only place lastSaveTime moves, so after a cancelled or failed save
				// hasChanged() stays true and the next saveIfChanged tries again.
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");

				// Ignore save actions triggered by other services.
				if(corpusFileName == null || ! corpusFileName.equals(savingFile)) {
					return;
				}
				
				// The save covers the changes made before it started, so that time is kept.
				lastSaveTime = intent.getLongExtra("app.teldarel.aa90751235.extra.TIMESTAMP", 0);
				
				// Broadcast saved message.
		    	Intent savedIntent = new Intent();
		    	savedIntent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.SAVED");
		    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	savedIntent.putExtra("app.teldarel.aa90751235.extra.FILENAME", corpusFileName);
		    	localBroadcaster.sendBroadcast(savedIntent);
		        
		        // Reset pending file.
		        savingFile = "";
		        
				// Load pending cache file.
				if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
					// Start load, blank out entry. 
					startLoader(pendingLoadFile);
					// startLoader clears pendingLoadFile itself only when it gets far enough to
					// start. This line also clears it when startLoader returned early as a
					// duplicate.
					pendingLoadFile = "";
				}
			}
		
			else if("app.teldarel.aa90751235.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { // Broadcast intent is "cancelled".
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
				
				// Ignore save actions triggered by other services.
				if(corpusFileName == null || ! corpusFileName.equals(savingFile)) {
					return;
				}				
				
				// Broadcast cancelled message.
		        broadcastCancelled(corpusFileName);
		        
		        // Reset pending file.
		        savingFile = "";
		        
				// Load pending cache file.
				if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
					// Start load, blank out entry. 
					startLoader(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
			
			else if("app.teldarel.aa90751235.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
				
				// Ignore save actions triggered by other services.
				if(corpusFileName == null || ! corpusFileName.equals(savingFile)) {
					return;
				}				
				
				// Broadcast error message.
		        broadcastError();
		        
		        // Reset pending file.
		        savingFile = "";
		        
				// Load pending cache file.
				if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
					// Start load, blank out entry. 
					startLoader(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
		}
    }


    private AudioCacheSaverReceiver saverReceiver;
    
    
	///////////////////////////////////////////////////////////////
	//////////// Load cache from file

    final void startLoader(String corpusFileName) {
    	// Check arguments.
    	if(corpusFileName == null) return;
    	// Starts AudioCacheLoader unless the same file is already loading. loadingFile is cleared
    	// by the regular LOADED path and by the CANCELLED, FILE_NOT_FOUND and ERROR paths for that
    	// file.
    	if(corpusFileName.length() <= 0) return;
    	
    	// Avoid duplicate load.
    	if(corpusFileName.equals(loadingFile)) return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
    	
		intent.putExtra("app.teldarel.aa90751235.extra.FILENAME", corpusFileName);
		
		// Marked before the start, so repeated LOAD_CACHE requests for this file are ignored until
		// an outcome arrives.
		loadingFile = corpusFileName;
		
		startService(intent);
		
		// Reset pending flag.
		if(corpusFileName.equals(pendingLoadFile)) {
			pendingLoadFile = "";
		}
	}


    // Switch between two cache maps.
    final void switchCache(String corpusFileName, boolean mergeExisting) {
    	// Load corpus cache.
    	AudioCacheMap nextCacheMap = getCacheMap(corpusFileName);
    	
    	// Cache map hasn't been initialized yet.
    	if(nextCacheMap == null) {
        	// Create local cache map.
        	localCacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
    		// Register a status listener.
    		localCacheMap.statusListener = cacheStatusListener;
      		// Register the cache map locally and globally.
    		AudioCacheService.registerCacheMap(corpusFileName, localCacheMap);
    		
    		// Launch cache load.
    		startLoader(corpusFileName);
    	}
    	else { // Cache map is already in memory.
    		// Switch to the new cache map.
			nextCacheMap.deleteListener = deleteListener;
			// Register a status listener.
    		nextCacheMap.statusListener = cacheStatusListener;
			// Merge the existing local (download) cache into 
			// the soon-to-be-replaced cache.
			if(mergeExisting && localCacheMap != null && nextCacheMap != localCacheMap) {
				// Entries of the map being replaced, such as downloads recorded before the load
				// finished, are folded into the registered map. A map is never merged into itself.
				nextCacheMap.mergeFrom(localCacheMap);
			}
			// Start serving from the new map.
			localCacheMap = nextCacheMap;
		}
    	// currentFile changes in both branches. In the first branch the new empty map serves at
    	// once, and the later LOADED broadcast for this name calls switchCache again with whatever
    	// map is then registered.
    	currentFile = corpusFileName;    		
    }

    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		// Intercept broadcast messages from audio cache loader.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("app.teldarel.aa90751235.AudioCacheLoader.broadcast.LOADED".equals(action)) { // Broadcast intent is "loaded".
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
				if(corpusFileName == null || corpusFileName.length() <= 0) {
					return;
				}
				// Merge the loaded cache into the local one and delete its file.
	            boolean mergeAndDelete = intent.getBooleanExtra("app.teldarel.aa90751235.extra.MERGE_AND_DELETE", false); 
	            // MERGE_AND_DELETE marks a load of another cache file whose contents are folded
	            // into the current cache. The loaded map absorbs the current entries and becomes
	            // the local map under currentFile.
	            if(mergeAndDelete) {
					// A merge-and-delete result for the current file itself is ignored, so its own
					// file is never deleted here.
					if(corpusFileName.equals(currentFile)) return;
					
	    			// Load cache map.
	    			AudioCacheMap cacheMap = 
	    					AudioCacheService.getCacheMap(corpusFileName);

	    			if(cacheMap != null) {
	    				// Set listeners to local cache. 
	    	    		cacheMap.deleteListener = deleteListener;
	    	    		cacheMap.statusListener = cacheStatusListener;

	    	    		// Merge into local cache.
	    	    		if(cacheMap != localCacheMap && localCacheMap != null) {
	    	    			cacheMap.mergeFrom(localCacheMap);
	    	    		}
	    	    		
	    	    		// The local cache needs to be updated.
	    	    		localCacheMap = cacheMap;

	    	    		// Update global cache with a reference to the 
	    	    		// newly updated local cache.
						AudioCacheService.registerCacheMap(currentFile, localCacheMap);
	    	    		
						// The cache file must be updated: delete cache.
						File cacheFile = getFileStreamPath(corpusFileName);
						String cacheFilePath = cacheFile.getAbsolutePath();
						if(cacheFile.exists()) {
					    	FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
					    		// Post-delete callback.
					    		@Override
					    		public void onDelete(boolean succeeded) {
					    		}
					    	});
					    	// The delete runs in the background and its outcome is ignored. The
					    	// not-found mark and the registry removal below happen regardless.
					    	fileDeleter.execute(new String[]{cacheFilePath});
						}

			    		// Remember that the cache file is gone.
						AudioCacheService.markNotFound(AudioCacheService.this, corpusFileName);

						// Update global static cache.
						if(corpusFileName != null && corpusFileName.length() > 0 &&
								cacheRegistry != null) {
							// Remove cache map from global registry.
							cacheRegistry.remove(corpusFileName);
						}

						// Marking a change makes the next saveIfChanged write the merged map out
						// under the current file.
						lastChangeTime = System.currentTimeMillis();
			    		AudioCacheService.this.broadcastLoaded(corpusFileName);
					}
	            }
				// Regular load: overwrite local cache only
	            // if file name matches current file name.
				else if(corpusFileName.equals(currentFile)) {
	        		// Switch to new cache.
	        		switchCache(corpusFileName, true);
	        		// Reset pending flag.
	        		if(corpusFileName.equals(pendingLoadFile)) {
	        			pendingLoadFile = "";
	        		}
	        		
	        		// The local cache has been updated.
					lastChangeTime = System.currentTimeMillis();
	        		
					// Broadcast load result.
		    		AudioCacheService.this.broadcastLoaded(corpusFileName);
		    		
		    		// Load finished.
		    		loadingFile = "";
				}
			}
		
			else if("app.teldarel.aa90751235.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) { // Broadcast intent is "file not found".
				// Ignore non-current entries.
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
				
	            boolean mergeAndDelete = intent.getBooleanExtra("app.teldarel.aa90751235.extra.MERGE_AND_DELETE", false); 
	            // A missing file during a merge only records its absence; loadingFile is left
	            // alone. markNotFound returns early for a null or empty name.
	            if(mergeAndDelete) { 			
					// Update global static cache with 
	    			// "cache file not found" information.
					AudioCacheService.markNotFound(AudioCacheService.this, corpusFileName);
	            } else if(corpusFileName != null && corpusFileName.equals(loadingFile)) {
					// Broadcast load error.
	        		AudioCacheService.this.broadcastError();
	        		// Reset loading file.
	        		loadingFile = "";
				}
			}
		
			else if("app.teldarel.aa90751235.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // Broadcast intent is "cancelled".
				// Ignore non-current entries.
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
				if(corpusFileName != null && corpusFileName.equals(loadingFile)) {
					// Broadcast cancelled message.
					AudioCacheService.this.broadcastCancelled(corpusFileName);
					// Reset loading file.
	        		loadingFile = "";
				}
			}
					
			else if("app.teldarel.aa90751235.AudioCacheLoader.broadcast.ERROR".equals(action)) { // Broadcast intent is "error".
	            boolean mergeAndDelete = intent.getBooleanExtra("app.teldarel.aa90751235.extra.MERGE_AND_DELETE", false); 
				// Ignore non-current load updates.
				String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
	            // Failed merge loads are ignored. Only a failure of the file in loadingFile is
	            // reported and clears it.
	            if(mergeAndDelete) { 			
				}
	            else if(corpusFileName != null && corpusFileName.equals(loadingFile)) {
					// Broadcast error message.
	        		AudioCacheService.this.broadcastError();
	        		// Reset loading file.
	        		loadingFile = "";
				}
			}
		}
    }

    
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFile;
    
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// SAVED means the updater stored a downloaded entry into another cache file. For
			// entries forwarded there, autoplay runs here from the copied extras.
			if("app.teldarel.aa90751235.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	    		String key = intent.getStringExtra("app.teldarel.aa90751235.extra.KEY");
	    		
	    		if(key != null && key.length() > 0) {
	    	        String toPath = intent.getStringExtra("app.teldarel.aa90751235.extra.PATH");
	    	        
					// Auto-play.
				    boolean fileShouldPlay = intent.getBooleanExtra("app.teldarel.aa90751235.extra.AUTOPLAY", false);

			        if(fileShouldPlay) {
			        	PendingIntent autoPlayIntent = intent.getParcelableExtra("app.teldarel.aa90751235.extra.AUTOPLAY_INTENT");
						if(autoPlayIntent != null)
						{
			    	        // Try to send intent to activity.
			    	    	try {
			    	    		autoPlayIntent.send();
			    	    	}
			    	    	catch(PendingIntent.CanceledException e) {
			    	    		
			    	    	}							
						}
			        }	
			        
	    	        // A key this service counted as pending releases one count. Other keys are
	    	        // only re-broadcast.
	    	        if(isPending(key)) {
	    	        	if(pendingDownloads != null) {
	    	        		pendingDownloads.remove(key);
		    	        	if(pendingDownloads.isEmpty()) {
		    	        		pendingDownloads = null;
		    	        	}
	    	        	}
	    	        	
			    		// Broadcast result.
			        	broadcastDownloaded(key, toPath);
			        	
			    		--activeDownloads;
			    		if(activeDownloads <= 0) {
			    			activeDownloads = 0;
							saveIfChanged();

							// Stop foreground notification.
							stopForeground(true);
			    		}												
	    	        }
	    	        else {
			    		// Broadcast result.
			        	broadcastDownloaded(key, toPath);
	    	        }
	    		}
			}
			
			else if("app.teldarel.aa90751235.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	    		String key = intent.getStringExtra("app.teldarel.aa90751235.extra.KEY");
	    		
	    		if(key != null && key.length() > 0) {
	    			if(isPending(key)) {
	    	        	if(pendingDownloads != null) {
	    	        		pendingDownloads.remove(key);
		    	        	if(pendingDownloads.isEmpty()) {
		    	        		pendingDownloads = null;
		    	        	}
	    	        	}
	    	        	
			    		--activeDownloads;
			    		if(activeDownloads <= 0) {
			    			activeDownloads = 0;
							saveIfChanged();

							// Stop foreground notification.
							stopForeground(true);
			    		}
	    			}
		        }
			}
			
			else if("app.teldarel.aa90751235.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("app.teldarel.aa90751235.extra.KEY");
	    		if(key != null && key.length() > 0) {
	    			if(isPending(key)) {
	    	        	if(pendingDownloads != null) {
	    	        		pendingDownloads.remove(key);
		    	        	if(pendingDownloads.isEmpty()) {
		    	        		pendingDownloads = null;
		    	        	}
	    	        	}
	    	        	
			    		--activeDownloads;
			    		if(activeDownloads <= 0) {
			    			activeDownloads = 0;
							saveIfChanged();

							// Stop foreground notification.
							stopForeground(true);
			    		}
	    			}
				}
			}
		}
    }
    
    private AudioCacheUpdaterReceiver updaterReceiver;

	
    // Converts from the absolute path to the file name alone.
	private static String getFileName(String filePath) {
		// Returns the part after the last separator. "/a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives
		// "x.ogg", a path without separators is returned whole, and null gives "".
		if(filePath == null) return "";
		
        // Strip to file name alone.
        String fileName = filePath;
    	int separatorIndex = fileName.lastIndexOf('/');
    	// The backslash is searched only when no '/' exists, so "C:\a/b.mp3" gives "b.mp3".
    	if (separatorIndex < 0) {
    		separatorIndex = fileName.lastIndexOf('\\');
    	}
        if(separatorIndex >= 0) {
        	// Keep only the file name, not the path.
        	fileName = fileName.substring(separatorIndex + 1);
        }
        
        return fileName;
	}
	
	
	final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	
    private void addPendingDownload(String fromUri) {
    	if(pendingDownloads == null) {
    		pendingDownloads = new ArraySet <String> ();
    	}
    	
    	pendingDownloads.add(fromUri);
    }

    
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more download, and startForeground with the shared id replaces any
        // earlier notification from this service.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);				
    }
    

    private NotificationCompat.Builder getNotificationBuilder() {
	    // Built once and reused. Progress updates overwrite its text and bar instead of creating
	    // new builders.
	    if(notificationBuilder == null) {
	    	notificationBuilder = new NotificationCompat.Builder(
	    			getApplicationContext(), CHANNEL_ID)
	    			.setContentTitle(getString(R.string.status_downloading))
	    			.setCategory(NotificationCompat.CATEGORY_SERVICE)
	    			.setSmallIcon(android.R.drawable.stat_sys_download)
	    			.setTicker("")
	    			.setOnlyAlertOnce(true)
	    			.setOngoing(true)
	    			.setShowWhen(false);
	    }
	    
	    return notificationBuilder;
	}
	

	// Notification channel ID.
	static final String CHANNEL_ID = "audio_cache";

	@Override
	public void onCreate() { 
		super.onCreate();
		
		// Initialize a broadcaster.
		localBroadcaster = LocalBroadcastManager.getInstance(this); 
		
        notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
        
        // Notification channels exist only from Android 8.0. Below that, NotificationCompat
        // ignores CHANNEL_ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	        NotificationChannel channel = new NotificationChannel(
	        		CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
	
	        // Low importance with no lights, vibration or badge, and hidden on the lock screen.
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	
	        notificationManager.createNotificationChannel(channel);
        }
        
        // The field initializer normally provides a map already. EMPTY_MAP is replaced because the
        // status listener is attached to whatever map is set here.
        if(localCacheMap == null || localCacheMap == AudioCacheMap.EMPTY_MAP) {
        	// Create local cache map.
        	localCacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }

        // Register a status listener.
        localCacheMap.statusListener = cacheStatusListener;

        // Audio file downloader receiver.
    	if(downloaderReceiver == null) {
    	    // Register file downloader actions and listen up for updates.
    		IntentFilter intentFilter = new IntentFilter("app.teldarel.aa90751235.FileDownloader.broadcast.DOWNLOADED");
    		intentFilter.addAction("app.teldarel.aa90751235.FileDownloader.broadcast.DOWNLOADING");
    		intentFilter.addAction("app.teldarel.aa90751235.FileDownloader.broadcast.PROGRESS");
    		intentFilter.addAction("app.teldarel.aa90751235.FileDownloader.broadcast.CANCELLED");
    		intentFilter.addAction("app.teldarel.aa90751235.FileDownloader.broadcast.ERROR");
    		// The broadcasts these receivers expect carry CATEGORY_DEFAULT. A filter matches only
    		// if it lists every category of the intent, so the filter must keep it.
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		// Register broadcast receiver.
        	downloaderReceiver = new FileDownloaderReceiver();
        	if(downloaderReceiver != null)
        	{
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);			
        	}
    	}
        
        
        // Audio file saver receiver.
    	if(saverReceiver == null) {
    	    // Register audio cache saver actions and listen up for updates.
    		IntentFilter intentFilter = new IntentFilter("app.teldarel.aa90751235.AudioCacheSaver.broadcast.SAVED");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheSaver.broadcast.CANCELLED");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheSaver.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		// Register broadcast receiver.
        	saverReceiver = new AudioCacheSaverReceiver();
        	if(saverReceiver != null)
        	{
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // A fresh saver receiver starts with no save in progress.
                savingFile = "";
        	}
    	}


        // Audio file loader receiver.
    	if(loaderReceiver == null) {
    	    // Register audio cache loader actions and listen up for updates.
    		IntentFilter intentFilter = new IntentFilter("app.teldarel.aa90751235.AudioCacheLoader.broadcast.LOADED");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheLoader.broadcast.CANCELLED");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheLoader.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		// Register broadcast receiver.
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	if(loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                // A fresh loader receiver starts with no load in progress.
                loadingFile = "";           		
        	}
    	}

        // Cache updater receiver.
    	if(updaterReceiver == null) {
    	    // Register cache updater actions and listen up for updates.
    		IntentFilter intentFilter = new IntentFilter("app.teldarel.aa90751235.AudioCacheUpdater.broadcast.SAVED");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheUpdater.broadcast.CANCELLED");
    		intentFilter.addAction("app.teldarel.aa90751235.AudioCacheUpdater.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		// Register broadcast receiver.
        	updaterReceiver = new AudioCacheUpdaterReceiver();
        	if(updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        	}
    	}
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public void onDestroy() {
		// Unregister receiver.
        if(downloaderReceiver != null)
        {
        	// Receivers are unregistered first, so results arriving during teardown no longer
        	// touch this instance.
        	localBroadcaster.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        // Unregister saver receiver.
        if(saverReceiver != null)
        {
        	localBroadcaster.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFile = "";
        }

        // Unregister loader receiver.
        if(loaderReceiver != null)
        {
        	localBroadcaster.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFile = "";
        }
        
        // Unregister cache updater receiver.
        if(updaterReceiver != null)
        {
        	localBroadcaster.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }
        
        // Save local audio cache (only if modified).
		saveIfChanged();

		// Reset class members.
		if(localCacheMap != null) {
			// Reset listeners.
			localCacheMap.statusListener = null;
			// The map can stay reachable through the static registry after the service is gone.
			// Detaching both listeners stops it from calling back into this instance.
			localCacheMap.deleteListener = null;
		}
		localCacheMap = null;
		
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) { 
		return new ServiceBinder <AudioCacheService> (this);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, for later clients.
		return true;
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startid) { 
		String action = intent.getAction();

		if(action.equals("app.teldarel.aa90751235.AudioCache.action.START")) { // Start audio cache service.
		}

		// Save the local cache.
		else if(action.equals("app.teldarel.aa90751235.AudioCache.action.SAVE_CACHE")) { // Save audio cache.
        	String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
        	// An empty or missing FILENAME falls back to the current cache file.
        	if(corpusFileName == null || corpusFileName.length() <= 0) {
        		corpusFileName = currentFile;
        	}				

        	boolean onlyIfChanged = intent.getBooleanExtra("app.teldarel.aa90751235.extra.ONLY_IF_CHANGED", false);
        	
        	// ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save.
        	// Without it the save always runs.
        	if(onlyIfChanged && ! hasChanged()) {
        	}
        	else {
                // Save the audio cache.
        		saveCache(corpusFileName);
        	}
		}
		
		else if(action.equals("app.teldarel.aa90751235.AudioCache.action.LOAD_CACHE")) { // Load audio cache.
			// Retrieve corpus file name.
	    	String corpusFileName = intent.getStringExtra("app.teldarel.aa90751235.extra.FILENAME");
        	if(corpusFileName == null || corpusFileName.length() <= 0) {
        		corpusFileName = currentFile;
        	}				

			// Load audio cache.
			if(savingFile != null && savingFile.length() > 0) {
				// A load that arrives while a save runs waits for that save to end.
				pendingLoadFile = corpusFileName;
			}
			else {
				startLoader(corpusFileName);
			}
		}

		// Cache lookup.
		else if(action.equals("app.teldarel.aa90751235.AudioCache.action.SET_ITEM")) {
		}
		
		else if(action.equals("app.teldarel.aa90751235.AudioCache.action.DOWNLOAD")) {
        	String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");
	    	// Start download.
	        boolean overwrite = intent.getBooleanExtra("app.teldarel.aa90751235.extra.OVERWRITE", false);
    		download(fromUri, overwrite, 
    				intent.getBooleanExtra("app.teldarel.aa90751235.extra.AUTOPLAY", false), 
    				intent.getParcelableExtra("app.teldarel.aa90751235.extra.AUTOPLAY_INTENT"));
		}		
		
		else if(action.equals("app.teldarel.aa90751235.AudioCache.action.DELETE")) {
        	String fromUri = intent.getStringExtra("app.teldarel.aa90751235.extra.FROM_URI");				
        	deleteCache(fromUri);
		}
		
		// Not restarted after being killed unless new start requests are pending.
		return Service.START_NOT_STICKY;
	}


	/**
	 * Returns true when the download is already pending, is served from cache or was queued.
	 * Returns false when there is no local map, the URI is empty, or no network is available.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// The file is already being downloaded.
		if(isPending(fromUri)) {
			// Returns without counting again or touching the notification, so one URI is counted
			// once while pending.
			return true;
		}

        // Show or promote to foreground service with notification.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
        
    	// Check cache map/cache directory.
        if(localCacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Check if the file already exists.
        	if( ! overwrite) {
        		// Only non-overwrite requests reuse the cache. A cached entry whose file no longer
        		// exists falls through to a fresh download.
        		if(localCacheMap.isCached(fromUri)) {
            		String cachedPath = localCacheMap.getFilePath(fromUri);
            		if(new File(cachedPath).exists()) {
            			localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
            			broadcastAlreadyInCache(fromUri, cachedPath);
            			uncountDownload();
            			return true;
            		}
            	}
        	}
            
        	if(NetworkChecker.isAvailable()) {
            	localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        		
            	// Prepare cache folder.
        		File cacheFolder = new File(localCacheMap.getDirectory());
        		// mkdirs() also returns false when the folder already exists, so the result alone
        		// cannot signal a failure.
        		if( ! cacheFolder.mkdirs()) {
        			// Failed trying to create the cache directory.
        		}

        		// Create temporary path.
        		String tempPath = localCacheMap.createTempPath(fromUri);            		
        		localCacheMap.setTempPath(fromUri, tempPath);
            	
    	        // Launch the service.
            	Intent intentDownloader = new Intent(AudioCacheService.this, FileDownloader.class);
    	        
    	        intentDownloader.putExtra("app.teldarel.aa90751235.extra.FROM_URI", fromUri);
    	        intentDownloader.putExtra("app.teldarel.aa90751235.extra.TO_PATH", localCacheMap.getFilePath(fromUri));
    	        intentDownloader.putExtra("app.teldarel.aa90751235.extra.ACCEPT_HEADER", "audio/*");
    	        intentDownloader.putExtra("app.teldarel.aa90751235.extra.AUTOPLAY", autoPlay); // Activates autoplay.
    	        // Stamps the file that is current now. The receivers compare it with currentFile
    	        // when the result comes back.
    	        intentDownloader.putExtra("app.teldarel.aa90751235.extra.AUDIO_CACHE_FILENAME", currentFile); // Activates cache update.
    	        intentDownloader.putExtra("app.teldarel.aa90751235.extra.TIMESTAMP", System.currentTimeMillis());
    	        if(autoPlayIntent != null) {
    	        	intentDownloader.putExtra("app.teldarel.aa90751235.extra.AUTOPLAY_INTENT", autoPlayIntent);
    	        }
        		intentDownloader.putExtra("app.teldarel.aa90751235.extra.OVERWRITE", false);
                // Set unacceptable MIME types.
                ArrayList <String> unacceptableMimeTypes = new ArrayList <String> ();
                unacceptableMimeTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable to the downloader.
                intentDownloader.putStringArrayListExtra("app.teldarel.aa90751235.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    	                
        		startService(intentDownloader);
                
            	// Register as pending.
                addPendingDownload(fromUri);
                // The URI becomes pending only after the downloader has been started.
                return true;
        	}
        }

        uncountDownload();
        return false;
	}


	// A request that starts no download gives back the count that showForegroundNotification took.
	private void uncountDownload() {
		if(--activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
    
	@Override
	public final String getCacheDirectory() {
		if(localCacheMap != null) return localCacheMap.getDirectory();
		return "";
	}
	
	
	@Override
	public final boolean enqueueDownload(String fromUri) {
		return download(fromUri,
				false, false, null);
	}

	/**
	 * Refuses, returning false, when the map is missing, the URI is empty, no network is available
	 * or the URI is not cached. An empty path returns true without changing anything.
	 */
	@Override
	public final boolean deleteCache(final String fromUri) {
		// Validate parameters.
		if(localCacheMap == null 
			|| fromUri == null || fromUri.length() <= 0
				|| ! NetworkChecker.isAvailable()
                        || ! localCacheMap.isCached(fromUri)) {
			
			// Nothing to delete.
			return false;
		}

		// Verify file path.
		final String cachePath = localCacheMap.getFilePath(fromUri);
		if(cachePath == null || cachePath.length() <= 0) {
			return true;
		}

        // An existing file is deleted in the background, and the entry is reset only after the
        // delete succeeds. A missing file resets the entry right away.
        if(new File(cachePath).exists()) {
			// Execute delete action in background.
	        FileDeleter fileDeleter = new FileDeleter(
        	new FileDeleter.DeleteCallback() {
	    		// Post-delete callback.
	    		@Override
	    		public void onDelete(boolean succeeded) {
	    			if(succeeded) { // File has been successfully deleted.
	    				// The file hasn't been downloaded.    		
	    	    		localCacheMap.setDownloaded(fromUri, false);
	    	    		
	    	    		// The file state is 'ready'.
	    	    		localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
	    	    		
	    	    		// Broadcast deletion to all interested parties.
	    	    		AudioCacheService.this.broadcastDeleted(fromUri, cachePath);
	    			}
	    			else {
	    				AudioCacheService.this.broadcastErrorMessage(fromUri, 
	    						getString(R.string.unable_to_delete_file, cachePath));
	    			}					    			
	    		}
	    	});
	        fileDeleter.execute(new String[]{cachePath});
        }
		else {
			// The file hasn't been downloaded.    		
    		localCacheMap.setDownloaded(fromUri, false);
    		
    		// The file state is 'ready'.
    		localCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
		}	
		
		return true;
	}
	

	@Override
	public final CacheItem getCacheItem(String uri) {
		if(localCacheMap != null) return localCacheMap.getItem(uri);
		return CacheItem.empty();
	}
	

	@Override
	public final boolean isDownloaded(String fromUri) {
		if(localCacheMap != null) return localCacheMap.isDownloaded(fromUri);
		return false;
	}
	

	@Override
	public final boolean isCached(String fromUri) {
		if(localCacheMap != null) return localCacheMap.isCached(fromUri);
		return false;
	}
	

	@Override
	public final String getCachePath(String uri) {
		if(localCacheMap != null) return localCacheMap.getFilePath(uri);
		return "";
	}
	

	@Override
	public final String getCacheFileName(String uri) {
		if(localCacheMap != null) return localCacheMap.getCacheFileName(uri);
		return "";
	}
	

	public final void setProgress(String fromUri, int progressPercent) {
		if(localCacheMap != null) localCacheMap.setProgress(fromUri, progressPercent);
	}
	

	public final void setProgressStatus(String fromUri, int progressPercent, CacheItem.CacheStatus status) {
		if(localCacheMap != null) localCacheMap.setProgressStatus(fromUri, progressPercent, status);
	}
	

	public final void setDownloaded(String fromUri, boolean downloaded) {
		if(localCacheMap != null) localCacheMap.setDownloaded(fromUri, downloaded);
	}


	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if(localCacheMap != null) localCacheMap.setStatus(fromUri, status);
	}
	
    
    // Interface to local broadcaster.
    LocalBroadcastManager localBroadcaster;

	/////////////////////////////////////////////////////////////////////////
	/////////// Cache status listener

    private CacheController.StatusListener cacheStatusListener = new CacheController.StatusListener () {
		// Every status change bumps lastChangeTime, including those made by downloads, loads and
		// deletes, so the next saveIfChanged writes the map.
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			// Keep track of local cache map changes.
	        lastChangeTime = System.currentTimeMillis();  
	        
	        // Broadcast message.
		    Intent statusIntent = new Intent();
		    statusIntent.setAction("app.teldarel.aa90751235.AudioCache.broadcast.STATUS_CHANGE");
		    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The status is sent as its enum constant name.
		    statusIntent.putExtra("app.teldarel.aa90751235.extra.STATUS", status.name());
	        statusIntent.putExtra("app.teldarel.aa90751235.extra.FILE", uri);
	        
	        localBroadcaster.sendBroadcast(statusIntent);
	        
	        // External listener.
	        if(externalStatusListener != null) externalStatusListener.onStatusChanged(uri, status);
		}
	};
		
	
	/////////////////////////////////////////////////////////////////////////
	/////////// Cache delete listener

    // Deletion callback.
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String fromUri, String path, boolean succeeded) {
			// Called by the cache map when it deletes a file itself, for example when an entry
			// leaves the cache.
			if(succeeded) {
                // Broadcast deletion.
                AudioCacheService.this.broadcastDeleted(fromUri, path);
			}
			else {
				// Broadcast error.
				AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}			    		
	};
	
	
	/////////////////////////////////////////////////////////////////////////
	/////////// Audio cache contents.
	
	// Cache map of the current cache file; declared after the delete listener it uses.
	AudioCacheMap localCacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);

}
