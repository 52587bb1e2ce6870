/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * evicts past capacity and deletes the evicted file. Every getter and setter is synchronized on
 * the map. Setters go through entry(), which creates the record on first use, while getters fall
 * back to a throwaway empty item. writeTo and readFrom share one binary layout (directory, count,
 * then key, path, flag, size and status name per entry), so a change to one must be made to both.
 */
package com.pelbetra.hananattaki;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI -> CacheItem, holding at most capacity entries. The entry used least
 * recently is pushed out first; its file is deleted and the outcome goes to deleteListener.
 * Downloads go to a folder of the app's temporary directory.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String uri, String path, boolean success);
	}

	/**
	 * With capacity 0 any put evicts at once, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public AudioCacheStatus.StatusListener statusListener;
	/**
	 * Saved by writeTo and restored by readFrom, so a loaded map keeps the folder it was written
	 * with.
	 */
	private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true orders entries by access, so get and put move a key to the end.
		// Example with capacity 2: a and b are put, a is read, then c is put; the order is b, a,
		// c, size 3 exceeds 2, and b, the least recently used, is removed.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				File file = new File(eldest.getValue().path);
				// The listener hears of an eviction only when the file existed; the entry is
				// dropped either way.
				if (file.exists()) {
					boolean success = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Stores a new default item on first use, so a setter never writes to a record that is thrown
	 * away; this put can evict another entry.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty item is not stored, so changing it has no effect on the map; the get still
		// counts as a use for eviction order.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasEntry(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isLoaded(String uri) {
		return getItem(uri).flag;
	}

	public synchronized CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	// the path of an entry whose file is in the cache, else ""
	public synchronized String getEntryPath(String uri) {
		CacheItem item = getItem(uri);
		return item.flag ? item.path : "";
	}

	public synchronized String getDirectory() {
		return directory;
	}

	// the path in the cache folder that the download of uri goes to
	public synchronized String createPendingPath(String uri) {
		// Example: for .../album/song.mp3?x=1#t the name is song.mp3; the hex hash of the whole
		// URI in front keeps two URIs with the same last segment apart.
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
		return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	public synchronized void setFlag(String uri, boolean flag) {
		entry(uri).flag = flag;
	}

	public synchronized void setSize(String uri, int size) {
		entry(uri).size = size;
	}

	public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
		setSize(uri, size);
		setStatus(uri, status);
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = entry(uri);
		// The listener runs only on a real change, and while this map's lock is held.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	// adds the entries of other that this map does not have
	public void mergeFrom(AudioCacheMap other) {
		// Copies other under its own lock, then merges under this one, so the two locks are never
		// held together. The CacheItem objects are shared between both maps, not copied, and each
		// put can evict.
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : otherItems.entrySet()) {
				if (!items.containsKey(e.getKey())) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	public synchronized void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeUTF(directory);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			data.writeUTF(e.getKey());
			data.writeUTF(item.path);
			data.writeBoolean(item.flag);
			data.writeInt(item.size);
			data.writeUTF(item.status.name());
		}
		data.flush();
	}

	public static AudioCacheMap readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		map.directory = data.readUTF();
		// An unknown status name becomes an IOException; a file with more entries than the default
		// capacity evicts the first ones read, deleting their files.
		for (int i = data.readInt(); i > 0; i--) {
			CacheItem item = map.entry(data.readUTF());
			item.path = data.readUTF();
			item.flag = data.readBoolean();
			item.size = data.readInt();
			try {
				item.status = CacheItem.Status.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		}
		return map;
	}
}
