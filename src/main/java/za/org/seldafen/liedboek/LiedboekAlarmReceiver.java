/*
 * Receives alarm broadcasts and lets the expansion-file downloader library restart
 * LiedboekDownloaderService if a download still needs it.
 */
package za.org.seldafen.liedboek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Hands each alarm broadcast to DownloaderClientMarshaller.startDownloadServiceIfRequired with LiedboekDownloaderService. A NameNotFoundException is
 * only logged.
 */
public class LiedboekAlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, LiedboekDownloaderService.class);

        } catch (PackageManager.NameNotFoundException e) {
            // Only this exception is caught; after logging it, the broadcast is left without
            // further handling.
            Utils.LogMsg(this.getClass().toString(),"onReceive",e.getMessage());
        }

    }


}
