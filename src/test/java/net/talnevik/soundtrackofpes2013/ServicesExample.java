/*
 * Walks both services through a fixed script and prints what happens instead of asserting. send
 * prints the action, runs one command and AndroidHost, then prints and clears every broadcast with
 * its extras; ask prints each answer the cache store gives for one URI. The playlist part expands,
 * saves, loads, tries an empty name and cancels on a new manager; the cache part downloads,
 * repeats, overwrites, saves, deletes, reloads and finally destroys the service.
 */
package net.talnevik.soundtrackofpes2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: sends both services the intents of their jobs, as the app's other parts do, and
 * prints every broadcast and the store's answers. -Duri names a track to download, -Dplaylist
 * the playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesExample {
	private static final String MANAGER = "net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.";
	private static final String MANAGER_EXTRA = "net.talnevik.soundtrackofpes2013.PlaylistManager.extra.";
	private static final String CACHE = "net.talnevik.soundtrackofpes2013.AudioCache.action.";
	private static final String CACHE_EXTRA = "net.talnevik.soundtrackofpes2013.extra.";

	private static void send(Service service, Intent intent) throws Exception {
		System.out.println("> " + intent.getAction());
		service.onStartCommand(intent, 0, 1);
		printBroadcasts();
	}

	private static void printBroadcasts() throws Exception {
		AndroidHost.run();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println("  " + i.getAction());
			// getExtras is read unchecked, so every broadcast printed must carry extras.
			for (String key : i.getExtras().keySet()) {
				System.out.println("    " + key + " = " + i.getExtras().get(key));
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
	}

	private static void ask(AudioCacheStore store, String uri) {
		CacheItem item = store.getCacheItem(uri);
		System.out.println("  store: contains=" + store.contains(uri) + " hasFile=" + store.hasFile(uri) + " status=" + store.getStatus(uri)
				+ " path=" + store.getPath(uri) + " fileName=" + store.getFileName(uri) + " tempPath=" + store.getTempPath(uri)
				+ " cacheDirectory=" + store.getCacheDirectory() + " item=" + item.path + "," + item.progress + "," + item.status + "," + item.cached);
	}

	@Test
	public void run() throws Exception {
		// Without -Duri the default expects a server on the local machine at port 8000.
		String uri = System.getProperty("uri", "http://localhost:8000/track.mp3");
		String playlist = System.getProperty("playlist", "playlist.dat");

		PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
		// EXPAND needs a current playlist, so an empty one is set first.
		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("example", "Example playlist").build());
		send(manager, new Intent(MANAGER + "EXPAND")
				.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(MANAGER_EXTRA + "FILENAME", playlist));
		send(manager, new Intent(MANAGER + "SAVE").putExtra(MANAGER_EXTRA + "FILENAME", playlist));
		send(manager, new Intent(MANAGER + "LOAD").putExtra(MANAGER_EXTRA + "FILENAME", playlist));
		System.out.println("  current playlist: " + PlaylistManager.getCurrentPlaylist().name + ", " + PlaylistManager.getCurrentPlaylist().tracks.size() + " tracks");
		// An empty filename shows the load error broadcast.
		send(manager, new Intent(MANAGER + "LOAD").putExtra(MANAGER_EXTRA + "FILENAME", ""));
		// A new manager receives the CANCEL, so the LOAD after it shows a cancelled load.
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
		send(manager, new Intent(MANAGER + "CANCEL"));
		send(manager, new Intent(MANAGER + "LOAD").putExtra(MANAGER_EXTRA + "FILENAME", playlist));

		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		// The binder's service is used as an AudioCacheStore, so the service is itself the store.
		AudioCacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		store.setListener((fileName, status) -> System.out.println("  listener: " + fileName + " " + status));
		send(service, new Intent(CACHE + "DOWNLOAD").putExtra(CACHE_EXTRA + "FROM_URI", uri));
		ask(store, uri);
		// If the first download succeeded, this repeat shows ALREADY_IN_CACHE; the next, with
		// OVERWRITE, fetches the track again.
		send(service, new Intent(CACHE + "DOWNLOAD").putExtra(CACHE_EXTRA + "FROM_URI", uri));
		send(service, new Intent(CACHE + "DOWNLOAD").putExtra(CACHE_EXTRA + "FROM_URI", uri).putExtra(CACHE_EXTRA + "OVERWRITE", true));
		send(service, new Intent(CACHE + "SAVE_CACHE"));
		send(service, new Intent(CACHE + "DELETE").putExtra(CACHE_EXTRA + "FROM_URI", uri));
		// ask after the delete and again after the reload shows what the saved entry brings back.
		ask(store, uri);
		send(service, new Intent(CACHE + "LOAD_CACHE"));
		ask(store, uri);
		// A missing file ends in a bare ERROR.
		send(service, new Intent(CACHE + "LOAD_CACHE").putExtra(CACHE_EXTRA + "FILENAME", "missing.dat"));
		System.out.println("> destroy");
		// Destroying saves the store, and printBroadcasts runs the host so that the save finishes
		// and its broadcasts print.
		controller.destroy();
		printBroadcasts();
	}
}
