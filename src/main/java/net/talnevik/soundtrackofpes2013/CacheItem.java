/*
 * A plain holder that AudioCacheMap changes in place through its package-private fields. A new
 * item has an empty path, progress 0, status NONE and is not cached.
 */
package net.talnevik.soundtrackofpes2013;

/**
 * One track of the audio cache: its path on disk, download progress, status and whether the
 * file is cached.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }
	
	String path = "";
	int progress;
	Status status = Status.NONE;
	boolean cached;
	
	/**
	 * The item for a name the store doesn't hold.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
