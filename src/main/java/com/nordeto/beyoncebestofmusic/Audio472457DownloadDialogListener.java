/*
 * Forwards download callbacks for one item to its owner: each result goes to the owner's static
 * download handler together with that item.
 */
package com.nordeto.beyoncebestofmusic;

final class Audio472457DownloadDialogListener implements TrackSourceListener.DownloadListener {
    final Audio472452 owner;
    final AudioItem item;

    Audio472457DownloadDialogListener(Audio472452 owner, AudioItem i) {
        this.owner = owner;
        item = i;
    }

    @Override
    public void onError(final String message, final int resultCode) {
        // Only these two result codes store the message; any other code leaves downloadError
        // untouched.
        if ((resultCode == -3) || (resultCode == -1)) {
            owner.downloadError = message;
        }
    }

    @Override
    public void onResult(final DownloadResult contents) {
        Audio472452.handleDownload(owner, item, contents);
    }
}
