/*
 * Stand-in for impl.DownloaderService of Google Play's expansion-file downloader library (not
 * served here); this is not that library's code. A subclass gives the licence key, the salt and
 * the alarm receiver, as the library asks. There is no store here to check the licence with, so a
 * started service stops at once without downloading anything.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    /** Extra holding the PendingIntent that opens the app's download screen. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** The app's base64 licence key from the store. */
    public abstract String getPublicKey();

    /** Salt for obfuscating the stored licence response. */
    public abstract byte[] getSALT();

    /** Class name of the receiver that restarts the service on an alarm. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Clients are connected in-process by DownloaderClientMarshaller's stub, not bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
