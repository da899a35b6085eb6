/*
 * Tests AudioCacheService through its start intents against a local HTTP server, checking its
 * broadcasts, the files it writes and the AudioCacheStore it exposes. Each send runs one command
 * and then AndroidHost until idle. broadcasts reads and clears the recorded intents, so each
 * assertion sees only those sent since the previous call.
 */
package net.talnevik.soundtrackofpes2013;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Actions, broadcasts and extras are named by appending a suffix such as DOWNLOAD,
	 * STATUS_CHANGE or FROM_URI to these prefixes, which must match the names the service uses.
	 */
	private static final String ACTION = "net.talnevik.soundtrackofpes2013.AudioCache.action.";
	private static final String BROADCAST = "net.talnevik.soundtrackofpes2013.AudioCache.broadcast.";
	private static final String EXTRA = "net.talnevik.soundtrackofpes2013.extra.";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheStore store;
	private HttpServer server;
	private String base;
	/**
	 * The /track.mp3 handler reads this on every request, so assigning new bytes mid-test changes
	 * what the next download receives.
	 */
	private byte[] track = {1, 2, 3};

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// A bound client reaches the store through the binder that onBind returns.
		store = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(track);
			}
		});
		// This is a 200 reply whose type is HTML, so its failure comes from the content rather
		// than the status; missing.mp3 has no context and gets the server's 404.
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void send(String action, String extra, String value) throws Exception {
		controller.get().onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
		AndroidHost.run();
	}

	private static List<String> broadcasts() {
		List<String> result = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (i.getAction().startsWith(BROADCAST)) {
				// Each entry is the suffix after BROADCAST plus the STATUS extra if present, for
				// example "STATUS_CHANGE QUEUED"; other broadcasts are skipped.
				result.add(i.getAction().substring(BROADCAST.length()) + (i.hasExtra(EXTRA + "STATUS") ? " " + i.getStringExtra(EXTRA + "STATUS") : ""));
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return result;
	}

	@Test
	public void downloadFetchesKeepsAndOverwritesTheTrack() throws Exception {
		String uri = base + "track.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		File file = new File(store.getPath(uri));
		// Each status change is broadcast before the event it leads to, and the file lands in the
		// cache directory under the URI's last path segment.
		assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), broadcasts());
		assertEquals(new File(store.getCacheDirectory(), "track.mp3"), file);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertTrue(store.hasFile(uri));

		// The server now sends two other bytes, but without OVERWRITE the download stops at
		// ALREADY_IN_CACHE and the file keeps its first content.
		track = new byte[] {4, 5};
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

		// OVERWRITE true makes the service fetch again and replace the three bytes with the two
		// new ones.
		controller.get().onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true), 0, 1);
		AndroidHost.run();
		assertTrue(broadcasts().contains("DOWNLOADED"));
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failedFetchesEndInError() throws Exception {
		for (String uri : List.of(base + "missing.mp3", base + "page.mp3")) {
			send("DOWNLOAD", "FROM_URI", uri);
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			Intent error = sent.get(sent.size() - 1);
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			// Both failures must name the URI in FILE and at the end of ERROR_MESSAGE, record
			// ERROR in the store and leave no temp file behind.
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").endsWith(": " + uri));
			assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), broadcasts());
			assertEquals(CacheItem.Status.ERROR, store.getStatus(uri));
			assertFalse(new File(store.getTempPath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		String uri = base + "track.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		File file = new File(store.getPath(uri));
		broadcasts();
		send("DELETE", "FROM_URI", uri);
		assertEquals(List.of("STATUS_CHANGE READY", "DELETED"), broadcasts());
		assertFalse(file.exists());
		assertFalse(store.hasFile(uri));

		send("DOWNLOAD", "FROM_URI", uri);
		// Swapping the file for a non-empty directory of the same name makes the delete fail while
		// the store still records the file as present.
		file.delete();
		new File(file, "child").mkdirs();
		broadcasts();
		send("DELETE", "FROM_URI", uri);
		// The ERROR broadcast is the only one recorded, so it is at index 0.
		Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("Unable to delete file " + file, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(List.of("ERROR"), broadcasts());
		assertTrue(store.hasFile(uri));
	}

	@Test
	public void saveThenLoadGivesTheSameStore() throws Exception {
		List<String> heard = new ArrayList<String>();
		// The listener is called synchronously, and only for status changes: setFilePath and
		// setCached on a add nothing, and neither save nor load calls it.
		store.setListener((fileName, status) -> heard.add(fileName + " " + status));
		store.setFilePath("a", "/a.mp3");
		store.setCached("a", true);
		store.setProgressAndStatus("b", 50, CacheItem.Status.DOWNLOADING);
		// An empty FILENAME selects the default file, which the end of this test loads by its full
		// name.
		send("SAVE_CACHE", "FILENAME", "");
		send("LOAD_CACHE", "FILENAME", "");
		// The STATUS_CHANGE DOWNLOADING comes from setProgressAndStatus on b; a's path and flag,
		// and b's progress of 50 and its status, survive the round trip.
		assertEquals(List.of("STATUS_CHANGE DOWNLOADING", "SAVED", "LOADED"), broadcasts());
		assertEquals(List.of("/a.mp3", true, 50, CacheItem.Status.DOWNLOADING), List.of(store.getPath("a"), store.hasFile("a"), store.getCacheItem("b").progress, store.getStatus("b")));

		store.setStatus("b", CacheItem.Status.READY);
		assertEquals(List.of("b DOWNLOADING", "b READY"), heard);
		AndroidHost.run();
		assertEquals(List.of("STATUS_CHANGE READY"), broadcasts());

		// On destroy the store is saved to the file it was loaded from.
		store.setStatus("c", CacheItem.Status.QUEUED);
		controller.destroy();
		AndroidHost.run();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Here store is the service itself, so AudioCacheService is an AudioCacheStore.
		store = controller.get();
		send("LOAD_CACHE", "FILENAME", "net.talnevik.soundtrackofpes2013_cache.dat");
		assertEquals(CacheItem.Status.QUEUED, store.getStatus("c"));
	}

	@Test
	public void loadWaitsForASaveAndReportsAMissingFile() throws Exception {
		store.setStatus("a", CacheItem.Status.READY);
		controller.get().onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"), 0, 1);
		// Both commands are issued before the host runs, and only one startService intent is
		// recorded. The load still finds what the save wrote, so it is held until the save
		// completes.
		controller.get().onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"), 0, 1);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
		AndroidHost.run();
		assertEquals(List.of("STATUS_CHANGE READY", "SAVED", "LOADED"), broadcasts());
		assertEquals(CacheItem.Status.READY, store.getStatus("a"));

		// A missing file gives a bare ERROR without a STATUS extra.
		send("LOAD_CACHE", "FILENAME", "missing.dat");
		assertEquals(List.of("ERROR"), broadcasts());
	}
}
