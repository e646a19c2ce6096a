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

/**
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio472455_PlaylistManager extends IntentService {
    /**
     * The action to be passed in with an intent to request that a cached
     * playlist be loaded.
     */
    @SuppressWarnings("nls")
    private static final String ACTION_LOAD = "com.nordeto.beyoncebestofmusic.Audio472455.PlaylistManager.action.LOAD";

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so a cached file of any age is
     * loaded.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio472455_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * The action to be passed in with an intent to request that the current
     * playlist be expanded with the track resources given in the extras.
     */
    @SuppressWarnings("nls")
    private static final String ACTION_EXPAND = "com.nordeto.beyoncebestofmusic.Audio472455.PlaylistManager.action.EXPAND";

    /**
     * The action to be passed in with an intent to request that the current
     * playlist be saved to disk.
     */
    @SuppressWarnings("nls")
    private static final String ACTION_SAVE = "com.nordeto.beyoncebestofmusic.Audio472455.PlaylistManager.action.SAVE";

    /**
     * The action to be passed in with an intent to cancel the background task.
     */
    @SuppressWarnings("nls")
    private static final String ACTION_CANCEL = "com.nordeto.beyoncebestofmusic.Audio472455.PlaylistManager.action.CANCEL";

    /**
     * Name of the shared preferences in which the status is kept.
     */
    @SuppressWarnings("nls")
    private static final String PREFS_NAME = "com.nordeto.beyoncebestofmusic.Audio472455.PlaylistManager";

    /**
     * Base for intent constants.
     */
    @SuppressWarnings("nls")
    public static String getActionPrefix() {
        // Every broadcast action below is built from this prefix, so changing it changes the
        // actions that receivers filter on.
        return "com.nordeto.beyoncebestofmusic.Audio472455.PlaylistManager.";
    }

    // Constants to be used for extras (fields of intents)
    /**
     * The name of the file from which to load or to which to save the playlist.
     */
    @SuppressWarnings("nls")
    private static final String EXTRA_FILENAME = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME";

    /**
     * The ID of the playlist to be loaded or saved.
     */
    @SuppressWarnings("nls")
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The oldest that a cached playlist can be (in msecs) to be considered
     * fresh.
     */
    @SuppressWarnings("nls")
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Whether to save the playlist after expansion.
     */
    @SuppressWarnings("nls")
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status of the playlist manager.
     */
    @SuppressWarnings("nls")
    public static final String EXTRA_STATUS = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS";

    // Constants for broadcast events intents
    /**
     * Broadcast intent type for successfully loaded playlists.
     */
    @SuppressWarnings("nls")
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent type for successfully expanded playlists.
     */
    @SuppressWarnings("nls")
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent type for failed loading attempts.
     */
    @SuppressWarnings("nls")
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent type for successfully saved playlists.
     */
    @SuppressWarnings("nls")
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent type for errors and cancellations.
     */
    @SuppressWarnings("nls")
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * This is static so the playlist outlives the service instance. The IntentService stops itself
     * once its queue is empty, and the next request needs the playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    /**
     * This mirrors the value persisted in shared preferences. setStatus always updates both.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Audio472455_PlaylistManager() {
        super(Audio472455_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Results go out only as local broadcasts, so only receivers in this process see them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; other file work and expansion are stopped.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isReading() || loadTask.isWriting())) {
            loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}. This may be null if the service is being restarted after its process has gone away; see
     * {@link android.app.Service#onStartCommand} for details.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                /*
                 * Try to load an existing playlist from the given file.
                 */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0 instead, which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is never opened. It ends in ERROR_LOADING and an error
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns. A playlist read during a
                    // cancelled request is dropped, and currentPlaylist keeps its old value.
                    if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent b = new Intent();
                            b.setAction(ACTION_PLAYLIST_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            currentPlaylist = loadedPlaylist;
                            b.putExtra(EXTRA_FILENAME, filename);
                            b.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(b);
                        }
                    } else {
                        Intent b = new Intent();
                        b.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left. That is NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        b.putExtra(EXTRA_STATUS, status.name());
                        b.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(b);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /*
                 * Try to expand an existing, loaded playlist.
                 */
                final Playlist existingPlaylist = Audio472455_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (existingPlaylist != null) {
                    final String playlistId = existingPlaylist.id;
                    // All four array IDs must be supplied. A missing one defaults to 0, which
                    // names no resource, so getStringArray throws Resources.NotFoundException.
                    final int filesxml = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesxml = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descxml = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesxml = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is set. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is tested once here, before expansion starts. A cancel that
                    // arrives later reaches the running expander through expandTask.cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the existing playlist's id, title and
                            // metadata. Only tracks are added, so the result keeps the same id.
                            expandTask = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expandTask != null) {
                                final String[] files = res.getStringArray(filesxml);
                                final String[] titles = res.getStringArray(titlesxml);
                                final String[] descriptions = res.getStringArray(descxml);
                                final String[] types = res.getStringArray(typesxml);
                                expandTask.description = existingPlaylist.description;
                                expandTask.coverImage = existingPlaylist.coverImage;
                                expandTask.author = existingPlaylist.author;
                                expandTask.category = existingPlaylist.category;

                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancellation takes precedence over a result, so an expanded playlist
                    // produced during a cancel is discarded.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent b = new Intent();
                            b.setAction(ACTION_PLAYLIST_EXPANDED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            b.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(b);
                        }
                        // The save comes after the EXPANDED broadcast. The status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING, with a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                /*
                 * Try to save the current playlist.
                 */
                final Playlist existingPlaylist = Audio472455_PlaylistManager.currentPlaylist;
                final String file = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or a null or empty filename is reported by savePlaylist
                // as ERROR_SAVING.
                savePlaylist(existingPlaylist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancellation is handled in onStartCommand.
                 */
            }
        }
    }

    /**
     * Writes the playlist to the file. On success it sets SAVED and broadcasts PLAYLIST_SAVED. On
     * bad arguments or an IOException it sets ERROR_SAVING and broadcasts an error. Other
     * exceptions propagate.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The task is kept in loadTask so a cancel request can reach it. onDestroy leaves it
            // running while status is SAVING.
            loadTask = new Playlist.PlaylistLoader(p);
            try {
                loadTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent b = new Intent();
                b.setAction(ACTION_PLAYLIST_SAVED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(b);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Cancel requests take effect here at once, since the worker thread may
     * still be busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work that the
        // busy worker thread is doing. Only shown code touches cancelled, and it is never cleared,
        // so every later load or expand on this instance reports a cancellation.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loadTask != null) {
                loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // Stopping leads to onDestroy, which also stops any expansion that is still running or
            // waiting.
            stopSelf();
        }
        // The cancel intent is still queued. The ACTION_CANCEL branch of onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status ends
     * as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loaded;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before opening, so the time spent opening does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                loadTask.open(this, filename);
                if (loadTask.isCancelled()) {
                    loaded = null;
                } else if (loadTask.isFailed()) {
                    loaded = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long lastModified = loadTask.lastModified;
                    // For example, with maxAge 86400000 a file modified 90000000 ms ago is stale.
                    // A timestamp in the future gives a negative age, which also counts as stale.
                    final long msSinceLoading = now - lastModified;
                    if (maxAge <= 0) {
                        loaded = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        if ((msSinceLoading < 0) || (msSinceLoading > maxAge)) {
                            loaded = null;
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loaded = loadTask.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(loaded);
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                loaded = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                loaded = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            loaded = null;
        }
        return loaded;
    }

    /* package */static PlaylistStatus getStatus(final ContextWrapper c) {
        // This reads the persisted value, so it works without a service instance. valueOf throws
        // IllegalArgumentException if the stored name matches no constant, for example after a
        // rename.
        PlaylistStatus s;
        final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            final String st = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(st);
        } else {
            s = PlaylistStatus.UNKNOWN;
        }
        return s;
    }

    private void setStatus(final PlaylistStatus s) {
        this.status = s;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                e.commit();
            }
        }
    }

    /* package */static boolean isExpanding(final ContextWrapper c) {
        // This reflects only the last persisted value, which stays EXPANDING if the process ends
        // during an expansion.
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /* package */static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /* package */static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent b = new Intent();
        b.setAction(ACTION_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is included so receivers can tell a cancellation from a failure.
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(b);
    }

    /* package */static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /* package */static void setPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
}
