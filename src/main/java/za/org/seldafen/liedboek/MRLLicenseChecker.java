/*
 * Decides whether a stored license key is still valid and reports the outcome to a listener.
 * checkLicense rejects an empty key, then compares a known yyyy/MM/dd expiry date with today; an
 * expired or unreadable date can lead to an online check. That check runs on an AsyncTask:
 * downloadFile saves a zip from HTTP into the cache directory, processZip extracts it and looks up
 * the key's row in the first CSV it finds to replace mrlExpiryDate, and onPostExecute rechecks
 * that date with online retry turned off, so the flow cannot loop. mrlExpiryDate and tmpFile are
 * shared by the UI-thread and background steps.
 */
package za.org.seldafen.liedboek;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MRLLicenseChecker{
    /**
     * Statuses passed to the listener; this class never sends CHECKING.
     */
    public enum LICENSESTATUS
    {
        VALID,
        EXPIRED,
        INVALID,
        CHECKING,
        ERROR
    }
    private Context mContext;
    private String mrlLicenseKey = "";
    /**
     * Empty means unknown and sends checkLicense straight to the online lookup; processZip
     * overwrites it from the CSV, and a failed download clears it.
     */
    private String mrlExpiryDate="";
    private final String fileURL = "http://apps.licenses.example/wp-content/uploads/sites/76/KerkmusiekMRL/mrlLicense.zip";
    private File tmpFile;
    private final String password="ZIP_PASSWORD_PLACEHOLDER";
    /**
     * SimpleDateFormat pattern; a parsed date is midnight at the start of that day in local time.
     */
    private final String dateFormat = "yyyy/MM/dd";
    private final String seperator = ";";
    private final int licenseKeyColumn = 0;
    /**
     * With a semicolon separator, the key sits in the first field and the expiry in the fifth, so
     * a matching row needs at least five fields, for example "KEY;a;b;c;<date>".
     */
    private final int expiryDateColumn = 4;

    /**
     * Receives every outcome, always through notifyLicenseValid or notifyLicenseInvalid.
     */
    private MRLLicenseCheckListener listener;

    /**
     * Only stores state; nothing runs until checkLicense. Key and expiry date must be non-null,
     * since both are later tested with isEmpty; pass empty strings when unknown.
     */
    public MRLLicenseChecker(Context context, String licenseKey, String expiryDate, MRLLicenseCheckListener listener){
        Utils.LogMsg(getClass().toString(), "MRLLicenseChecker", "entered");
        this.mContext = context;
        this.mrlExpiryDate = expiryDate;
        this.mrlLicenseKey = licenseKey;

        this.listener = listener;
    }

    /**
     * Most recent background check; setupOnlineCheck replaces it without cancelling one that is
     * still running.
     */
    private DownloadAsyncTask downloadAsyncTask;


    /**
     * forcedNetWorkCheck lets a user-started check go online even when the stored lastCheckValid
     * flag is false.
     */
    public  void checkLicense(boolean forcedNetWorkCheck){
        //theres no licenseky so no point
        if (mrlLicenseKey.isEmpty()){
            Utils.LogMsg(getClass().toString(), "checkLicense", "no license key");
            notifyLicenseInvalid(LICENSESTATUS.INVALID);
        } else {
            //we have an expiry date
            if (!mrlExpiryDate.isEmpty()){
                // retryOnline is true here so an expired or unreadable local date can still be
                // confirmed online.
                checkKnownExpiryDate(true, forcedNetWorkCheck);
            } else{
                Utils.LogMsg(getClass().toString(), "checkLicense", "No expiry date set so checking online" );
                setupOnlineCheck();
            }

        }
    }

    /**
     * retryOnline allows a fallback to the download; forceRetry overrides a false lastCheckValid.
     * After a download this is called with both false, so its answer is final.
     */
    private void checkKnownExpiryDate(boolean retryOnline, boolean forceRetry){
        if (mrlExpiryDate.isEmpty()){
            Utils.LogMsg(getClass().toString(), "checkKnownExpiryDate", "no license key");
            notifyLicenseInvalid(LICENSESTATUS.INVALID);
        }
        else{
            Utils.LogMsg(getClass().toString(), "checkKnownExpiryDate", "checking...");
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            try{
                Date expiryDate = sdf.parse(mrlExpiryDate);
                Date today = new Date();
                // Because the expiry parses to midnight, any moment on the expiry day itself is
                // already after it and counts as expired.
                if (today.compareTo(expiryDate) > 0) {
                    Utils.LogMsg("Utils", "checkMrlLicense", "mrl license expired");
                    if (retryOnline){
                        SharedPreferences sharedPref = mContext.getSharedPreferences
                                ("SettingsFile", Context.MODE_PRIVATE);
                        // Missing flag reads as false, so without a stored valid result an expired
                        // date is only checked online when forced.
                        boolean lastCheckValid = sharedPref.getBoolean("lastCheckValid",false);

                        if (lastCheckValid){
                                Utils.LogMsg(getClass().toString(), "checkKnownExpiryDate", "Checking online as last known state was valid");
                                setupOnlineCheck();
                        } else{
                            //last check was not valid,
                            //if forced online we can try again, Otherwise we must not try again
                            if (forceRetry){
                                Utils.LogMsg(getClass().toString(), "checkKnownExpiryDate", "Must force an online check as user initiated");
                                setupOnlineCheck();
                            }
                            else{
                                Utils.LogMsg(getClass().toString(), "checkKnownExpiryDate", "License known to be expired from previous check so not checking online");
                                notifyLicenseInvalid(LICENSESTATUS.EXPIRED);
                            }
                        }

                    }else{
                        notifyLicenseInvalid(LICENSESTATUS.EXPIRED);
                    }
                } else{
                    Utils.LogMsg(getClass().toString(), "checkMrlLicense", "mrl license valid");
                    notifyLicenseValid();
                }
            } catch (Exception e){
                Utils.LogMsg("Utils", "checkMrlLicense", "MRL exopry date not in a supported format");
                if (retryOnline){
                    setupOnlineCheck();

                }else
                {
                    notifyLicenseInvalid(LICENSESTATUS.ERROR);
                }

            }
        }
    }

    /**
     * Builds a new task each time because an AsyncTask instance can execute only once.
     */
    private void setupOnlineCheck(){
        if (downloadAsyncTask != null){
            downloadAsyncTask = null;
        }
        downloadAsyncTask = new DownloadAsyncTask();
        downloadAsyncTask.execute();
    }

    /**
     * Download and zip parsing run off the UI thread; onPostExecute runs on the UI thread, so the
     * listener is always called there.
     */
    protected class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set false only when downloadFile reports failure; an exception in doInBackground leaves
         * it true, so the current mrlExpiryDate is rechecked.
         */
        boolean shouldCheck=true;
        public DownloadAsyncTask(){

        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                Utils.LogMsg(getClass().toString(), "doInBackground", "setting up download ");
                boolean success = downloadFile();
                if (!success){
                    mrlExpiryDate = ""; // we will catch this in postexecute
                    shouldCheck = false;
                }
            }catch (Exception e)
            {
                Utils.LogMsg(getClass().toString(), "doInBackground", "EXCEPTION");
            }

            return  null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.LogMsg(getClass().toString(), "onPostExecute", "download done, checking license");
            if (shouldCheck){
                // Online retry is off to stop another download. If the key was not in the CSV,
                // mrlExpiryDate keeps its earlier value and is judged on that.
                checkKnownExpiryDate(false, false);
            }else
            {
                notifyLicenseInvalid(LICENSESTATUS.ERROR);
            }
        }
    }

    /**
     * Returns processZip's result only for HTTP 200; any other status or an exception gives false.
     * The finally block deletes the zip on every path, after processZip has already read it.
     */
    private boolean downloadFile(){
        try {
            URL url = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {

                Utils.LogMsg(getClass().toString(), "downLoadFile", "HTTP_OK");
                // The suffix has no dot, so the generated name ends in "zip" rather than ".zip".
                tmpFile = File.createTempFile("mrlLic", "zip", mContext.getCacheDir());

                InputStream in = c.getInputStream();
                FileOutputStream out = new FileOutputStream(tmpFile);
                byte[] tempBuffer = new byte[1024];
                int bytesRead;

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((bytesRead = in.read(tempBuffer)) != -1) {
                    out.write(tempBuffer, 0, bytesRead);
                }

                out.close();
                in.close();
                Utils.LogMsg(getClass().toString(), "downLoadFile", "tmpZip writtent to -> " + tmpFile.getAbsolutePath());

                return processZip();

            } else {
                Utils.LogMsg(getClass().toString(), "downLoadFile", "ERROR: Server returned HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
            }
        } catch (Exception ex) {
            Utils.LogMsg(getClass().toString(), "downLoadFile", "ERROR: " + ex.getMessage());
        } finally{
            //cleanup
            deleteTmpFile();
        }


        return false;
    }

    /**
     * Tolerates a null tmpFile, which happens when the failure came before createTempFile.
     */
    private void deleteTmpFile(){
        try {
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
                Utils.LogMsg(getClass().toString(), "deleteTmpFile", "tmp file deleted");
            }
        } catch (Exception e){
            Utils.LogMsg(getClass().toString(), "deleteTmpFile", "Failed to delete tmp file");
        }
    }

    /**
     * Fails when folder setup, extraction or the CSV search fails; once the CSV has been read it
     * succeeds even if no row matched the key.
     */
    private boolean processZip(){
        File sdCard = mContext.getCacheDir();
        // The folder name is fixed, so leftovers from an earlier run are removed first; otherwise
        // csvPath could pick up an old CSV.
        File tmpFolder = new File(sdCard, "mrlTmp");
        try{
            if (tmpFolder.exists())
            {
                boolean deleted = Utils.removeDirectory(tmpFolder);
                if (!deleted) {
                    Utils.LogMsg(getClass().toString(), "processZip", "failed to delete old tmpFolder");
                    return false;
                }
            }
            boolean createdTmpDir = tmpFolder.mkdirs();
            if (!createdTmpDir)
            {
                Utils.LogMsg(getClass().toString(), "processZip","Failed to create tmpFolder");
                return  false;
            }
        } catch (Exception e){
            Utils.LogMsg(getClass().toString(), "processZip", "ERROR deleting old tmp folder ->" + e.getMessage());
            return false;
        }
        if (tmpFile.exists()){
            Utils.LogMsg(getClass().toString(), "processZip", "tmp zip exists at" + tmpFile.getAbsolutePath());
            try
            {
                ZipFile zipFile = new ZipFile(tmpFile);
                // The password is applied only when zip4j reports the archive as encrypted.
                if (zipFile.isEncrypted()){
                    Utils.LogMsg(getClass().toString(), "processZip", "setting password");
                    zipFile.setPassword(password);
                }
                Utils.LogMsg(getClass().toString(), "processZip", "Extracting zip");
                zipFile.extractAll(tmpFolder.getAbsolutePath());
                String csvFilePath = csvPath(tmpFolder);
                if (csvFilePath.isEmpty()){
                    Utils.LogMsg(getClass().toString(), "processZip", "failed to find csv in zip");
                    return false;
                }
                InputStream inputStream = new FileInputStream(csvFilePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line= "";
                // Stops at the first matching row, so later rows with the same key are ignored.
                while ((line = reader.readLine()) != null)
                {
                    String[] columns = line.split(seperator);
                    // Exact, case-sensitive match of the trimmed cell against the untrimmed stored
                    // key. A match with fewer than five fields throws on the expiry index; the
                    // generic catch below turns that into false.
                    if (columns[licenseKeyColumn].trim().equals(mrlLicenseKey)){
                        Utils.LogMsg(getClass().toString(), "downloadFile", "found license key in: " + line);
                        mrlExpiryDate = columns[expiryDateColumn].trim();
                        break;
                    }
                }
                reader.close();
                inputStream.close();
                return true;


            } catch (ZipException e){
                Utils.LogMsg(getClass().toString(), "processZip", "Error extracting zip->" + e.getMessage());
                return false;
            }catch (Exception e )
            {
                // any other error falls through to a failed result
            } finally {
                // Runs on every exit from the try, including its returns, so the extracted files
                // never remain.
                if (tmpFolder.exists())
                {
                    boolean deletedTmpDir = Utils.removeDirectory(tmpFolder);
                    if (!deletedTmpDir){
                        Utils.LogMsg(getClass().toString(), "processZip", "failed to clean up tmpFolder");
                    } else{
                        Utils.LogMsg(getClass().toString(), "processZip", "cleanup success");
                    }

                }
            }
            return false;


        }
        else {
            Utils.LogMsg(getClass().toString(), "processZip", "tmpFile does nogt exist");
        }
        return true;
    }

    /**
     * Depth-first search that returns the first file whose path ends in ".csv", or "" when there
     * is none. At the first subdirectory it returns that subdirectory's result, even an empty one,
     * without looking at later entries. listFiles gives no guaranteed order.
     */
    private String csvPath(File mainFolder)
    {
        for (File fileEntry : mainFolder.listFiles()) {
            if (fileEntry.isFile()) {
                if (fileEntry.getAbsolutePath().endsWith(".csv")) {
                    Utils.LogMsg(getClass().toString(), "csvPath", "found csv at -> " + fileEntry.getAbsolutePath());
                    return  fileEntry.getAbsolutePath();
                }
            } else if (fileEntry.isDirectory()) {
                return csvPath(fileEntry);
            }
        }
        return "";
    }

    private void processFile(String filePath){

    }
    /**
     * Sends the current key and date so the listener also receives a date found online.
     */
    private void notifyLicenseValid(){
        listener.updateLicenseValidity(mrlLicenseKey, mrlExpiryDate, LICENSESTATUS.VALID);
    }

    private void notifyLicenseInvalid(LICENSESTATUS status){
        listener.updateLicenseValidity(mrlLicenseKey, mrlExpiryDate, status);
    }

}
