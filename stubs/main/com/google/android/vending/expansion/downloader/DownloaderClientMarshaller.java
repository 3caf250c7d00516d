/*
 * Stand-in for DownloaderClientMarshaller of Google Play's expansion-file downloader library (not
 * served here); this is not that library's code. There is no store to check the licence against
 * and nothing is ever downloaded: a client that connects is told STATE_FETCHING_URL and then
 * STATE_FAILED_UNLICENSED, as the library reports a licence check that does not pass.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * NO_DOWNLOAD_REQUIRED when a main expansion file of this package is in Helpers.getSaveFilePath.
     * Otherwise the service is started to check the licence and LVL_CHECK_REQUIRED is returned;
     * DOWNLOAD_REQUIRED (a licence check that passed earlier) never happens here.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        // Finds any main.*.<package>.obb file by name alone; the library's version consults its
        // downloads database instead of listing the folder.
        String prefix = "main.";
        String suffix = "." + context.getPackageName() + ".obb";
        String[] names = new File(Helpers.getSaveFilePath(context)).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix) && name.endsWith(suffix)) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        Intent serviceIntent = new Intent(context, serviceClass);
        serviceIntent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(serviceIntent);
        return LVL_CHECK_REQUIRED;
    }

    /** For an alarm broadcast: takes the notification's pending intent from its extras. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    /**
     * serviceClass is ignored here; the library's stub binds to that service on connect.
     */
    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client);
    }

    /**
     * Connects the client in-process instead of binding the service. Every call to the client is
     * posted to the main looper, and a disconnect drops the calls not yet made.
     */
    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Messenger mMessenger = new Messenger(mHandler);
        private boolean mConnected;

        Stub(IDownloaderClient client) {
            mClient = client;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            if (mConnected) {
                return;
            }
            mConnected = true;
            // Messages sent through this messenger reach a Handler with no handling code, so they
            // are dropped; the library gives the client the bound service's messenger.
            final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.onServiceConnected(serviceMessenger);
                }
            });
            postState(IDownloaderClient.STATE_FETCHING_URL);
            postState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }

        @Override
        public void disconnect(Context c) {
            mConnected = false;
            mHandler.removeCallbacksAndMessages(null);
        }

        private void postState(final int state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.onDownloadStateChanged(state);
                }
            });
        }
    }
}
