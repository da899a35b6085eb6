/*
 * Runs playlist work off the main thread and reports each outcome twice. One report is a
 * PlaylistStatus kept in the status field and committed to SharedPreferences, the other is a
 * broadcast. LOAD reads a file into the static current playlist, EXPAND rebuilds the current
 * playlist from four string-array resources and may save it, and SAVE writes the current playlist
 * to a file. LOAD and EXPAND set the current playlist while EXPAND and SAVE read it, so results
 * depend on the order in which intents arrive. CANCEL acts at once on the main thread: it flags
 * cancelled and cancels the PlaylistFile or PlaylistBuilder that the worker polls.
 */
package net.talnevik.soundtrackofpes2013;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * 
 * Service to load, save or expand the current playlist object. Service completes in own thread
 * of execution (IntentService) and sends broadcasts to caller.
 * 
 */
public class PlaylistManager extends IntentService {

	/**
	 * Written only by the worker thread through setStatus and read on the main thread in
	 * onDestroy, hence volatile. Other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the LOAD or SAVE in progress, so that onStartCommand and onDestroy
	 * on the main thread can flag it CANCELLED while the worker reads it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Holds the builder of the EXPAND in progress for the same reason: cancel() from the main
	 * thread stops its addTracks loop.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by CANCEL in onStartCommand, and read by the worker in LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance of the service. A successful LOAD or EXPAND replaces it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Replaces the shared playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string must be a PlaylistStatus
	 * constant name, because valueOf throws for any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This must name the same preferences file and STATUS key as setStatus, or readStatus
		// returns UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;		
	}
	
	
	/*
	 * Convenience method to check if the playlist manager service is
	 * in the process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The persisted value is read, so components holding no reference to the service can call
		// this.
		return (PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/*
	 * Convenience method to check if the playlist manager service is
	 * in the process of loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/*
	 * Convenience method to check if the playlist manager service is
	 * in the process of saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * commit() writes the preference synchronously, so a receiver that calls readStatus after the
	 * following broadcast sees this value.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first because broadcastError reads the field, so it reports this value.
		status = value;
		SharedPreferences sharedPreferences = this.getSharedPreferences("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
			if (sharedPreferencesEdit != null) {
				sharedPreferencesEdit.putString("STATUS", value.name());
				sharedPreferencesEdit.commit();
			}
		}
	}

	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Reaching the return is the only way to skip that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a CANCEL or onDestroy can reach it. The states set below
			// are what onDestroy inspects.
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			try {
				if (playlistFile != null) {
					// Mark the saving phase as started
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
					DataOutputStream dos = null;
					try {
						// MODE_PRIVATE replaces any existing file of this name instead of
						// appending.
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistFile.write(dos); // Save track data
						// Saving phase complete - this is set *before* the file is finally closed below
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
					} catch (IOException ex) {
						// Flag the saving phase as failed
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
						// Rethrown so the outer catch turns it into ERROR_SAVING and an error
						// broadcast.
						throw ex;
					} finally {
						// If flush or close throws, status still becomes ERROR_SAVING, even though
						// the file state was already set to FINISHED.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					
					// Reached only when write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case broadcastError leaves out the FILENAME extra.
		broadcastError(filename, null);
	}
	
	
	/**
	 * Returns null when the file is missing (NOT_FOUND), unreadable or FAILED (ERROR_LOADING) or
	 * stale (STALE). If the file reports cancelled, no status is set here and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		
		// A fresh PlaylistFile is made for each load and published in the field before load runs,
		// so a CANCEL can flag this one.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try { 
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				// The timestamp comes from the file and was written by PlaylistFile.write at save
				// time.
				playlistFile.load(this, filename);

				// When a cancel arrives during load, both branches are skipped and status stays
				// LOADING. onHandleIntent then replaces it with CANCELLED_LOADING.
				if (!playlistFile.isCancelled() &&
					(playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)) {

					// Example: now = 90,000,000 and timestamp = 10,000,000 gives age 80,000,000,
					// which is within the default 86,400,000, so the playlist is FRESH. A
					// timestamp later than now gives a negative age, which is STALE unless
					// maxAgeMS <= 0.
					long age = now - playlistFile.timestamp;
					// A non-positive maximum age means any age is accepted
					if ((maxAgeMS <= 0L) || ((age >= 0) && (age <= maxAgeMS))) {

						result = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE); // Playlist loaded but stale
					}							
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// Caught ahead of its superclass IOException. A file that openFileInput cannot
				// find lands here.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return result;
	}


	/**
	 * The extra carries the current status name so receivers can tell which failure occurred.
	 * Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	public PlaylistManager() {
		super("PlaylistManager");
	}
	

	// Cancel in-progress load, expand or save
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, possibly while onHandleIntent is busy with an earlier intent on
		// the worker thread. The flags set here are volatile so that the worker sees them.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any file or builder work
				// still marked unfinished.
				stopSelf();
			}
		}
		// CANCEL is still queued by the superclass, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// An unfinished file operation is not flagged while a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) ||
				 (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
			// Flag an unfinished playlist file operation as cancelled
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Only a PENDING or RUNNING builder is cancelled. One that reached FINISHED has already
		// returned its playlist.
		if ((playlistBuilder != null) &&
		    ((playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING) ||
			 (playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING))) {
			// Cancel an unfinished expansion
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the single worker thread, one intent at a time in arrival order. A SAVE sent
		// after a LOAD therefore sees the playlist that the LOAD made current.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the argument checks, so isLoadingOrExpanding reports true for the
				// whole action.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours.
				final long maxAgeMS = intent.getLongExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null filename gives an error broadcast with no FILENAME extra, while an empty
				// one still carries it.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns null for every outcome except a fresh playlist. The branches below tell
				// these outcomes apart through the cancel flags and the status.
				final Playlist playlist = loadPlaylist(filename, maxAgeMS);

				// Checked after loading because a cancel can arrive while loading runs. In that
				// case a loaded playlist is discarded and does not become current.
				if (cancelled ||
					((playlistFile != null) && playlistFile.isCancelled()) ||
					((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers can call getCurrentPlaylist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status tells receivers why no playlist was loaded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				
			} else if ("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.EXPAND".equals(action)) {
				boolean saveAfterExpanding = false;
				// Set at once so that isExpanding, isLoadingOrExpanding and isSavingOrExpanding
				// all report true during the expansion.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandPlaylist = getCurrentPlaylist();
				// Expanding needs a current playlist from an earlier LOAD, EXPAND or
				// setCurrentPlaylist. Without one the action ends in ERROR_EXPANDING, with neither
				// filename nor id.
				if (expandPlaylist != null) {
					// Captured before building, so the error broadcasts below can name the
					// playlist even when no new one is made.
					String expandPlaylistId = expandPlaylist.id;
					// Each id must name a string-array resource. All four arrays are passed
					// together to addTracks.
					int filesResId = intent.getIntExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						// SAVE_AFTER_EXPANDING is honoured only when the filename is not empty.
						saveAfterExpanding = intent.getBooleanExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A CANCEL that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) { 
							// The builder starts from the current playlist's id and name only. The
							// expanded playlist therefore holds just the tracks of the four
							// arrays, not those of the current playlist. It is stored in the field
							// so that CANCEL or onDestroy can stop addTracks.
							playlistBuilder = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copied so the expanded playlist keeps the attribute ids of the
								// playlist it came from.
								playlistBuilder.playlistIdAttribute = expandPlaylist.playlistIdAttribute;
								playlistBuilder.locationIdAttribute = expandPlaylist.locationIdAttribute;
								playlistBuilder.startIdAttribute = expandPlaylist.startIdAttribute;
								playlistBuilder.detailIdAttribute = expandPlaylist.detailIdAttribute;
								// build returns null when cancel() ran during addTracks, and the
								// check below then reports CANCELLED_EXPANDING.
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
			                                      .build();	
							}
						}
					}
					// A builder cancelled during addTracks or build takes precedence over any
					// playlist it returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As in LOAD, the playlist is made current before the broadcast. This same
						// object is the one the optional save writes.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
						// Saving happens after the EXPANDED broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// A save failure is reported by its own ERROR_SAVING broadcast, after
							// PLAYLIST_EXPANDED has already gone out.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) { // a cancelled expansion has already been reported
						// Reached when no playlist was built and nothing was cancelled, for
						// example when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again once its arguments pass its checks.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist, as before any LOAD, ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.talnevik.soundtrackofpes2013.PlaylistManager.extra.FILENAME"));
			} else if ("net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
}
