/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static readStatus-based checks can query progress from any context without a service instance. A
 * loaded or expanded playlist is held in the static currentPlaylist, which expand and save then
 * read as their input, so a load or setCurrentPlaylist must come before them. Cancel requests are
 * caught in onStartCommand on the main thread, ahead of the queue, and set the flags that the
 * worker checks after each step.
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

public class Audio472457_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names share the getPrefix() namespace; calling getPrefix() during
     * static initialisation works because it is a static method returning a constant.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys carry their own literal prefix rather than getPrefix(), so their names do not
     * follow the action namespace.
     */
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every request and every instance: it is replaced on a successful load or expansion
     * and read as the source for expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so an existing
     * file is read whatever its modification time; an intent without this extra gets the one-day
     * default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent uses them on the worker thread; each request replaces them with new
     * instances.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and not cleared in this class, so once true it turns later loads
     * into CANCELLED_LOADING and later expansions into CANCELLED_EXPANDING for the life of this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the not-loaded broadcast copy this name into EXTRA_STATUS, so setStatus
     * must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed, and records
     * the matching status. A cancelled read leaves the status the caller set; a failed one records
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Age is now minus lastModified; for example, a file modified 25 h ago checked
                // against the 24 h default gives 90000000 > 86400000, so the status is STALE and
                // nothing is read.
                long now = System.currentTimeMillis();
                playlistStore.open(Audio472457_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long playlistAgeMillis = now - playlistStore.lastModified;
                    // A negative age, meaning a modification time later than now, also counts as
                    // stale; a maxAgeMillis of 0 or less skips the check entirely.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(Audio472457_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist whose load is then reported
                        // as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Reached for IO errors other than a missing file, because FileNotFoundException
                // extends IOException and is caught first.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
     * broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Replacing the shared loader lets cancel requests reach the writer, while
                // onDestroy leaves it alone as long as status is SAVING.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    playlistStore.write(Audio472457_PlaylistManager.this, filename);
                    // Status is SAVED before the broadcast, so receivers that call readStatus see
                    // the final state.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    // Notify playlist was saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new value is stored and visible to readStatus before
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.nordeto.beyoncebestofmusic.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must match a
     * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.nordeto.beyoncebestofmusic.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public Audio472457_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio472457_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.nordeto.beyoncebestofmusic.Audio472457.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests use as their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.currentPlaylist = playlist;
	}

    /**
     * Carries the current status name; the filename and playlist id extras are added only when not
     * null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks see only the last persisted status, so a request that ends without a later
     * setStatus leaves, for example, LOADING stored and this returning true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so every broadcast
     * path can use it.
     */
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loader
        if (status != PlaylistStatus.SAVING) {  // do not cancel playlist being saved
            // Only an active read or write is cancelled, and none while saving, so a file write
            // already under way can finish.
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Cancel expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stops an expansion that is still pending or running when the service is destroyed.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread with one intent at a time in arrival order, so a load queued
        // before an expand finishes first and sets the currentPlaylist that the expand reads.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so an empty filename moves the status
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default is one day (24 × 60 × 60 × 1000), but createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first and wins over a loaded playlist: the cancel
                    // flag, a cancelled loader, or a cancelled expander left over from an earlier
                    // expansion all give CANCELLED_LOADING.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // not loaded
                        // Send status as not loaded broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The local copy pins the source, so a concurrent setCurrentPlaylist or the
                // reassignment below cannot change it during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must send all four resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then records ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Let's expand the playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // The result keeps the source id and title, and the following lines
                            // copy description, cover image, author and category before tracks are
                            // added from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Expander expand new playlist from the existing playlist
                                expander.description = sourcePlaylist.description;
                                expander.coverImage = sourcePlaylist.coverImage;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled by onStartCommand or onDestroy during the build is
                    // reported as CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        // AudioService receives the expanded playlist. currentPlaylist is replaced
                        // by it below.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update playlist in library
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Notify playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Check if we must save the playlist
                        if (saveAfterExpanding) {
                            // The save runs after AudioService and the EXPANDED broadcast, so the
                            // status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING, and a
                            // failed save leaves the expansion and currentPlaylist in place.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources or
                        // build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // error, nothing to  expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio472457_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here because this runs on the main thread right away, while the worker may
            // still be busy with an earlier request that checks the flags set below.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loader
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                // Cancel expander
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, so onDestroy runs, while the worker's current request
                // continues until it sees the cancel flags.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
