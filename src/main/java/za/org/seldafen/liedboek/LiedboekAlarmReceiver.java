package za.org.seldafen.liedboek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.b;

/**
 * Hands each alarm broadcast to b.a with LiedboekDownloaderService. A NameNotFoundException is
 * only logged.
 */
public class LiedboekAlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            b.a(context, intent, LiedboekDownloaderService.class);

        } catch (PackageManager.NameNotFoundException e) {
            Utils.LogMsg(this.getClass().toString(),"onReceive",e.getMessage());
        }

    }


}
