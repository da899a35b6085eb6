/*
 * Runs as an Android service that fronts an AudioCacheStore: each store method forwards to the
 * cache field, or returns a neutral default while that field is null. Downloads, saves and loads
 * are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services by intent. Three
 * inner receivers, registered in onCreate, take those services' broadcasts, update item status in
 * the store and re-send them under AudioCache broadcast actions. Saves and loads are tracked by
 * file name, and a load asked for during a save waits in pendingFileName until that save ends.
 * onDestroy unregisters the receivers, saves the store under the last loaded name and drops the
 * store, so the store methods then return their defaults.
 */
package net.talnevik.soundtrackofpes2013;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The service implements the store interface itself, so a client bound through onBind can read and
 * update items without holding the store. The cache field is swapped for a new map when a load
 * finishes, so a reference to the old store would go stale.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	@Override
	public final String getCacheDirectory()
	{
		// An empty string stands for no directory while no store exists, for example after
		// onDestroy has set cache to null.
		if(cache != null) return cache.getCacheDirectory();
		else return "";
	}
	
	@Override
	public final CacheItem getCacheItem(String aFileName)
	{
		// With no store, callers get CacheItem.empty() rather than null.
		if(cache != null) return cache.getCacheItem(aFileName);
		else return CacheItem.empty();
	}
	
	@Override
	public final void setProgress(String aFileName, int progress)
	{
		if(cache != null) cache.setProgress(aFileName, progress);
	}
	
	@Override
	public final void setProgressAndStatus(String aFileName, int progress, CacheItem.Status status)
	{
		if(cache != null) cache.setProgressAndStatus(aFileName, progress, status);
	}
	
	@Override
	public final void setFilePath(String aFileName, String path)
	{
		if(cache != null) cache.setFilePath(aFileName, path);
	}
	
	@Override
	public final void setStatus(String aFileName, CacheItem.Status status)
	{
		if(cache != null) cache.setStatus(aFileName, status);
	}
	
	@Override
	public final void setCached(String aFileName, boolean cached)
	{
		if(cache != null) cache.setCached(aFileName, cached);
	}
	
	/**
	 * The listener is kept on the service, not on the store. The store listeners installed in
	 * onCreate and after each load forward to it, so it survives a store being swapped out.
	 */
	@Override
	public final void setListener(AudioCacheStore.CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final boolean contains(String fileName)
	{
		return cache != null ? cache.contains(fileName) : false;
	}
	
	@Override
	public final boolean hasFile(String fileName)
	{
		return cache != null ? cache.hasFile(fileName) : false;
	}
	
	@Override
	public final CacheItem.Status getStatus(String fileName)
	{
		return cache != null ? cache.getStatus(fileName) : CacheItem.Status.NONE;
	}
	
	@Override
	public final String getPath(String fileName)
	{
		return cache != null ? cache.getPath(fileName) : "";
	}
	
	@Override
	public final String getFileName(String fileName)
	{
		return cache != null ? cache.getFileName(fileName) : "";
	}
	
	@Override
	public final String getTempPath(String fileName)
	{
		return cache != null ? cache.getTempPath(fileName) : "";
	}
	
	/**
	 * Returns false when there is no store, the name is null or empty, or the network is down.
	 * Returns true either when the file is already on disk (ALREADY_IN_CACHE is broadcast) or when
	 * FileDownloader has been started. So true does not mean the download worked; the outcome
	 * comes later through FileDownloaderReceiver.
	 */
	public final boolean download(String fileName, boolean overwrite, boolean autoplay)
	{
		if(cache == null || fileName == null || fileName.length() <= 0) return false;
		if(!overwrite && cache.hasFile(fileName))
		{
			String file = cache.getPath(fileName);
			// The store's hasFile is not taken on its own: the path must also exist on disk. If
			// the file was removed outside the store, control falls through and the file is
			// downloaded again.
			if(new File(file).exists())
			{
				cache.setStatus(fileName, CacheItem.Status.READY);
				Intent i = new Intent();
				i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fileName);
				i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", file);
				i.putExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
				return true;
			}
		}
		// The network check comes after the on-disk check, so a file already cached can still be
		// reported without a connection.
		if(!NetworkUtil.isAvailable()) return false;
		cache.setStatus(fileName, CacheItem.Status.QUEUED);
		// Makes sure the cache directory exists before the downloader writes into it. The boolean
		// result is ignored, so a failure shows up only in the downloader.
		new File(cache.getCacheDirectory()).mkdirs();
		final String cacheFile = cache.getTempPath(fileName);
		// The temp path is stored as the item's path first, and the TO_PATH extra below is read
		// back through getPath.
		cache.setFilePath(fileName, cacheFile);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra(FROM_URI, fileName);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", cache.getPath(fileName));
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", autoplay);
		// The overwrite argument decides whether an existing file above short-circuits the
		// download, and whether the downloader fetches over a file already on disk.
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra("net.talnevik.soundtrackofpes2013.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(i);
		return true;
	}

	/**
	 * Returns false only when there is no store, the name is empty, or the store has no file for
	 * it. When the file exists, deletion runs in DeleteFileTask and the result arrives later as a
	 * DELETED or ERROR broadcast, so true only means the request was accepted.
	 */
	public final boolean deleteItem(final String fileName)
	{
		if(cache == null || fileName == null || fileName.length() <= 0 || !cache.hasFile(fileName)) return false;
		// fileName is the store key sent as FROM_URI, while filePath is the file's path on disk.
		// The error text uses the path, and the FILE extra uses the key.
		final String filePath = cache.getPath(fileName);
		// An empty stored path counts as success but leaves the store untouched.
		if(filePath == null || filePath.length() <= 0) return true;
        File file = new File(filePath);
        if(file.exists())
        {
        	DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
				@Override
				public final void onResult(boolean result)
				{
					if(!result)
					{
						Intent i = new Intent();
						i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("net.talnevik.soundtrackofpes2013.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, filePath));
						i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILE", fileName);
						sendBroadcast(i);
					}
					else
					{
						// Clearing the cached flag before setting READY means the status change
						// reports an item that is no longer cached.
						cache.setCached(fileName, false);
						cache.setStatus(fileName, CacheItem.Status.READY);
						Intent i = new Intent();
						i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.DELETED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fileName);
						i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", filePath);
						sendBroadcast(i);
					}
				}
			});
			task.execute(filePath);
        }
        else
        {
        	// The file is already gone from disk, so only the store is updated, with no task and
        	// no DELETED broadcast.
        	cache.setCached(fileName, false);
			cache.setStatus(fileName, CacheItem.Status.READY);
        }
        return true;
	}	
	
	/**
	 * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE, for failures that have no
	 * specific item or text.
	 */
	final void sendErrorBroadcast()
	{
		Intent i = new Intent();
		i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILE", "");
		sendBroadcast(i);
	}
	
	/**
	 * Called from the store listener, so each status change in the store becomes a STATUS_CHANGE
	 * broadcast carrying the enum constant's name.
	 */
	final void sendStatusChangeBroadcast(final String fileName, final CacheItem.Status status) {
		Intent i = new Intent();
		i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.STATUS", status.name());
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILE", fileName);
		sendBroadcast(i);
	}
	
	/**
	 * Cancellations of saves and loads carry the FILENAME extra, unlike download events, which use
	 * FROM_URI.
	 */
	final void sendCancelledBroadcast(final String fileName)
	{
		Intent i = new Intent();
		i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
	
	/**
	 * Turns downloader broadcasts, keyed by the FROM_URI extra, into store status changes and
	 * AudioCache broadcasts. Events for names the store does not contain are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURIFile = intent.getStringExtra(FROM_URI);
				if(fromURIFile != null && fromURIFile.length() > 0 && cache.contains(fromURIFile))
				{
					String toPathFile = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH");
					cache.setStatus(fromURIFile, CacheItem.Status.DOWNLOADING);
					Intent i = new Intent();
					i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fromURIFile);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", toPathFile);
					sendBroadcast(i);
				}
			}
			// This starts a new if chain rather than continuing with else-if. A DOWNLOADING action
			// matches none of the tests below, so each action is still handled once.
			if("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURIFile = intent.getStringExtra(FROM_URI);
				if(fromURIFile != null && fromURIFile.length() > 0 && cache.contains(fromURIFile))
				{
					String toPathFile = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH");
					// The cached flag is set before the DOWNLOADED status, so the item is marked
					// cached by the time the status change is reported.
					cache.setCached(fromURIFile, true);
					cache.setStatus(fromURIFile, CacheItem.Status.DOWNLOADED);
					// Autoplay is passed back from the original download request, so the receiver
					// of DOWNLOADED can decide whether to play.
					boolean autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", false);
					Intent i = new Intent();
					i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fromURIFile);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", toPathFile);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
				}
			}
			else if("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURIFile = intent.getStringExtra(FROM_URI);
				// A cancelled download only changes its status; any broadcast comes from the store
				// listener as STATUS_CHANGE.
				if(fromURIFile != null && fromURIFile.length() > 0 && cache.contains(fromURIFile)) cache.setStatus(fromURIFile, CacheItem.Status.CANCELLED);
			}
			else if("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURIFile = intent.getStringExtra(FROM_URI);
				if(fromURIFile != null && fromURIFile.length() > 0 && cache.contains(fromURIFile))
				{
					cache.setStatus(fromURIFile, CacheItem.Status.ERROR);
					String errorMsg = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast names the item in FILE. Without one, the
					// generic sendErrorBroadcast goes out with an empty FILE.
					if(errorMsg != null && errorMsg.length() > 0)
					{
						Intent i = new Intent();
						i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("net.talnevik.soundtrackofpes2013.extra.ERROR_MESSAGE", errorMsg);
						i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILE", fromURIFile);
						sendBroadcast(i);
					}
					else sendErrorBroadcast();
				}
			}
		}
		
	}
	
	/**
	 * Each receiver field is non-null only while that receiver is registered, which stops onCreate
	 * registering it twice and onDestroy unregistering it twice.
	 */
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheStore.CacheListener listener = null;
	
	/**
	 * saving blocks loadCache; both flags are cleared when the matching operation ends or the
	 * service is destroyed.
	 */
	private boolean loading, saving;
	private String loadingFileName, savingFileName;
	
	/**
	 * Name of the last successfully loaded file; onDestroy saves under this name, and nothing is
	 * saved if it is still empty.
	 */
	String loadedFileName = "";
	/**
	 * A load asked for while a save was running; it is started when that save reports SAVED,
	 * CANCELLED or ERROR.
	 */
	String pendingFileName = "";
	
	/**
	 * This starting map is replaced by the map parcelled in a loader LOADED broadcast.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again, instead of
		// onBind.
		return true;
	}
	
	/**
	 * Accepts saver results only for the name in savingFileName. Each outcome clears the saving
	 * state first and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					Intent i = new Intent();
					i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME", fileName);
					sendBroadcast(i);
					// saving must be cleared before loadCache runs; otherwise loadCache would just
					// park the name in pendingFileName again.
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) 
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} 
			else if("net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					sendCancelledBroadcast(fileName);
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) 
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					sendErrorBroadcast();
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) 
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}	
	}

	/**
	 * Accepts loader results only for the name in loadingFileName. On LOADED it takes the
	 * parcelled map as the new store.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(FILENAME);
				if(fileName != null && fileName.equals(loadingFileName))
				{
					loadedFileName = fileName;
					// The previous store is dropped here along with its listener, which is why a
					// forwarding listener is installed on the new map below.
					cache = (AudioCacheMap) intent.getParcelableExtra("net.talnevik.soundtrackofpes2013.extra.AUDIO_CACHE");
					// If the load just finished is the one that was pending, the pending request
					// is already satisfied.
					if(loadedFileName.equals(pendingFileName)) pendingFileName = "";
					cache.setListener(new AudioCacheStore.CacheListener() {
						@Override
						public final void onStatusChanged(String fileName, CacheItem.Status status) {
							sendStatusChangeBroadcast(fileName, status);
							if(listener != null) listener.onStatusChanged(fileName, status);
						}
					});
					Intent i = new Intent();
					i.setAction("net.talnevik.soundtrackofpes2013.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME", fileName);
					sendBroadcast(i);
					loading = false;
					loadingFileName = "";
				}
			} 
			else if("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(FILENAME);
				if(fileName != null && fileName.equals(loadingFileName))
				{
					sendCancelledBroadcast(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(FILENAME);
				if(fileName != null && fileName.equals(loadingFileName))
				{
					sendErrorBroadcast();
					loading = false;
					loadingFileName = "";
				}
			}
		}	
	}

	@Override
	public void onCreate() {
		// a missing cache or the shared empty instance is replaced by a fresh map
		if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		// The store listener turns each status change into a broadcast and passes it to any client
		// listener set through setListener.
		cache.setListener(new AudioCacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheItem.Status status) {
				sendStatusChangeBroadcast(fileName, status);
				if(listener != null) listener.onStatusChanged(fileName, status);
			}
		});
		// The null checks register each receiver once, even if onCreate runs with fields already
		// set.
		if(downloaderReceiver == null)
		{
			IntentFilter downloaderIntentFilter = new IntentFilter("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
		}
		
		if(saverReceiver == null)
		{
			IntentFilter saverIntentFilter = new IntentFilter("net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) 
			{
				registerAppReceiver(saverReceiver, saverIntentFilter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter loaderIntentFilter = new IntentFilter("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) 
			{
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * On Android 13 and later the receivers are registered as not exported, so broadcasts from
	 * other apps are not delivered to them. Older versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast reaches them after the store is set to
		// null below.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The save is started after the saver receiver is gone, so its result is not handled by
		// this instance.
		saveCache(loadedFileName);
		if(cache != null) cache.setListener(null);
		cache = null;
	}
	
	/**
	 * Skips a null or empty name, a missing store, or a name already being saved. The cast
	 * requires the store to be an AudioCacheMap, which holds because cache is only ever assigned
	 * AudioCacheMap instances. Starting a save under a different name replaces savingFileName, so
	 * only the newer save's result is then accepted.
	 */
	final void saveCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) return;
		final Intent i = new Intent(this, AudioCacheSaver.class);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		i.putExtra(FILENAME, fileName);
		saving = true;
		savingFileName = fileName;
		startService(i);
	}
	
	/**
	 * Skips a null or empty name, a missing store, or a name already loading. A different name
	 * while a load runs replaces loadingFileName, and the earlier load's result is then ignored.
	 */
	final void loadCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) return;
		// A load asked for while a save is in flight waits until that save ends.
		if(saving)
		{
			pendingFileName = fileName;
			return;
		}
		final Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra(FILENAME, fileName);
		loading = true;
		loadingFileName = fileName;
		startService(i);
		// Clears the pending name once its load has started.
		if(fileName.equals(pendingFileName)) pendingFileName = "";
	}

	/**
	 * The intent is read without a null check. START_NOT_STICKY means the system does not recreate
	 * the service after it is killed unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only brings the service up; the setup is done in onCreate.
		if(ACTION_START.equals(action))
		{
			
		}
		else if(ACTION_SAVE_CACHE.equals(action))
		{
			String fileName = intent.getStringExtra(FILENAME);
			 // Save and load fall back to the same default file name, so an unnamed save can be
			 // read by an unnamed load.
			 if(fileName == null || fileName.length() == 0) fileName = "net.talnevik.soundtrackofpes2013_cache.dat";
			 saveCache(fileName);
		}
		else if(ACTION_LOAD_CACHE.equals(action))
		{
			String fileName = intent.getStringExtra(FILENAME);
			 if(fileName == null || fileName.length() == 0) fileName = "net.talnevik.soundtrackofpes2013_cache.dat";
			loadCache(fileName);
		}
		else if(ACTION_SET_ITEM.equals(action))
		{
			
		}
		else if(ACTION_DOWNLOAD.equals(action))
		{
			String fromUriFile = intent.getStringExtra(FROM_URI);
			// Both flags default to false when the extras are absent.
			boolean overwrite = intent.getBooleanExtra("net.talnevik.soundtrackofpes2013.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", false);
			download(fromUriFile, overwrite, autoplay);
		}
		else if(ACTION_DELETE.equals(action))
		{
			String fromUriFile = intent.getStringExtra(FROM_URI);
			deleteItem(fromUriFile);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Extra key for the cache file name, used in intents to the saver and loader and in the
	 * broadcasts they send back.
	 */
	private static final String FILENAME = "net.talnevik.soundtrackofpes2013.extra.FILENAME";
	
	private static final String ACTION_START = "net.talnevik.soundtrackofpes2013.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "net.talnevik.soundtrackofpes2013.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "net.talnevik.soundtrackofpes2013.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "net.talnevik.soundtrackofpes2013.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "net.talnevik.soundtrackofpes2013.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "net.talnevik.soundtrackofpes2013.AudioCache.action.DELETE";
	
	
	private static final String FROM_URI = "net.talnevik.soundtrackofpes2013.extra.FROM_URI";
}
