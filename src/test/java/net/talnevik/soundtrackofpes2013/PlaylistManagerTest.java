/*
 * Tests PlaylistManager through LOAD, SAVE, EXPAND and CANCEL intents, checking its broadcasts,
 * the status it stores and the static current playlist. setUp clears that playlist first, since
 * being static it would carry over between tests. broadcasts here neither filters nor clears, so
 * each test asserts its whole sequence once.
 */
package net.talnevik.soundtrackofpes2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String ACTION = "net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.action.";
	private static final String BROADCAST = "net.talnevik.soundtrackofpes2013.Audio227077.PlaylistManager.broadcast.";
	private static final String EXTRA = "net.talnevik.soundtrackofpes2013.PlaylistManager.extra.";

	private PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
	}

	private void send(Intent intent) throws Exception {
		manager.onStartCommand(intent, 0, 1);
		AndroidHost.run();
	}

	private static Intent intent(String action, String filename) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/** The action of each broadcast sent, with the STATUS extra of an error or a failed load. */
	private static List<String> broadcasts() {
		List<String> result = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			// Every recorded broadcast must start with BROADCAST, since its length is cut off
			// unchecked.
			result.add(i.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
		return result;
	}

	private PlaylistStatus status() {
		return PlaylistManager.readStatus(manager);
	}

	private static Playlist playlist() {
		// All four id attributes and one track are set so that a save and load can check every
		// field.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		builder.playlistIdAttribute = "p";
		builder.locationIdAttribute = "l";
		builder.startIdAttribute = "s";
		builder.detailIdAttribute = "d";
		return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
	}

	@Test
	public void saveThenLoadKeepsThePlaylist() throws Exception {
		PlaylistManager.setCurrentPlaylist(playlist());
		send(intent("SAVE", "list.dat"));
		PlaylistManager.setCurrentPlaylist(null);
		send(intent("LOAD", "list.dat"));

		// The load sets FRESH and a current playlist equal field by field to the one saved.
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(List.of("id", "name", "p", "l", "s", "d"), List.of(loaded.id, loaded.name, loaded.playlistIdAttribute, loaded.locationIdAttribute, loaded.startIdAttribute, loaded.detailIdAttribute));
		Playlist.Track track = loaded.tracks.get(0);
		assertEquals(List.of("a.mp3", "A", "first", "audio"), List.of(track.file, track.title, track.description, track.trackType));
		assertEquals(1, loaded.tracks.size());
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
		send(intent("LOAD", "missing.dat"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		PlaylistManager.setCurrentPlaylist(playlist());
		send(intent("SAVE", "old.dat"));
		PlaylistManager.setCurrentPlaylist(null);
		// After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS, so the load reports
		// STALE and sets no playlist.
		Thread.sleep(20);
		send(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(PlaylistStatus.STALE, status());

		// An empty filename gives ERROR_LOADING, unlike the NOT_FOUND of a missing file.
		send(intent("LOAD", ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// A missing or stale file broadcasts PLAYLIST_NOT_LOADED with its status, while the empty
		// name broadcasts ERROR.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_LOADING"), broadcasts());
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandTakesTheShippedTracksAndSaves() throws Exception {
		PlaylistManager.setCurrentPlaylist(playlist());
		// The four resource arrays give the tracks; with SAVE_AFTER_EXPANDING the result is also
		// saved to FILENAME, so the status ends as SAVED.
		send(intent("EXPAND", "expanded.dat")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals("id", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		// Expanding keeps id, name and the playlist and detail attributes, and the shipped files
		// take the first track places.
		assertEquals(List.of("id", "name", "p", "d"), List.of(expanded.id, expanded.name, expanded.playlistIdAttribute, expanded.detailIdAttribute));
		assertEquals(List.of("track1.mp3", "track2.mp3"), List.of(expanded.tracks.get(0).file, expanded.tracks.get(1).file));
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void expandAndSaveWithoutAPlaylistFail() throws Exception {
		// With no current playlist, EXPAND and SAVE each fail with an ERROR naming the stage.
		send(intent("EXPAND", null));
		send(intent("SAVE", "list.dat"));
		assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts());
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception {
		PlaylistManager.setCurrentPlaylist(playlist());
		send(intent("SAVE", "list.dat"));
		Playlist current = PlaylistManager.getCurrentPlaylist();
		// CANCEL sends no broadcast but makes both later commands end cancelled, and the current
		// playlist stays equal to the saved one.
		send(intent("CANCEL", null));
		send(intent("LOAD", "list.dat"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		send(intent("EXPAND", null));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

		assertEquals(List.of("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(current, PlaylistManager.getCurrentPlaylist());
	}
}
