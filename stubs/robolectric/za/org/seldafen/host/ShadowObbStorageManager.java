/*
 * Keeps mount state in a static map from each raw path to its unpacked cache folder, which reset
 * empties between tests.
 */
package za.org.seldafen.host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the device's OBB mounting (StorageManager.mountObb and friends), which Robolectric lacks.
 * A mount unpacks the expansion file (a zip archive) into a folder of the app's cache and reports MOUNTED to
 * the listener on the main thread, as a device does; an unmount removes it and reports UNMOUNTED.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager
{
    private static final Map<String, String> mounted = new HashMap<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener)
    {
        int state;
        if (mounted.containsKey(rawPath))
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        else
        {
            File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + new File(rawPath).getName());
            try
            {
                unpack(new File(rawPath), folder);
                mounted.put(rawPath, folder.getAbsolutePath());
                state = OnObbStateChangeListener.MOUNTED;
            }
            catch (IOException e)
            {
                state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            }
        }
        report(listener, rawPath, state);
        return true;
    }

    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener)
    {
        // The force flag is ignored here, unlike Android, where it decides whether processes still
        // using the OBB's files are killed so the unmount can go ahead.
        report(listener, rawPath, mounted.remove(rawPath) != null ? OnObbStateChangeListener.UNMOUNTED
                : OnObbStateChangeListener.ERROR_NOT_MOUNTED);
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath)
    {
        return mounted.containsKey(rawPath);
    }

    @Implementation
    protected String getMountedObbPath(String rawPath)
    {
        return mounted.get(rawPath);
    }

    @Resetter
    public static void reset()
    {
        ShadowStorageManager.reset();
        mounted.clear();
    }

    private static void report(final OnObbStateChangeListener listener, final String path, final int state)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onObbStateChange(path, state);
            }
        });
    }

    private static void unpack(File archive, File folder) throws IOException
    {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive)))
        {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory())
                    continue;
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file))
                {
                    for (int n; (n = zip.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            }
        }
    }
}
