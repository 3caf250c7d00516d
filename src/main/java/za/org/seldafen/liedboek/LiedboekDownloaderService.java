/*
 * Supplies the app-specific settings that the expansion-file downloader library asks its service
 * for: the licence key, the salt it uses when storing licence responses, and the receiver that its
 * scheduled alarms are sent to.
 */
package za.org.seldafen.liedboek;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion-file download service, started through DownloaderClientMarshaller by
 * DownloadViewActivity and LiedboekAlarmReceiver. It holds no licence key, so the store's licence
 * check cannot pass and no file is downloaded.
 */
public class LiedboekDownloaderService extends DownloaderService {

    // No licence key is kept in the app.
    private static final String PUBLIC_KEY = "";

    // Salt for the stored licence response; any fixed bytes do.
    private static final byte[] SALT = new byte[] {
            12, -7, 33, 5, -64, 90, -18, 41, 7, -3,
            58, -101, 24, 66, -42, 9, 111, -77, 2, 30
    };

    @Override
    public String getPublicKey() {
        return PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    /**
     * Read from the class object, so renaming LiedboekAlarmReceiver keeps this name in step.
     */
    @Override
    public String getAlarmReceiverClassName() {
        return LiedboekAlarmReceiver.class.getName();
    }
}
