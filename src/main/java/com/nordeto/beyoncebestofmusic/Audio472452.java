/*
 * Lists the playlist's tracks and drives their downloads and track info through two background
 * services that answer by local broadcast: the bound AudioCacheService and
 * Audio472452_PlaylistManager. onCreate builds the list, registers the receiver, binds the cache,
 * then asks for the playlist to be loaded. The receiver fills the adapter when a playlist arrives
 * and starts an expansion when none was saved. A tap stores a DetailLoadListener in downloads
 * under the track's URL and queues the download, and the receiver later ends that entry on a done,
 * error or cancel broadcast. Only one track-info read runs at a time, guarded by pendingInfo, with
 * progress and result shown through dialogs 3 and 2.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher screen: the playlist's cover above its tracks. A tap downloads a track into the
 * audio cache; a long press offers its info, deleting its download and cancelling it. Dialog 2
 * shows a track's info, dialog 3 is the progress dialog shown while the info is read.
 */
@SuppressWarnings("deprecation")
public class Audio472452 extends Activity {
    /**
     * The private playlist file: the load request reads it, and expandPlaylist saves the built
     * playlist back to it.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Handed to the cache service with setCurrentFile as soon as the binding connects.
     */
    static final String CACHE_FILE = "audio_cache";

    // Filled by the info callbacks; applyTrackInfo turns them into infoText.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /** Set when infoText changed; onPrepareDialog then puts it into dialog 2. */
    boolean trackInfoUpdated;
    /** The message of the last download failure, shown by handleDownload. */
    String downloadError;

    /**
     * Empty until applyTrackInfo first formats it; onCreateDialog and onPrepareDialog put it into
     * dialog 2.
     */
    private String infoText = "";
    /** The track whose info is being read, so that one read runs at a time. */
    private AudioItem pendingInfo;
    /** Downloads started by a tap, by URL, each waiting for its outcome. */
    private final Map<String, DetailLoadListener> downloads = new HashMap<>();
    /**
     * Null until onServiceConnected, and again after a disconnect or onDestroy; every use in this
     * class checks for null first.
     */
    private AudioCacheService cache;
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager broadcasts;

    /**
     * The binder is cast to LocalBinder to reach the service in this process; the rows are then
     * redrawn because getView showed every track as not downloaded while cache was null.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            cache.setCurrentFile(CACHE_FILE);
            refreshView(Audio472452.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Dispatches on the action: playlist broadcasts refill the list, and cache broadcasts end
     * waiting downloads or redraw the rows.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist playlist = Audio472452_PlaylistManager.getCurrentPlaylist();
                // Cleared first, so an expanded playlist replaces the loaded one instead of being
                // appended to it; a null playlist leaves the list empty.
                adapter.clear();
                if (playlist != null) {
                    adapter.addAll(playlist.tracks);
                }
            } else if (AudioCacheService.BROADCAST_DOWNLOADED.equals(action)
                    || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
                // Matched by the URL in EXTRA_FROM_URI. A URL not tapped here finds no listener
                // and is ignored, and since remove drops the entry, a second broadcast for the
                // same URL is ignored too.
                DetailLoadListener listener = downloads.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
                if (listener != null) {
                    // A broadcast without EXTRA_TO_PATH gives a result whose path is null.
                    listener.onResult(new DownloadResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                }
            } else if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
                // The error may name no URL: it ends each waiting download that the cache marks ERROR.
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // Loops over a copy of the keys because failDownload removes entries from
                // downloads inside the loop.
                for (String url : new ArrayList<>(downloads.keySet())) {
                    CacheItem item = cache != null ? cache.getCacheItem(url) : null;
                    if (item != null && item.status == CacheItem.CacheItemStatus.ERROR) {
                        // Each failed download gets the broadcast message, or download_failed when
                        // there is none, with code -1.
                        failDownload(url, message != null ? message : getString(R.string.download_failed), -1);
                    }
                }
            } else if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)
                    && CacheItem.CacheItemStatus.CANCELLED.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                // Here the cancelled URL comes from EXTRA_FILE, and the status is compared as the
                // enum constant's name.
                failDownload(intent.getStringExtra(AudioCacheService.EXTRA_FILE), getString(R.string.download_cancelled), -3);
            } else if (AudioCacheService.BROADCAST_DELETED.equals(action)) {
                // A deleted file changes a row's downloaded or not-downloaded label, so all rows
                // are redrawn.
                refreshView(Audio472452.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio472452);
        // The status label is worked out again on every draw from cache.isInCache, so refreshView
        // alone is enough after any cache change.
        adapter = new ArrayAdapter<AudioItem>(this, R.layout.track_row) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.track_row, parent, false);
                }
                AudioItem item = getItem(position);
                ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
                ((TextView) row.findViewById(R.id.track_description)).setText(item.description);
                ((TextView) row.findViewById(R.id.track_status)).setText(
                        cache != null && cache.isInCache(item.location) ? R.string.downloaded : R.string.not_downloaded);
                return row;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> download(adapter.getItem(position)));
        // Returning true consumes the long press, so the tap handler does not also start a
        // download.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackMenu(adapter.getItem(position));
            return true;
        });

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DELETED }) {
            filter.addAction(action);
        }
        // Both services' broadcasts carry CATEGORY_DEFAULT, which a filter must name to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(receiver, filter);

        // Binding is asynchronous: until onServiceConnected sets cache, a tap does nothing and
        // every row reads not downloaded.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The reply comes as one of the three playlist broadcasts registered above.
        startService(Audio472452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStop() {
        // Sent on every stop rather than in onDestroy, with EXTRA_ONLY_IF_CHANGED set to true.
        startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate's registration and binding. Clearing pendingInfo makes a tag read
        // still running on its thread fail the check in its runOnUiThread block, so its result is
        // dropped.
        broadcasts.unregisterReceiver(receiver);
        unbindService(connection);
        cache = null;
        pendingInfo = null;
        super.onDestroy();
    }

    /** No saved playlist: a new one is built from the arrays and saved. */
    private void expandPlaylist() {
        // The current playlist is set before the service starts, with id and title from string
        // resources; the request then carries the resource ids of the four arrays, not their
        // contents.
        Audio472452_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        startService(new Intent(Audio472452_PlaylistManager.ACTION_EXPAND, null, this, Audio472452_PlaylistManager.class)
                .putExtra(Audio472452_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audio472452_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audio472452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audio472452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio472452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /**
     * With no bound cache the tap is ignored and no message is shown.
     */
    private void download(AudioItem item) {
        if (cache == null) {
            return;
        }
        // Stored before queueing, so a broadcast for this URL always finds the listener. Tapping
        // the same track twice before the first download ends replaces the first listener, so only
        // the second one gets the outcome.
        downloads.put(item.location, new DetailLoadListener(this, item));
        if (!cache.queueDownload(item.location)) {
            // A refused queue request is failed at once with code -1, just like an error
            // broadcast.
            failDownload(item.location, getString(R.string.download_failed), -1);
        }
    }

    /**
     * Does nothing for a URL that is no longer waiting, so a second error or cancel for the same
     * download shows no second toast. The null result sends handleDownload down its failure path.
     */
    private void failDownload(String url, String message, int code) {
        DetailLoadListener listener = downloads.remove(url);
        if (listener != null) {
            listener.onError(message, code);
            handleDownload(this, listener.item, null);
        }
    }

    private void showTrackMenu(final AudioItem item) {
        CharSequence[] choices = {
                getString(R.string.track_info), getString(R.string.delete_download), getString(R.string.cancel_download) };
        // which follows the order of choices: 0 shows info, 1 deletes the download, 2 cancels it;
        // with no cache, 1 and 2 do nothing.
        new AlertDialog.Builder(this).setTitle(item.title).setItems(choices, (dialog, which) -> {
            if (which == 0) {
                showTrackInfo(item);
            } else if (cache != null && which == 1) {
                cache.deleteCachedFile(item.location);
            } else if (cache != null) {
                cache.cancelDownload(item.location);
            }
        }).show();
    }

    /** A downloaded track's tags are read on a worker thread; other tracks show title and location. */
    private void showTrackInfo(final AudioItem item) {
        // A long press while a read is running is ignored, not queued.
        if (pendingInfo != null) {
            return;
        }
        pendingInfo = item;
        // The progress dialog is shown before either branch, so both paths must dismiss it.
        showDialog(3);
        if (cache == null || !cache.isInCache(item.location)) {
            // run() is called directly, so this runs on the main thread before showTrackInfo
            // returns.
            new DetailLoadRunnable(this, item).run();
            return;
        }
        // The path is taken on the main thread before the worker starts, because onDestroy can set
        // cache to null while the worker runs.
        final String path = cache.getFilePath(item.location);
        new Thread(() -> {
            final TrackInfo info = readTags(path);
            runOnUiThread(() -> {
                if (pendingInfo != item) {
                    return; // the screen was closed meanwhile
                }
                if (info != null) {
                    // On success pendingInfo stays set here; only the failure branch below clears
                    // it.
                    new DetailInfoCallback(this, item).onInfo(info);
                } else {
                    pendingInfo = null;
                    new DetailErrorRunnable(this).run();
                }
            });
        }).start();
    }

    /** Null when the file cannot be read. */
    private static TrackInfo readTags(String path) {
        // Missing tags come back as "" through tag(). If setDataSource throws, for example on an
        // unreadable path, the result is null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths; exceptions from release are swallowed so they cannot replace
                // the returned value.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is built once on its first showDialog and kept, so later info reaches it only
        // through onPrepareDialog.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The flag is cleared after use, so reshowing dialog 2 without new info keeps its text
        // unchanged.
        if (id == 2 && trackInfoUpdated) {
            dialog.setTitle(infoTitle);
            ((AlertDialog) dialog).setMessage(infoText);
            trackInfoUpdated = false;
        }
    }

    /**
     * Lets package code end the one-read-at-a-time lock that showTrackInfo holds.
     */
    static void clearPending(Audio472452 a) {
        a.pendingInfo = null;
    }

    static void applyTrackInfo(Audio472452 a) {
        // Formats artist, album, year, comment and location in that order; the title goes to the
        // dialog title. trackInfoUpdated is not set here, so a caller must set it for a dialog
        // that already exists to pick up the text.
        a.infoText = a.getString(R.string.track_info_text,
                a.infoArtist, a.infoAlbum, a.infoYear, a.infoComment, a.infoLocation);
    }

    static void refreshView(Audio472452 a) {
        a.adapter.notifyDataSetChanged();
    }

    /** A null result, or one without a file, is a failure, told with downloadError. */
    static void handleDownload(Audio472452 a, AudioItem item, DownloadResult result) {
        // A null result and a result without a path both count as failures; a success only redraws
        // the rows.
        if (result == null || result.path == null) {
            String message = a.downloadError != null ? a.downloadError : a.getString(R.string.download_failed);
            Toast.makeText(a, message, Toast.LENGTH_LONG).show();
            // Cleared after use, so the next failure falls back to download_failed unless a new
            // message is set.
            a.downloadError = null;
        }
        refreshView(a);
    }
}
