/*
 * Runs playlist work in the background as an IntentService: LOAD reads a playlist file, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the current playlist, each
 * handled one at a time on the worker thread. Every status change is written to shared preferences
 * so the static isLoading, isSaving and isExpanding checks can read it from other components, and
 * each outcome is announced by a local broadcast carrying filename, playlist id or status extras.
 * The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD
 * or setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it sets a flag and cancels the running loader or expander before the worker checks
 * them.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
     * volatile makes the write visible across them. It is only ever set to true, so a cancel
     * affects every later intent handled by this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; setStatus also persists it, and broadcastError reads this
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any existing file is read however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null with STALE, NOT_FOUND or ERROR_LOADING set; if the loader reports failed or
     * cancelled after open, it returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Captured before open, so the age is measured from the time the load began.
            long nowMillis = System.currentTimeMillis();
            this.playlistLoader.open(this, filename);
            if (!this.playlistLoader.isFailed() && !this.playlistLoader.isCancelled()) {
                long ageMillis = nowMillis - this.playlistLoader.lastModified;
                // Example: max age 86,400,000 ms and a file modified 25 hours ago gives an age of
                // 90,000,000 ms, so the result is STALE. A negative age, meaning a modification
                // time in the future, is also stale.
                if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    playlist = this.playlistLoader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            return null;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted value, so it works from any component with a Context even when no
     * service instance exists. A stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return status;
        if (!prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefsName() {
        return "com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, the same as an IOException during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent dataIntent = new Intent();
                dataIntent.setAction("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(dataIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the STATUS extra, which is why setStatus is always called
     * before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.broadcast.ERROR");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(dataIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio471013_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio471013_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also makes this return true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio471013_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast from the worker thread depends on
        // it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is cancelled unless the status is SAVING, in which case the
        // loader is left alone.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
            this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age is 86,400,000 ms, which is 24 hours; createLoadIntent
            // always supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, so a cancel that arrives during loading replaces
            // whatever status loadPlaylist set with CANCELLED_LOADING.
            if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isFailed() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent dataIntent = new Intent();
                    dataIntent.setAction("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success; a failed load keeps the
                    // previous one.
                    currentPlaylist = playlist;
                    dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
                    dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(dataIntent);
                }
                return;
            }
            // This broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND.
            Intent dataIntent = new Intent();
            dataIntent.setAction("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
            dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS", this.status.name());
            dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(dataIntent);
            return;
        }
        Playlist playlist = null;
        boolean save = false;
        if ("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if (p == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = p.id;
            // Each resource id defaults to 0, which is not a valid resource, so the sender must
            // supply all four.
            int filesResourceId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String expandedFilename = intent.getStringExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, since "".equals(null) is false; savePlaylist then
            // rejects it with ERROR_SAVING.
            if (!"".equals(expandedFilename)) {
                save = intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, p.id);
                return;
            } else if (p != null) {
                Resources res = this.getResources();
                if (null != res) {
                    // The expander copies the current playlist's id, title and metadata, then
                    // takes its tracks from the four resource arrays.
                    this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                    if (this.playlistExpander != null) {
                        String[] files = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] trackTypes = res.getStringArray(trackTypesResourceId);
                        playlistExpander.author = p.author;
                        playlistExpander.category = p.category;
                        playlistExpander.description = p.description;
                        playlistExpander.coverImage = p.coverImage;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during addTracks or build is only noticed here, after the build returns.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist; currentPlaylist is then replaced by it.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent dataIntent = new Intent();
                    dataIntent.setAction("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    dataIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(dataIntent);
                }
                // Saving happens after PLAYLIST_EXPANDED is sent, so a save error follows an
                // expand success broadcast.
                if (save) {
                    this.savePlaylist(playlist, expandedFilename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static playlist holds; savePlaylist handles the null case.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL has already acted in onStartCommand before it was queued, so the worker has
        // nothing left to do.
        if ("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the running intent; this sets the flag and cancels it right away.
            if ("com.nordeto.beyoncebestofmusic.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
