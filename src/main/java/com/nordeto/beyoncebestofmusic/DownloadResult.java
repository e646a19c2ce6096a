/*
 * Carries the path that handleDownload checks; a null path counts as a failure.
 */
package com.nordeto.beyoncebestofmusic;

/** A finished download: where the cache keeps the file. */
final class DownloadResult {
    final String path;

    DownloadResult(String path) {
        this.path = path;
    }
}
