/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to client components as local broadcasts. Every step records a
 * PlaylistStatus through setStatus, which also persists it in shared preferences, so the static
 * readStatus helpers can report progress without a service instance. The playlist being worked on
 * is held in a static field: successful loads and expansions replace it, and expand and save read
 * it, so a playlist must be loaded or set before those actions are useful. A cancel intent is
 * intercepted in onStartCommand on the main thread, which flags the running loader or expander,
 * and onHandleIntent checks those flags once the work returns.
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

/**
 * Background service to manage playlist load/save and expand operations. Uses a local broadcast
 * manager to send messages to client components when the status changes.
 */
public class Audio472459_PlaylistManager extends IntentService {

    // Action names
    private static final String ACTION_LOAD   = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.action.CANCEL";

    // Extras for intents sent to the service and for broadcasts
    private static final String EXTRA_FILENAME             = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID          = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID         = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less disables the age check in loadPlaylist, so the file is read whatever
     * its age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the expand action, and ignored there when the filename extra is the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras to include in broadcast intents
    private static final String EXTRA_STATUS = "com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS";

    // Messages sent to client components via a local broadcast manager
    private static final String BROADCAST_ERROR = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Set when a cancel action has been received
    private volatile boolean cancelled;

    /**
     * Name of the shared preferences file where setStatus stores the status under the key "STATUS"
     * and readStatus reads it back.
     */
    private static final String PREF_KEY = "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed in long arithmetic; used only when a
     * load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;

    /**
     * Return the prefix of this service's action and broadcast names
     */
    public static String getActionPrefix() {
        // Action and broadcast names start with this string; the extra names use a different
        // prefix and do not.
        return "com.nordeto.beyoncebestofmusic.Audio472459.PlaylistManager.";
    }

    /**
     * Return an intent that triggers a load operation on the playlist manager
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 makes loadPlaylist skip its staleness check, so a load started from
        // this intent reads the file whatever its age.
        return new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    }

    /**
     * Return the current status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf needs the stored string to be a PlaylistStatus constant name, which holds
            // because setStatus stores status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static so that it outlives the service instance, which stops once its queue is empty; the
     * getter, setter and both success broadcasts share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read both fields on the main thread to cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Return true if the playlist manager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so callers need no running instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load, but not a save operation that is already running
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Cancel a running expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here; the one-day default applies only to
                // intents built without this extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if ((filename != null) && !("".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Because && binds tighter than ||, this is true when the service flag, the
                    // loader or the expander reports cancellation; a null loader or expander
                    // contributes false.
                    if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING and the filename.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Let clients know that the playlist has been loaded
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Loading failed, but was not cancelled
                        Intent notLoadedIntent = new Intent();
                        // Failures that were not cancelled get their own broadcast rather than the
                        // error broadcast.
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with tracks from resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; when there is none, the else
                // branch at the end reports ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four array ids: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save the expanded playlist afterwards if requested
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is rejected here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // The flag is set by onStartCommand when a cancel intent arrives before this
                    // point.
                    if (cancelled) {
                        // Expansion was cancelled before it started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Each expansion replaces the expander field, so a cancel intent or
                            // onDestroy targets this one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The metadata is copied so the expanded playlist keeps the same
                                // metadata as the current one.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.coverImage = playlist.coverImage;
                                // A null result from build is treated as a failure below.
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so an expansion cancelled while running
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // The order is: record EXPANDED, notify AudioService, broadcast (which
                        // replaces the current playlist), then save if requested; the save leaves
                        // SAVED or ERROR_SAVING as the final stored status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(result);
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; savePlaylist reports ERROR_SAVING when it is
                // null or the filename is null or empty.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once even while the worker is busy with another intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Set cancellation flag and stop the service
            cancelled = true;
            // If loading is running, cancel it
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            // If expanding is running, cancel it
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which repeats the cancel checks.
            stopSelf();
        }
        // The superclass queues every intent for the worker thread, cancel included;
        // onHandleIntent simply returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from the given file. A file older than maxAge
     * (when maxAge is positive) is treated as stale and not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field before open so that a cancel arriving during open can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.lastModified;
                    // Example: with maxAge 86,400,000 and a file last modified 90,000,000 ms
                    // before now, age exceeds maxAge, so the status becomes STALE and null is
                    // returned; a negative age also counts as stale unless maxAge is zero or less.
                    if ((maxAge <= 0) || ((age >= 0 && (age <= maxAge)))) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException, so this catch comes first to
                // map a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save a playlist with a given filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer; onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the failure
                // report below.
                return;
            } catch (IOException writeEx) {
                writeEx.printStackTrace();
            }
        }

        // Save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or a write that threw
        // IOException.
        broadcastError(filename, null);
    }

    /**
     * Set the current status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, and the broadcast methods read it for their status extra, so
        // callers set the status before broadcasting.
        this.status = status;
        // Store the status in shared preferences so that readStatus can see it
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before setStatus
                // returns and the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Send a playlist error broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, which is why every caller sets an error or cancel
        // status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Send a playlist loaded broadcast
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the loaded one.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Send a playlist saved broadcast
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Send a playlist expanded broadcast
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before the broadcast is sent.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

}
