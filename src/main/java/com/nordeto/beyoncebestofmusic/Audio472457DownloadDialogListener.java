package com.nordeto.beyoncebestofmusic;

final class Audio472457DownloadDialogListener implements Audio472455_DialogCallbacks.DialogListener {
    final Audio472457 owner;
    final AudioItem item;

    Audio472457DownloadDialogListener(Audio472457 owner, AudioItem i) {
        this.owner = owner;
        item = i;
    }

    @Override
    public void onStatus(final String result, final int resultCode) {
        // Only result codes -3 and -1 update the status message. All other codes are ignored.
        if ((resultCode == -3) || (resultCode == -1)) {
            owner.statusMessage = result;
        }
    }

    @Override
    public void onResult(final AudioResult contents) {
        Audio472457.access$3300(owner, item, contents);
    }
}
