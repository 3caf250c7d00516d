/*
 * Removes this app's OBB expansion files for versions 0 up to maxVersionToDelete from external
 * storage, then stores whether that worked as a boolean under cleanupIdentifier in the
 * SettingsFile preferences. doCleanup is the entry point: it lists the files, deletes unmounted
 * ones at once and queues mounted ones. handleNextMountedFile then unmounts each queued file
 * through StorageManager, deletes it in the unmount callback and recurses to the next.
 * cleanupSuccess starts true and any failure clears it; writeStatus persists it once, when a run
 * ends.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class DeleteOldObbHelper {

    public static final String PREFS_NAME = "SettingsFile";
    private static final String EXP_PATH = "/Android/obb/";

    /**
     * Queue of mounted OBB paths, created by doCleanup and consumed from the front; null before
     * doCleanup runs.
     */
    ArrayList<String> mountedObbs;
    Context mContext;
    private String cleanupIdentifier;
    /**
     * Boxed, so it is null until doCleanup sets it; writeStatus unboxes it.
     */
    Boolean cleanupSuccess;
    /**
     * Passed to getAPKExpansionFiles as the bound for both main and patch versions.
     */
    int maxVersionToDelete;


     public DeleteOldObbHelper(Context context, int maxVersion, String cleanupIdentifier) {
        mContext = context;
        this.cleanupIdentifier = cleanupIdentifier;
        maxVersionToDelete = maxVersion;
    }


    /**
     * Collects the paths of existing main and patch OBB files of this app
     * for versions 0 up to and including mainVersion.
     *
     * @return the paths of the OBB files found
     */
     static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        String packageName = ctx.getPackageName();
        Vector<String> ret = new Vector<String>();

        // Only fully mounted storage is searched; otherwise an empty array is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Build the full path to this app's OBB file
            String path = Environment.getExternalStorageDirectory().toString()
                    + EXP_PATH + packageName;
            File root = new File(path);

            // Checks each version from 0 to mainVersion inclusive. For example, mainVersion 2 and
            // patchVersion 2 test main.0, patch.0, main.1, patch.1, main.2 and patch.2. A version
            // of 0 or less adds no file of that kind, and a negative mainVersion skips the loop
            // entirely.
            for (int i=0; i<= mainVersion; i++) {
                if (root.exists()) {
                    if (mainVersion > 0) {
                        String strMainPath = root + File.separator + "main." + i + "." + packageName + ".obb";
                        File main = new File(strMainPath);
                        if (main.isFile()) ret.add(strMainPath);
                    }
                    if (patchVersion > 0) {
                        String strPatchPath = root + File.separator + "patch." + i + "." + packageName + ".obb";
                        File patch = new File(strPatchPath);
                        if (patch.isFile()) ret.add(strPatchPath);
                    }
                }
            }
        }

        String[] retArray = new String[ret.size()];
        ret.toArray(retArray);
        return retArray;
    }

    private void handleNextMountedFile() {
        if (mountedObbs.size() > 0) {
            Utils.LogMsg(this.getClass().toString(),"handleNextMountedFile","attempting to delete mounted obb = " + mountedObbs.get(0));

            StorageManager sman = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            // The result arrives later on the listener, which continues the chain; force is true,
            // so the unmount is requested even while the OBB is in use.
            sman.unmountObb(mountedObbs.get(0), true, new OnObbStateChangeListener() {
                @Override
                public void onObbStateChange(String path, int state) {
                    super.onObbStateChange(path, state);
                    // Only a confirmed UNMOUNTED state leads to deletion; any other state counts
                    // as a failure and leaves the file in place.
                    if (state==OnObbStateChangeListener.UNMOUNTED) {
                        Utils.LogMsg(this.getClass().toString(),"DeleteOldObbHelper","unmount success so deleting");
                        if (!deleteFile(mountedObbs.get(0))) {
                            cleanupSuccess = false;
                        }
                    }
                    else {
                        Utils.LogMsg(this.getClass().toString(),"DeleteOldObbHelper","unmount failed so existing");
                        cleanupSuccess = false;
                   }
                    // Must follow the get(0) calls above; the recursion then handles the next file
                    // or, once the queue is empty, writes the status.
                    mountedObbs.remove(0);
                    handleNextMountedFile();
                }
            });
        }
        else {
            Utils.LogMsg(this.getClass().toString(),"","no more obbs to delete. cleanup success = " + cleanupSuccess.toString());
            writeStatus();
        }
    }


    /**
     * Also accepts read-only storage, unlike doCleanup and getAPKExpansionFiles, which require
     * MEDIA_MOUNTED.
     */
    public static boolean isExternalStorageAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        Utils.LogMsg("ObbUtils","isExternalStorageAvailable","external storage state="+externalStorageState);


        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)
                            || (externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
            Utils.LogMsg("ObbUtils","isExternalStorageAvailable","returning true");

            return true;
        }
        Utils.LogMsg("ObbUtils","isExternalStorageAvailable","returning false");

        return false;
    }

    private Boolean deleteFile(String path) {
         try {
             Utils.LogMsg( this.getClass().toString(), "deleteFile", "deleting " + path);
             File f = new File(path);
             // False if the file is missing or could not be removed; thrown exceptions also become
             // false.
             return f.delete();
         }
         catch (Exception ex) {
             Utils.LogMsg( this.getClass().toString(), "deleteFile", "ERROR: failed to delete - " + ex.getMessage());
             return false;
         }
    }

    private void writeStatus() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply saves asynchronously; each identifier keeps its own flag.
        editor.putBoolean(cleanupIdentifier, cleanupSuccess);
        editor.apply();
    }

    public void doCleanup() {
        // Without writable storage, where getAPKExpansionFiles searches, no status is written, so
        // the preference key stays absent rather than false and the cleanup runs again later.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return;

        // Nothing sets it back to true, so it is stored true only if no step failed.
        cleanupSuccess = true; //default to positive
        String[] expansions = getAPKExpansionFiles(mContext,maxVersionToDelete, maxVersionToDelete);
        // Finding nothing counts as success and is stored as true.
        if (expansions.length == 0) {
            Utils.LogMsg( this.getClass().toString(),"DeleteOldObbHelper","no obbs found to be deleted");
            writeStatus();
            return;
        }

        Utils.LogMsg( this.getClass().toString(),"DeleteOldObbHelper","found " + Integer.toString(expansions.length) + " that must be deleted");
        ArrayList<String> filesToDelete = new ArrayList<String>();
        for (int i=0;i < expansions.length; i++) {
            filesToDelete.add(expansions[i]);
        }
        Utils.LogMsg( this.getClass().toString(),"DeleteOldObbHelper","created list of files to delete");

        mountedObbs = new ArrayList<String>();

        try {
            StorageManager sman = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
            for (String s : filesToDelete) {
                // Mounted files are only queued here, so they get unmounted before they are
                // deleted.
                if (sman.isObbMounted(s)) {
                    mountedObbs.add(s);
                }
                else {
                    if (!deleteFile(s)) {
                        cleanupSuccess = false;
                        Utils.LogMsg( this.getClass().toString(), "DeleteOldObbHelper", "Failed to delete " + s);
                    }
                    else {
                        Utils.LogMsg( this.getClass().toString(), "DeleteOldObbHelper", "Successfully deleted " + s);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Records failure and returns before the mounted queue is processed; files already
            // deleted in the loop stay deleted.
            Utils.LogMsg(this.getClass().toString(),"DeleteOldObbHelper","Error getting sman and checking mount -- " + ex.getMessage());
            cleanupSuccess = false;
            writeStatus();
            return;
        }
        // Starts the asynchronous chain; with an empty queue, it writes the status at once.
        handleNextMountedFile();
    }
}
