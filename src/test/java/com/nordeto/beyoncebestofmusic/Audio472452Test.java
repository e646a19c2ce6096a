/*
 * Runs the Audio472452 screen end to end under Robolectric. A real AudioCacheService is bound to
 * the activity. The playlist manager and FileDownloader run synchronously, through direct calls to
 * onHandleIntent on the test thread. A local HTTP server supplies the track bytes. Helpers take
 * started intents off the shadow application's queue, idle the main looper so broadcasts and
 * posted work are delivered, and drive the list through its click, long-click and dialog
 * listeners; each test then checks rows, files, toasts or dialogs.
 */
package com.nordeto.beyoncebestofmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio472452Test {
    /**
     * The five bytes the local server returns and cachedTrack writes; download results are
     * compared with them byte for byte.
     */
    private final byte[] body = {'I', 'D', '3', 4, 0};
    private Application app;
    private AudioCacheService cache;
    /**
     * Kept so tests can move the screen through pause, stop and destroy.
     */
    private ActivityController<Audio472452> controller;
    private ListView list;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test: the playlist, the cache registry and the broadcast manager.
        Audio472452_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audio472452.CACHE_FILE, null);
        // The broadcast manager's singleton is cleared by reflection, so the next getInstance
        // builds a new one and receivers registered in an earlier test get nothing.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once; only tests that call serve start one.
            server.stop(0);
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper now, which delivers local broadcasts and
        // posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round;
        // it returns quietly on time-out, so callers assert the condition again afterwards.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The next started intent for that class; the ones before it are dropped. */
    private Intent next(Class<?> service) {
        // Each call takes intents off the front of the queue, so an intent for another class
        // skipped here is also gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service + " not started");
    }

    private void runManager() {
        Intent intent = next(Audio472452_PlaylistManager.class);
        // onHandleIntent is called directly, so the manager's job runs to the end on the test
        // thread before idle delivers what it broadcast.
        Robolectric.buildService(Audio472452_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runDownloader(Intent intent) {
        // As with the manager, the download runs synchronously here, so a test decides exactly
        // when it happens relative to other intents.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** Starts the screen bound to a fresh cache service and runs the playlist manager's LOAD. */
    private void start() {
        // The service is built first and its binder registered with the shadow application, so the
        // activity's bindService connects to this very object and tests can inspect cache
        // directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup takes the activity through create, start and resume; the idle afterwards delivers
        // the bind connection and any posted work before the manager runs.
        controller = Robolectric.buildActivity(Audio472452.class).setup();
        list = controller.get().findViewById(R.id.tracks);
        idle();
        runManager();
    }

    /** The first start: LOAD finds nothing, EXPAND builds the playlist. */
    private void startFirst() {
        start();
        // Runs the EXPAND intent; that run also writes the playlist file that a later start reads
        // back.
        runManager();
    }

    private String row(int position, int id) {
        idle(); // the list lays out its rows
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private AudioItem track(int position) {
        // Reads the adapter's item, not the row view, so a test can change the AudioItem, such as
        // its location, and the screen uses the change.
        return (AudioItem) list.getAdapter().getItem(position);
    }

    private void longPress(int position, int choice) {
        // The listener is called directly with a null view; as the tests use it, choice 0 opens
        // track info, 1 deletes and 2 cancels a download.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    /** Track 0 as downloaded: a file registered in the cache. */
    private File cachedTrack() throws Exception {
        // The file sits in the app's files directory and holds the same bytes the server would
        // send.
        File file = new File(app.getFilesDir(), "track.mp3");
        Files.write(file.toPath(), body);
        cache.cacheMap.setFilePath(track(0).location, file.getPath());
        // Flagging matters: the cache service counts a URL as cached only while its item is
        // flagged, as downloadFillsTheCache in AudioCacheServiceTest shows.
        cache.setFlagged(track(0).location, true);
        Audio472452.refreshView(controller.get()); // no broadcast tells the screen of this
        return file;
    }

    private String serve(String type) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200, the given Content-Type and the same body, so the type is the
        // only thing that differs between tests.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    private String infoDialogText() throws InterruptedException {
        // Waits until the latest dialog is no longer a ProgressDialog, that is, until the info
        // dialog has been shown over it; on time-out, the assertions below fail.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)); // dialog 3
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Both tests that use this helper open the dialog for track one, so the title is always
        // its title.
        assertEquals("Track One", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsSavesAndListsTracks() {
        startFirst();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Track Two", row(1, R.id.track_title));
        assertEquals("The second track", row(1, R.id.track_description));
        assertEquals(app.getString(R.string.not_downloaded), row(1, R.id.track_status));
        // The saved file is what laterStartLoadsSavedPlaylist reads back.
        assertTrue(app.getFileStreamPath(Audio472452.PLAYLIST_FILE).exists());
        // The README's start command: the screen as a user sees it.
        System.out.println(controller.get().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(row(i, R.id.track_title) + " | " + row(i, R.id.track_description) + " | " + row(i, R.id.track_status));
        }
    }

    @Test
    public void laterStartLoadsSavedPlaylist() {
        startFirst();
        // Destroying the screen and clearing the static playlist leaves only the saved file, so
        // the single LOAD in start must read from it.
        controller.pause().stop().destroy();
        Audio472452_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Track One", row(0, R.id.track_title));
        // None of the started service intents asks for EXPAND, so the list came from the file.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            assertFalse(Audio472452_PlaylistManager.ACTION_EXPAND.equals(intent.getAction()));
        }
    }

    @Test
    public void bindsCacheFileAndSavesOnStop() {
        start();
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap(Audio472452.CACHE_FILE));
        // Clearing the started intents first means next finds the save that stopping the screen
        // starts, not the intents from startup.
        shadowOf(app).clearStartedServices();
        controller.pause().stop();
        Intent save = next(AudioCacheService.class);
        assertEquals(AudioCacheService.ACTION_SAVE_CACHE, save.getAction());
        assertTrue(save.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false));
    }

    @Test
    public void tapDownloadsTrack() throws Exception {
        startFirst();
        // The location is replaced with the local server's URL before the tap, so the tap acts on
        // the changed item and the download goes to 127.0.0.1.
        String url = track(0).location = serve("audio/mpeg");
        list.performItemClick(null, 0, 0);
        // The tap only started the intent; nothing downloads until runDownloader handles it here.
        runDownloader(next(FileDownloader.class));
        assertEquals(app.getString(R.string.downloaded), row(0, R.id.track_status));
        // getFilePath maps the URL to where the download landed, and that file's bytes must equal
        // the server's body.
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    @Test
    public void failedDownloadIsTold() throws Exception {
        startFirst();
        // The server answers with an HTML type; the download is refused, the toast names that
        // type, and the row keeps its not-downloaded status.
        track(0).location = serve("text/html");
        list.performItemClick(null, 0, 0);
        runDownloader(next(FileDownloader.class));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("text/html"));
        assertEquals(app.getString(R.string.not_downloaded), row(0, R.id.track_status));
    }

    @Test
    public void trackInfoShowsTags() throws Exception {
        startFirst();
        String path = cachedTrack().getPath();
        // The shadow retriever returns these values only for this exact path, so the tags can come
        // only from the cached file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        longPress(0, 0);
        assertEquals(app.getString(R.string.track_info_text, "Artist", "Album", "2003", "", track(0).location),
                infoDialogText());
    }

    @Test
    public void unreadableTrackInfoIsTold() throws Exception {
        startFirst();
        // The exception is registered for the cached file's data source, so reading its tags
        // throws and the screen answers with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedTrack().getPath()),
                new IllegalArgumentException());
        longPress(0, 0);
        String told = app.getString(R.string.unable_to_get_track_info);
        // The toast is polled for rather than read at once, since it appears only after the tag
        // read has failed.
        await(() -> told.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(told, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackNotDownloadedGetsTitleAndLocation() throws Exception {
        startFirst();
        longPress(1, 0); // dialog 2 is made for track two,
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        longPress(0, 0); // then shown again for track one: Android prepares it at each show, Robolectric once
        // Runs the prepare step by hand with the same dialog id, so the dialog shows track one's
        // data as it would on a device.
        controller.get().onPrepareDialog(2, ShadowAlertDialog.getLatestAlertDialog());
        // The tags are empty strings because track one has no cached file, so only its location is
        // filled in.
        assertEquals(app.getString(R.string.track_info_text, "", "", "", "", track(0).location), infoDialogText());
    }

    @Test
    public void deleteRemovesDownload() throws Exception {
        startFirst();
        File file = cachedTrack();
        // Checking the downloaded status first means the later not-downloaded status shows that
        // the delete changed it.
        assertEquals(app.getString(R.string.downloaded), row(0, R.id.track_status));
        longPress(0, 1);
        // The delete ends after the long press has returned, so the test polls until both the file
        // and the cache entry are gone.
        await(() -> !file.exists() && !cache.isInCache(track(0).location));
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.not_downloaded), row(0, R.id.track_status));
    }

    @Test
    public void cancelStopsDownloadAndIsTold() throws Exception {
        startFirst();
        track(0).location = serve("audio/mpeg"); // a cancel that fails to act still stays on this machine
        list.performItemClick(null, 0, 0);
        // The download intent is taken off the queue but not run, so the cancel arrives while it
        // is still pending.
        Intent download = next(FileDownloader.class);
        longPress(0, 2);
        // The cancel goes to FileDownloader as a separate intent carrying the same URL.
        Intent cancel = next(FileDownloader.class);
        assertEquals(track(0).location, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The same instance gets the cancel through onStartCommand before onHandleIntent runs the
        // download; the test relies on this order to see a cancelled download and not a finished
        // one.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals(app.getString(R.string.download_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
