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
 * An IntentService, so LOAD, EXPAND and SAVE intents run one at a time on a single worker thread.
 * CANCEL is also caught in onStartCommand on the main thread, so it takes effect without waiting
 * behind queued work.
 */
public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance. The this.loadedPlaylist assignments
     * in onHandleIntent write this shared field.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Determine if the stored status of this playlist manager says a playlist is being expanded.
     *
     * @param context the Android context you are calling this method from
     * @return true or false according to if playlist expansion is in progress or not
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if this playlist manager is currently loading or expanding a playlist.
     *
     * @param context the Android context you are calling this method from
     * @return true or false according to if playlist loading or expanding is in progress or not
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if this playlist manager is currently saving or expanding a playlist.
     *
     * @param context the Android context you are calling this method from
     * @return true or false according to if playlist saving or expanding is in progress or not
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the status of this playlist manager as stored in its shared preferences.
     *
     * @param context the Android context you are calling this method from
     * @return the playlist status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status lives in shared preferences so the static is* methods can read it without a
        // running instance. It holds the last value written, which can be left over from an
        // earlier run.
        final SharedPreferences settings = context.getSharedPreferences("com.nordeto.beyoncebestofmusic.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            // The stored string must be a PlaylistStatus name, because valueOf throws
            // IllegalArgumentException for anything else.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the broadcast and action prefix for this playlist manager. All broadcast(s) and action(s) use this prefix.
     *
     * @return the broadcast and action prefix for this playlist manager.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string is this prefix plus a suffix such as "action.LOAD".
        // Senders and receivers must build them the same way.
        return "com.nordeto.beyoncebestofmusic.Audio472461.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio472461_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio472461_PlaylistManager.class);
        intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any successfully read
        // file is accepted.
        intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or the file is missing. Only the
     * stale, missing, failed and IO-error paths set a status here; onHandleIntent sets the
     * cancelled status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();

                //Load the playlist:
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    loadedPlaylist = null;
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    //How far in the past (or future) was the last modified time/date for the playlist?
                    long ageMillisecs = start - loader.lastModified;
                    // Age is start minus lastModified. For example, start 10,000 and lastModified
                    // 4,000 gives an age of 6,000 ms, which is stale when the max is 5,000.
                    if (maxAgeMillisecs > 0) {
                        // A negative age means the file's modified time is after the load began,
                        // and that is also treated as stale.
                        if (ageMillisecs < 0) {
                            setStatus(PlaylistStatus.STALE);
                            loadedPlaylist = null;
                        } else {
                            if (ageMillisecs > maxAgeMillisecs) {
                                setStatus(PlaylistStatus.STALE);
                                loadedPlaylist = null;
                            } else {
                                //The playlist is fresh, instantiate it for use:
                                loadedPlaylist = loader.read(this);
                                setStatus(PlaylistStatus.FRESH);
                                //Tell the audio service that the playlist has been loaded:
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                            }
                        }
                    } else {
                        //The playlist is fresh, instantiate it for use:
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        //Tell the audio service that the playlist has been loaded:
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This must stay ahead of the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching the file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving. This is why onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and the persisted copy. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences settings = getSharedPreferences("com.nordeto.beyoncebestofmusic.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error status, so callers must call setStatus before
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A SAVING status means the loader field is writing a file, so it is only stopped during a
        // load.
        if (status != PlaylistStatus.SAVING) {
            //Stop a load that is still in progress, unless a save is running:
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches running work
        // instead of waiting for it to finish.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio472461_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing shown resets this flag. Once set, every later LOAD or EXPAND handled by
                // this instance reports a cancellation.
                cancelled = true;
                if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (expander != null) expander.cancel();
                // stopSelf() with no start id ends the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio472461_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // Written first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000
                // ms, which is one day.
                final long maxAgeMillisecs = intent.
                        getLongExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result. A cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist == null) {
                            //The playlist could not be loaded:
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            //Loaded playlist is not null. Replace the previous playlist with it.
                            this.loadedPlaylist = loadedPlaylist;

                            //Now let's tell whoever is interested that the playlist has been loaded:
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the shared static playlist, so a LOAD must have succeeded
                // first in this process.
                final Playlist loadedPlaylist = this.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = loadedPlaylist.id;
                    // All four resource ids default to 0 when missing, and getStringArray(0)
                    // throws Resources.NotFoundException. Callers must supply every id.
                    final int filesResId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // saveAfterExpanding is true for a null filename when the extra is set.
                    // savePlaylist then reports ERROR_SAVING.
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.coverImage = loadedPlaylist.coverImage;
                                expander.category = loadedPlaylist.category;
                                // The new playlist keeps the loaded playlist's id, title,
                                // description, author, image and category, and adds the tracks
                                // from the resource arrays.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            //Tell the audio service that the playlist has been expanded:
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            //Expanded playlist is not null. Replace the previous playlist with it.
                            this.loadedPlaylist = expandedPlaylist;

                            //Now let's tell whoever is looking that the expanded playlist is ready for use:
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            // The save only runs after the EXPANDED broadcast, and it saves the
                            // expanded playlist rather than the earlier one.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ((Audio472461_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Set before savePlaylist so that an onDestroy arriving now leaves the loader
                // alone. The playlist saved is the shared static one, and null gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.nordeto.beyoncebestofmusic.PlaylistManager.extra.FILENAME"));
            } else if ((Audio472461_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //Cancellation is handled in onStartCommand.
            }
        }
    }
}
