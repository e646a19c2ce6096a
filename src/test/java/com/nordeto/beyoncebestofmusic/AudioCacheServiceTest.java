/*
 * Tests AudioCacheService end to end on the Robolectric main looper. Each test calls the service
 * or feeds it intents, then loops through pump and await until the expected local broadcast
 * arrives. Every broadcast of the service's actions is collected in received, and find, statuses
 * and download search it by URL or cache file name. The local server picks its answer by path:
 * /missing gives 404, /page an HTML type, /slow a body held back by two latches, and any other
 * path the full AUDIO bytes.
 */
package com.nordeto.beyoncebestofmusic;

import static com.nordeto.beyoncebestofmusic.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService as a client does. The services it starts are run for real, on their own
 * worker threads, against an HTTP server on 127.0.0.1; "/slow" holds its body back until released.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Filled in setUp with a varying byte pattern, so a truncated or shifted download shows up as
	 * a mismatch; the field is static, so the same array is refilled before each test.
	 */
	private static final byte[] AUDIO = new byte[20000];
	/**
	 * Both latches are opened in tearDown, so no server thread stays blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final CountDownLatch finish = new CountDownLatch(1);
	/**
	 * Every local broadcast of the listed actions, in arrival order; tests clear it to ignore
	 * earlier broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * One instance per service class name, created by pump on first use and given onDestroy in
	 * tearDown.
	 */
	private final Map<String, Service> started = new HashMap<>();
	private ExecutorService executor;
	private HttpServer server;
	/**
	 * Written by a server thread on each request, hence volatile; it holds the Accept header of
	 * the latest request.
	 */
	private volatile String accept;
	private Application app;
	/**
	 * Every service built by newService, kept so tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) (i * 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached thread pool serves each exchange on its own thread, so a /slow response blocked
		// on a latch does not hold up other requests.
		server.setExecutor(executor = Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/missing")) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				// /page answers with an HTML type but the same audio bytes, so only the
				// Content-Type can make that download fail.
				exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
				// The declared length is always the full 20000 bytes, so a /slow response stays
				// incomplete until finish opens.
				exchange.sendResponseHeaders(200, AUDIO.length);
				if (path.startsWith("/slow")) {
					// Example: the first 1000 bytes go at once, bytes 1000 to 1999 follow on
					// release, and the remaining 18000 follow on finish.
					out.write(AUDIO, 0, 1000);
					out.flush();
					release.await(30, TimeUnit.SECONDS);
					out.write(AUDIO, 1000, 1000);
					out.flush();
					finish.await(30, TimeUnit.SECONDS);
					out.write(AUDIO, 2000, AUDIO.length - 2000);
				}
				else
					out.write(AUDIO);
			}
			catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// LocalBroadcastManager is a static that outlives a test, with receivers of services other
		// tests left running
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		IntentFilter filter = new IntentFilter();
		// Registers for every action the tests inspect, so received sees all of them.
		for (String action : new String[] {BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED,
				BROADCAST_DOWNLOADING, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_DELETED})
			filter.addAction(action);
		// All of an intent's categories must appear in the filter, so adding CATEGORY_DEFAULT lets
		// broadcasts that carry it match; intents with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Built after the receiver is registered, so any broadcast the new service sends is
		// already caught.
		service = newService();
	}

	private AudioCacheService newService() {
		controllers.add(Robolectric.buildService(AudioCacheService.class).create());
		return controllers.get(controllers.size() - 1).get();
	}

	@After
	public void tearDown() {
		// Controllers are destroyed first, and then both latches are opened so blocked /slow
		// handlers return before the server and its executor stop.
		for (ServiceController<AudioCacheService> controller : controllers)
			controller.destroy();
		release.countDown();
		finish.countDown();
		for (Service s : started.values())
			s.onDestroy();
		server.stop(0);
		executor.shutdownNow();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// delivers local broadcasts and runs what the services started, one instance per class
	@SuppressWarnings("unchecked")
	private void pump() throws Exception {
		// Idling the main looper delivers pending local broadcasts before the started intents are
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Intents started while one is handled join the queue and are handled in the same loop,
		// until the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!started.containsKey(name))
				started.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get());
			// Each intent goes through onStartCommand on the shared instance, with start id 1
			// every time.
			started.get(name).onStartCommand(intent, 0, 1);
		}
	}

	private void await(BooleanSupplier condition) throws Exception {
		// Checks the condition before each round, fails with "timed out" after 10 seconds, and
		// pumps and sleeps 5 ms between checks.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pump();
		}
	}

	// the first broadcast of action naming key as its URL or cache file
	private Intent find(String action, String key) {
		// A key may match any of the three extras, so one helper finds both download broadcasts
		// keyed by URL and load or save broadcasts keyed by file name.
		for (Intent intent : received)
			if (intent.getAction().equals(action) && (key.equals(intent.getStringExtra(EXTRA_FROM_URI))
					|| key.equals(intent.getStringExtra(EXTRA_FILENAME)) || key.equals(intent.getStringExtra(EXTRA_FILE))))
				return intent;
		return null;
	}

	private Intent await(String action, String key) throws Exception {
		// Waits for the broadcast, then returns it; on time-out the wait fails.
		await(() -> find(action, key) != null);
		return find(action, key);
	}

	private List<String> statuses(String url) {
		List<String> statuses = new ArrayList<>();
		// Keeps the status changes for one URL in order, matched on EXTRA_FILE, so tests can
		// compare a whole sequence such as QUEUED, DOWNLOADING, DOWNLOADED.
		for (Intent intent : received)
			if (intent.getAction().equals(BROADCAST_STATUS_CHANGE) && url.equals(intent.getStringExtra(EXTRA_FILE)))
				statuses.add(intent.getStringExtra(EXTRA_STATUS));
		return statuses;
	}

	// downloads url into cache file, waits for the save that follows, and returns the file's path
	private String download(String file, String url) throws Exception {
		service.setCurrentFile(file);
		// Clearing received first means the awaited DOWNLOADED and SAVED broadcasts must come from
		// this download, not from an earlier one with the same key.
		received.clear();
		assertTrue(service.queueDownload(url));
		await(BROADCAST_DOWNLOADED, url);
		// A save of the cache file follows the download; waiting for it keeps that save from
		// overlapping the test's next step.
		await(BROADCAST_SAVED, file);
		return service.getFilePath(url);
	}

	@Test
	public void downloadFillsTheCache() throws Exception {
		String url = url("/song.mp3");
		service.setCurrentFile("dl");
		// FLAG_IMMUTABLE PendingIntent; once the service fires it, it shows as the first broadcast
		// the shadow application recorded.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.download(url, false, true, autoplay));
		Intent done = await(BROADCAST_DOWNLOADED, url);
		await(BROADCAST_SAVED, "dl");
		String path = service.getFilePath(url);
		assertEquals(path, done.getStringExtra(EXTRA_TO_PATH));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		assertTrue(service.isInCache(url) && service.getCacheItem(url).flagged);
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		service.setFlagged(url, false);
		// Clearing the flag alone makes isInCache false, so a downloaded file counts as cached
		// only while its item is flagged.
		assertFalse(service.isInCache(url));
	}

	/**
	 * After a download ends, the service has left the foreground; a request answered from the
	 * cache and an empty URL, which is refused with false, must not change that.
	 */
	@Test
	public void requestThatStartsNoDownloadLeavesTheForegroundAlone() throws Exception {
		String url = url("/song.mp3");
		download("fg", url);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(service.queueDownload(url));
		await(BROADCAST_ALREADY_IN_CACHE, url);
		assertFalse(service.queueDownload(""));
		assertTrue(shadowOf(service).isForegroundStopped());
		// the next download is the only one counted, so its end saves and leaves the foreground
		download("fg", url("/next.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningAndQueuedDownloads() throws Exception {
		String slow = url("/slow.mp3");
		String queued = url("/queued.mp3");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		service.queueDownload(slow);
		service.queueDownload(queued);
		// the first chunk's progress is on show
		await(() -> {
			Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			// The notification must name the slow file and show progress above zero, which shows
			// that download is partway through its body when cancelled.
			return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("_slow.mp3")
					&& n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		service.cancelDownload(slow);
		service.cancelDownload(queued);
		// pump delivers both cancels to the downloader before release lets more bytes through.
		pump();
		// finish is never opened in this test, so the slow body cannot complete; only the cancel
		// can end that download.
		release.countDown();
		await(() -> statuses(slow).contains("CANCELLED") && statuses(queued).contains("CANCELLED"));
		assertNull(find(BROADCAST_DOWNLOADED, slow));
		assertNull(find(BROADCAST_DOWNLOADED, queued));
		// Neither download may leave a file at the path the cache holds for its URL.
		assertFalse(new File(service.getFilePath(slow)).exists());
		assertFalse(new File(service.getFilePath(queued)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = url("/song.mp3");
		String path = download("del", url);
		// deleting a downloaded file needs no network
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The delete intent goes straight to onStartCommand, as any client could send it.
		service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url), 0, 1);
		// The DELETED broadcast reports the removed file's path in EXTRA_TO_PATH.
		assertEquals(path, await(BROADCAST_DELETED, url).getStringExtra(EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(url));
	}

	@Test
	public void savedCacheIsLoadedByNewInstance() throws Exception {
		String url = url("/song.mp3");
		String path = download("sv", url);
		Thread.sleep(2); // changes are told from saves by the millisecond
		// A status change after the save marks the cache as changed, so the only-if-changed save
		// below writes the file.
		service.setStatus(url, CacheItem.CacheItemStatus.READY);
		received.clear();
		service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
		await(BROADCAST_SAVED, "sv");
		// Destroying the first instance and clearing its registry entry means the new instance can
		// learn of the URL only from the saved file.
		controllers.get(0).destroy();
		AudioCacheService.putCacheMap("sv", null);

		AudioCacheService fresh = newService();
		fresh.setCurrentFile("sv");
		// Setting the current file is enough to make the new instance load it.
		await(BROADCAST_LOADED, "sv");
		assertTrue(fresh.isInCache(url));
		assertEquals(path, fresh.getFilePath(url));
		// The READY status set before the save survives the round trip.
		assertEquals(CacheItem.CacheItemStatus.READY, fresh.getCacheItem(url).status);
	}

	@Test
	public void loadFileMergesAnotherCacheFileAndRetiresIt() throws Exception {
		String url = url("/song.mp3");
		String other = url("/other.mp3");
		// m1 ends up holding url and other; m2 holds its own copy of url at a different path.
		String oldPath = download("m1", url);
		download("m1", other);
		String path = download("m2", url);
		received.clear();
		// The service's current file is m2 when m1 is merged into it.
		service.loadFile("m1");
		await(BROADCAST_LOADED, "m1");
		// the same URL cached in both files: the current file's copy stays, the other is deleted
		assertEquals(oldPath, find(BROADCAST_DELETED, url).getStringExtra(EXTRA_TO_PATH));
		assertFalse(new File(oldPath).exists());
		assertEquals(path, service.getFilePath(url));
		assertTrue(service.isInCache(other));
		// The merged file leaves app storage some time after LOADED, hence the poll.
		await(() -> !app.getFileStreamPath("m1").exists());
		service.loadFile("m1");
		// Loading m1 again, now that the file is gone, starts no service at all.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = url("/song.mp3");
		service.setCurrentFile("p");
		assertTrue(service.queueDownload(url));
		// The current file switches to q while the download started under p is still running.
		service.setCurrentFile("q");
		String path = await(BROADCAST_DOWNLOADED, url).getStringExtra(EXTRA_TO_PATH);
		// The finished download is recorded in p, the file that was current when it was queued, so
		// q does not track it.
		assertFalse(service.isTracked(url));
		// Clearing p from the registry forces the switch back to read p from disk, which shows the
		// record was saved there.
		AudioCacheService.putCacheMap("p", null);
		service.setCurrentFile("p");
		await(BROADCAST_LOADED, "p");
		assertTrue(service.isInCache(url));
		assertEquals(path, service.getFilePath(url));
	}

	@Test
	public void refusedTypeAndHttpErrorEndInErrorWithMessage() throws Exception {
		String page = url("/page.mp3");
		String missing = url("/missing.mp3");
		// Both requests go in as raw ACTION_DOWNLOAD intents.
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, page), 0, 1);
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, missing), 0, 1);
		List<String> messages = new ArrayList<>();
		await(() -> {
			messages.clear();
			for (Intent intent : received)
				if (intent.getAction().equals(BROADCAST_ERROR))
					messages.add(intent.getStringExtra(EXTRA_ERROR_MESSAGE));
			return messages.size() == 2;
		});
		String all = String.join(" ", messages);
		// One message names the refused type and the other the HTTP status; joined, both must
		// appear, in either order.
		assertTrue(all, all.contains("text/html") && all.contains("404"));
		for (String url : new String[] {page, missing}) {
			// Each failed URL keeps an item with ERROR status, and no partial file stays at its
			// path.
			assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(url).status);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
	}

	@Test
	public void loadingMissingCacheFileBroadcastsError() throws Exception {
		// No cache file named none exists, so the very first broadcast received must be the error.
		service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "none"), 0, 1);
		await(() -> !received.isEmpty());
		assertEquals(BROADCAST_ERROR, received.get(0).getAction());
	}
}
