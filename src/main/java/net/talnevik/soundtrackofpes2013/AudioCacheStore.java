/*
 * Declares the audio cache API that AudioCacheMap implements. Setters record a track's path,
 * progress, status and cached flag, and queries read them back. The path helpers turn a track URI
 * into a file name under the cache directory. The listener hears status changes.
 */
package net.talnevik.soundtrackofpes2013;

/**
 * The audio cache: one CacheItem per track, keyed by the track's URI.
 */
public interface AudioCacheStore {
	/**
	 * Hears each change of an item's status.
	 */
	interface CacheListener {
		void onStatusChanged(String fileName, CacheItem.Status status);
	}
	
	String getCacheDirectory();
	CacheItem getCacheItem(String aFileName);
	void setProgress(String aFileName, int progress);
	void setProgressAndStatus(String aFileName, int progress, CacheItem.Status status);
	void setFilePath(String aFileName, String path);
	void setStatus(String aFileName, CacheItem.Status status);
	void setCached(String aFileName, boolean cached);
	void setListener(CacheListener listener);
	boolean contains(String fileName);
	boolean hasFile(String fileName);
	CacheItem.Status getStatus(String fileName);
	String getPath(String fileName);
	String getFileName(String fileName);
	String getTempPath(String fileName);
}
