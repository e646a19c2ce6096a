/*
 * Only groups DownloadListener, whose two methods report how one download ended; onError gives a
 * message and an int code.
 */
package com.nordeto.beyoncebestofmusic;

interface TrackSourceListener {
    /** Told how one download ended: onResult when the file is in the cache, else onError. */
    interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String msg, int code);
    }
}
