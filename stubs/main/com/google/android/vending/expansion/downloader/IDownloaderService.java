/*
 * Stand-in for IDownloaderService of Google Play's expansion-file downloader library (not served
 * here); this is not that library's code. Only the requests DownloadViewActivity makes.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    /** Tells the service which messenger reaches the client. */
    void onClientUpdated(Messenger clientMessenger);
}
