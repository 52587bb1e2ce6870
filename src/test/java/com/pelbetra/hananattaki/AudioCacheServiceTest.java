/*
 * Drives AudioCacheService through the Harness against a local HTTP server. The tests cover
 * downloads, cancels, deletions and eviction, plus saving, loading, merging and updating cache
 * files. Each test reaches the single service instance either by direct calls or by action intents
 * passed to Harness.start. It then waits for the AudioCache broadcasts the Harness was set up to
 * record. The server and the latch that holds slow responses are rebuilt for every test, while
 * named caches are registered through static calls on AudioCacheService.
 */
package com.pelbetra.hananattaki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.pelbetra.hananattaki.AudioCache.broadcast.";
	private static final String EXTRA = "com.pelbetra.hananattaki.extra.";

	/**
	 * Holds every /slow response part way through its body until counted down, so a test can
	 * observe a download while it is still running.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private Harness harness;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only .mp3 paths are served as audio/mpeg; anything else, such as /page, comes back
			// as text/html, which the error case relies on.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			// The body is the text "audio of" plus the path, e.g. audio of /a.mp3, which
			// downloadsIntoTheCache compares byte for byte.
			body.write(("audio of " + path).getBytes());
			// Flushing sends the first bytes before blocking, so the client has started reading
			// and the item can show DOWNLOADING while the rest waits.
			if (path.startsWith("/slow")) {
				body.flush();
				try {
					slowRelease.await();
				} catch (InterruptedException e) {
				}
				body.write(new byte[100000]);
			}
			body.close();
		});
		server.start();
		// Records every AudioCache broadcast the tests await, plus the AudioCacheUpdater error
		// that the last test waits for.
		harness = new Harness(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
				"com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.ERROR");
		service = harness.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Releases any handler still blocked on the latch before the server is stopped.
		slowRelease.countDown();
		harness.close();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent action(String name) {
		return new Intent("com.pelbetra.hananattaki.AudioCache.action." + name).setClass(harness.app, AudioCacheService.class);
	}

	private void assertBroadcast(String name, String uri) {
		assertEquals(uri, harness.await(BROADCAST + name).getStringExtra(EXTRA + "FROM_URI"));
	}

	/**
	 * Starts a download of path by a direct call, waits until the service reports it downloaded,
	 * and returns the full URL.
	 */
	private String download(String path) {
		String uri = url(path);
		assertTrue(service.downloadSimple(uri));
		assertBroadcast("DOWNLOADED", uri);
		return uri;
	}

	private static AudioCacheMap mapOf(String... uris) {
		// Each entry maps uri to /music/ plus uri, e.g. x to /music/x, with its flag set; the map
		// holds up to 8 entries.
		AudioCacheMap map = new AudioCacheMap(8, null);
		for (String uri : uris) {
			map.setPath(uri, "/music/" + uri);
			map.setFlag(uri, true);
		}
		return map;
	}

	@Test
	public void downloadsIntoTheCache() throws Exception {
		String a = download("/a.mp3");
		String b = url("/b.mp3");
		harness.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", b));
		assertBroadcast("DOWNLOADED", b);
		for (String uri : new String[] { a, b }) {
			assertTrue(service.isCached(uri));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
			assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirectory()));
			assertArrayEquals(("audio of " + uri.substring(uri.lastIndexOf('/'))).getBytes(),
					Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		}

		// A second request for a cached URL is answered with ALREADY_IN_CACHE, after which the
		// service must be out of the foreground.
		assertTrue(service.downloadSimple(a));
		assertBroadcast("ALREADY_IN_CACHE", a);
		assertTrue(shadowOf(service).isForegroundStopped());

		// /page is served as text/html, so its download ends in ERROR and leaves no file at the
		// path it would have had.
		assertTrue(service.downloadSimple(url("/page")));
		harness.await(BROADCAST + "ERROR");
		assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page")).status);
		assertFalse(new File(service.getFilePath(url("/page"))).exists());
	}

	@Test
	public void cancelsARunningDownload() {
		String uri = url("/slow.mp3");
		assertTrue(service.downloadSimple(uri));
		// Waits until the slow response has started arriving while the server still holds back the
		// rest.
		harness.until(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(uri);
		// Runs anything cancelDownload started while the response is still held, so the cancel is
		// in place before more data arrives.
		harness.runStarted();
		// Releasing the latch lets the response finish; the item must still end CANCELLED with its
		// partial file gone.
		slowRelease.countDown();
		harness.until(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deletesDownloads() {
		String a = download("/a.mp3");
		String b = download("/b.mp3");
		String pathA = service.getFilePath(a);
		assertTrue(service.deleteDownload(a));
		assertBroadcast("DELETED", a);
		harness.start(action("DELETE").putExtra(EXTRA + "FROM_URI", b));
		assertBroadcast("DELETED", b);
		assertFalse(new File(pathA).exists());
		assertFalse(service.isCached(a));
		// A deleted entry stays known to the service but drops back to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(a).status);
		// Deleting a URL that was never downloaded reports false.
		assertFalse(service.deleteDownload(url("/never.mp3")));
	}

	@Test
	public void aDeletionThatEndsAfterASwitchResetsTheCacheItWasAskedOf() {
		AudioCacheService.registerCache("first", new AudioCacheMap(8, null));
		service.setCurrentFile("first");
		String a = download("/a.mp3");
		assertTrue(service.deleteDownload(a));
		// Switching files before the DELETED broadcast is handled checks that the deletion still
		// applies to cache first and not to second.
		service.setCurrentFile("second");
		assertBroadcast("DELETED", a);
		assertFalse(AudioCacheService.getCache("first").isLoaded(a));
		assertFalse(service.hasEntry(a));
	}

	@Test
	public void anEntryPushedOutOfAFullCacheHasItsFileDeleted() {
		// A capacity of 1 means that downloading b must push a out.
		AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
		service.setCurrentFile("small");
		String a = download("/a.mp3");
		String pathA = service.getFilePath(a);
		download("/b.mp3");
		assertBroadcast("DELETED", a);
		assertFalse(new File(pathA).exists());
		assertFalse(service.hasEntry(a));
	}

	@Test
	public void savesTheCacheWhenItChanged() throws Exception {
		// Gives the cache a change, and an entry whose QUEUED status the saved file must keep.
		service.setStatus("song", CacheItem.Status.QUEUED);
		harness.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
		assertEquals("saved", harness.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(harness.app, "saved").getStatus("song"));

		// Nothing has changed since the save, so with ONLY_IF_CHANGED no further service start is
		// expected.
		harness.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertNull(shadowOf(harness.app).getNextStartedService());
	}

	@Test
	public void loadsAndSwitchesCacheFiles() throws Exception {
		AudioCacheSaver.write(harness.app, "two", mapOf("x", "y"));
		// Switching to a file that is not yet loaded reads it from storage and announces LOADED
		// with its name.
		service.setCurrentFile("two");
		assertEquals("two", harness.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasEntry("x"));
		assertEquals("/music/y", service.getFilePath("y"));

		// Loading a file that does not exist ends in the ERROR broadcast.
		harness.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
		harness.await(BROADCAST + "ERROR");
	}

	@Test
	public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
		AudioCacheSaver.write(harness.app, "other", mapOf("y"));
		service.setFlag("x", true);
		// Merges other into the current cache, keeping x and adding y, after which the file other
		// is deleted.
		service.loadAndMerge("other");
		harness.await(BROADCAST + "LOADED");
		assertTrue(service.hasEntry("x") && service.hasEntry("y"));
		harness.until(() -> !harness.app.getFileStreamPath("other").exists());
		// With other gone, a second merge starts nothing.
		service.loadAndMerge("other");
		assertNull(shadowOf(harness.app).getNextStartedService());
	}

	@Test
	public void recordsADownloadOfAnotherCacheFileInThatFile() throws Exception {
		AudioCacheSaver.write(harness.app, "elsewhere", mapOf());
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(harness.app);
		// Simulates a finished download that is recorded against a cache file other than the
		// current one.
		broadcasts.sendBroadcast(new Intent("com.pelbetra.hananattaki.FileDownloader.broadcast.DOWNLOADED")
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere").putExtra(EXTRA + "FROM_URI", "z")
				.putExtra(EXTRA + "TO_PATH", "/music/z"));
		assertBroadcast("DOWNLOADED", "z");
		AudioCacheMap saved = AudioCacheLoader.read(harness.app, "elsewhere");
		assertTrue(saved.isLoaded("z"));
		assertEquals("/music/z", saved.getPath("z"));

		// A cache file that does not exist makes the updater broadcast its error.
		broadcasts.sendBroadcast(new Intent("com.pelbetra.hananattaki.FileDownloader.broadcast.DOWNLOADED")
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "nowhere").putExtra(EXTRA + "FROM_URI", "z")
				.putExtra(EXTRA + "TO_PATH", "/music/z"));
		harness.await("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.ERROR");
	}
}
