/*
 * Stand-in for DownloaderServiceMarshaller of Google Play's expansion-file downloader library (not
 * served here); this is not that library's code. The proxy's requests do nothing: the licence
 * check has already failed, so there is no download to pause, continue or abort, and the client
 * gets its states from the stub (see DownloaderClientMarshaller).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {

    /**
     * msg is ignored; the library's proxy sends each request as a message through it.
     */
    public static IDownloaderService CreateProxy(Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void requestAbortDownload() {
            }

            @Override
            public void requestPauseDownload() {
            }

            @Override
            public void requestContinueDownload() {
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
            }
        };
    }
}
