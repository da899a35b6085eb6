/*
 * Implements AudioCacheStore with a HashMap from track URI to CacheItem, and doubles as the
 * Parcelable that AudioCacheSaver writes and AudioCacheLoader rebuilds. Every setter goes through
 * item(), which creates the entry on first use. The getters never add entries, and only setStatus
 * notifies the listener. writeToParcel and CREATOR share one layout: the directory and the item
 * count, then for each item its key, path, progress, status name and a cached flag of 1 or 0.
 */
package net.talnevik.soundtrackofpes2013;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache store, keyed by the track's URI. A setter on a name not yet held adds the
 * item. It is parcelled to the saver and comes back from the loader, without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final String cacheDirectory;
	private AudioCacheStore.CacheListener listener = null;
	
	public AudioCacheMap()
	{
		// The default directory sits under the external storage root. CREATOR instead restores
		// whatever directory was parcelled.
		this(new File(Environment.getExternalStorageDirectory(), "Android/data/net.talnevik.soundtrackofpes2013/cache").getPath());
	}
	
	private AudioCacheMap(String cacheDirectory)
	{
		this.cacheDirectory = cacheDirectory;
	}
	
	private CacheItem item(String fileName)
	{
		CacheItem item = items.get(fileName);
		if(item == null)
		{
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return cacheDirectory;
	}
	
	@Override
	public final CacheItem getCacheItem(String aFileName)
	{
		CacheItem item = items.get(aFileName);
		// An unknown name gets a fresh item with status NONE that is never stored, so writing to
		// it changes nothing in the map and contains stays false.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public final void setProgress(String aFileName, int progress)
	{
		item(aFileName).progress = progress;
	}
	
	@Override
	public final void setProgressAndStatus(String aFileName, int progress, CacheItem.Status status)
	{
		setProgress(aFileName, progress);
		setStatus(aFileName, status);
	}
	
	@Override
	public final void setFilePath(String aFileName, String path)
	{
		item(aFileName).path = path;
	}
	
	@Override
	public final void setStatus(String aFileName, CacheItem.Status status)
	{
		CacheItem item = item(aFileName);
		// An equal status returns early, so the listener hears only real changes. setStatus with
		// NONE on a new name adds the item without a callback.
		if(item.status == status) return;
		item.status = status;
		if(listener != null) listener.onStatusChanged(aFileName, status);
	}
	
	@Override
	public final void setCached(String aFileName, boolean cached)
	{
		item(aFileName).cached = cached;
	}
	
	@Override
	public final void setListener(AudioCacheStore.CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final boolean contains(String fileName)
	{
		return items.containsKey(fileName);
	}
	
	@Override
	public final boolean hasFile(String fileName)
	{
		CacheItem item = items.get(fileName);
		// Both conditions must hold: setCached(true) with the default empty path still gives
		// false.
		return item != null && item.cached && item.path != null && item.path.length() > 0;
	}
	
	@Override
	public final CacheItem.Status getStatus(String fileName)
	{
		return getCacheItem(fileName).status;
	}
	
	@Override
	public final String getPath(String fileName)
	{
		return getCacheItem(fileName).path;
	}
	
	@Override
	public final String getFileName(String fileName)
	{
		// Example: a URI whose path ends in /music/track.mp3 gives track.mp3, and a URI with no
		// path segment gives the empty string.
		String segment = Uri.parse(fileName).getLastPathSegment();
		return segment != null ? segment : "";
	}
	
	@Override
	public final String getTempPath(String fileName)
	{
		return new File(cacheDirectory, getFileName(fileName)).getPath();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(cacheDirectory);
		dest.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			dest.writeString(item.status.name());
			dest.writeInt(item.cached ? 1 : 0);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap(source.readString());
			// A count of zero or less yields an empty map. A repeated key overwrites the earlier
			// item through item().
			for(int count = source.readInt(); count > 0; count--)
			{
				CacheItem item = map.item(source.readString());
				item.path = source.readString();
				item.progress = source.readInt();
				// valueOf throws IllegalArgumentException for a name that is not a Status
				// constant, so renaming a constant makes files saved earlier fail in
				// AudioCacheLoader with ERROR.
				item.status = CacheItem.Status.valueOf(source.readString());
				item.cached = source.readInt() != 0;
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
