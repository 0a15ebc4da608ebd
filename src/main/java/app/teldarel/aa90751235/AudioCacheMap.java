/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap, whose removeEldestEntry drops
 * the least recently used entry past capacity and deletes its audio file through a FileDeleter.
 * Setters create entries on demand through entry(), and readers get CacheItem copies. Status
 * changes reach statusListener only after the lock is released. Each URI maps to a file in the
 * cache directory by a name derived from the URI, and writeTo and read give the map a binary form
 * that keeps its order.
 */
package app.teldarel.aa90751235;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, by URI, least recently used first. It holds at most capacity
 * entries: past that the eldest leaves, and its file with it. The service changes it on the main
 * thread while a saver writes it on another, so every access takes the map's lock.
 */
public class AudioCacheMap {

	/**
	 * Told when the map deletes an entry's file itself.
	 */
	public interface DeleteListener {
		void onFileDeleted(String fromUri, String path, boolean succeeded);
	}

	// Holds nothing: with no capacity, every entry leaves as it comes.
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	volatile CacheController.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap <String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// The true third argument orders by access: get and put move an entry to the end, so the
		// head is the least recently used, while containsKey leaves the order alone.
		this.items = new LinkedHashMap <String, CacheItem> (16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry <String, CacheItem> eldest) {
				// With capacity 2 and entries A and B, a put of C makes size 3, so A leaves and
				// its file is deleted; with capacity 0 every new entry leaves at once.
				if(size() <= AudioCacheMap.this.capacity) return false;
				deleteFile(eldest.getKey());
				return true;
			}
		};
	}

	// Deletes the file of a URI that leaves the map, if it has one, and reports the outcome.
	private void deleteFile(final String uri) {
		final String path = getFilePath(uri);
		// A URI that has no file leaves the map with no delete and no report.
		if( ! new File(path).exists()) return;
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public void onDelete(boolean succeeded) {
				// The listener is read only when the delete has finished, on the main thread where
				// FileDeleter reports, so a listener set after the eviction still hears of it.
				DeleteListener listener = deleteListener;
				if(listener != null) listener.onFileDeleted(uri, path, succeeded);
			}
		}).execute(new String[]{path});
	}

	// The entry of a URI, created by the first call that sets something for it.
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if(item == null) {
			item = new CacheItem(uri);
			// This put can evict the eldest entry, so setting anything on a new URI may remove
			// another URI and its file.
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean isCached(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded;
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public void setStatus(String uri, CacheItem.CacheStatus status) {
		synchronized(this) {
			entry(uri).status = status;
		}
		// The listener runs on the caller's thread after the lock is released, so other threads
		// are not held while it runs and it may call back into the map.
		statusChanged(uri, status);
	}

	public void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
		synchronized(this) {
			CacheItem item = entry(uri);
			item.progress = progress;
			item.status = status;
		}
		statusChanged(uri, status);
	}

	private void statusChanged(String uri, CacheItem.CacheStatus status) {
		CacheController.StatusListener listener = statusListener;
		if(listener != null) listener.onStatusChanged(uri, status);
	}

	// A copy of the URI's entry, or CacheItem.empty() when the map does not hold it.
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	// The folder of the audio files: Android sets java.io.tmpdir to the app's cache directory.
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	// A name unique to the URI and safe on disk, keeping the extension of the URI's path.
	public String getCacheFileName(String uri) {
		String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		String path = uri.split("[?#]", 2)[0];
		String extension = path.substring(path.lastIndexOf('/') + 1);
		int dot = extension.lastIndexOf('.');
		extension = dot < 0 ? "" : extension.substring(dot + 1);
		if(extension.matches("[A-Za-z0-9]{1,8}")) {
			name += "." + extension;
		}
		return name;
	}

	public String getFilePath(String uri) {
		return new File(getDirectory(), getCacheFileName(uri)).getAbsolutePath();
	}

	public String createTempPath(String uri) {
		return FileDownloader.partPath(getFilePath(uri));
	}

	public synchronized void setTempPath(String uri, String tempPath) {
		entry(uri).tempPath = tempPath;
	}

	// Folds the other map's entries into this one. For a URI both hold, the other's entry wins.
	public void mergeFrom(AudioCacheMap other) {
		// The other map's entries are copied under its own lock before this one is taken, so the
		// two locks are never held together; each re-put entry moves to the most recently used
		// end.
		List <CacheItem> merged = other.copyItems();
		synchronized(this) {
			for(CacheItem item : merged) {
				items.put(item.uri, item);
			}
		}
	}

	private synchronized List <CacheItem> copyItems() {
		List <CacheItem> copies = new ArrayList <CacheItem> (items.size());
		for(CacheItem item : items.values()) {
			copies.add(item.copy());
		}
		return copies;
	}

	// Writes every entry, least recently used first, so that read() gives back the same order.
	public void writeTo(OutputStream stream) throws IOException {
		List <CacheItem> copies = copyItems();
		DataOutputStream out = new DataOutputStream(stream);
		// Layout: an int count, then for each entry the UTF uri, the UTF status name, an int
		// progress, a boolean downloaded and the UTF tempPath; read() takes them in the same
		// order.
		out.writeInt(copies.size());
		for(CacheItem item : copies) {
			out.writeUTF(item.uri);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.tempPath);
		}
		out.flush();
	}

	// Reads a map that writeTo wrote.
	public static AudioCacheMap read(InputStream stream, int capacity) throws IOException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		DataInputStream in = new DataInputStream(stream);
		try {
			// A zero or negative count gives an empty map, and a stream that ends early throws
			// EOFException; entries past capacity evict the eldest as they go in, deleting its
			// file with no listener told.
			for(int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem(in.readUTF());
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.downloaded = in.readBoolean();
				item.tempPath = in.readUTF();
				map.items.put(item.uri, item);
			}
		}
		catch(IllegalArgumentException e) {
			// valueOf throws for a name the enum lacks; turning that into an IOException leaves
			// callers one kind of failure to catch.
			throw new IOException("Unknown cache status", e);
		}
		return map;
	}
}
