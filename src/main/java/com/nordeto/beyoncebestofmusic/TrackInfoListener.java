/*
 * Callback that receives one TrackInfo through onInfo.
 */
package com.nordeto.beyoncebestofmusic;

interface TrackInfoListener {
    void onInfo(TrackInfo info);
}
