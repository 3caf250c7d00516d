/*
 * Appends log lines to a text file in a "sharedFiles" folder under the app's internal files
 * directory and exposes it through a FileProvider URI. getFileLoggerInstance makes one shared
 * instance, whose constructor builds the file path and, with clearLogOnInit false, writes a marker
 * line. writeToFile and clearLog are synchronized on that instance, so lines from different
 * threads do not interleave. Each write opens the file, appends one "class; method; message" line
 * and closes it.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class FileLogger {

    private Context mContext;
    private File logFile;
    private static final String logName = "Liedboek.txt";
    private static final Boolean clearLogOnInit = false;
    /**
     * Made on the first call with that call's context and kept for the life of the process;
     * contexts passed later are ignored.
     */
    private static FileLogger instance;

    private void checkDeleteLOG() {
        if (logFile.exists()) {
            try {
                logFile.delete();
                logFile.createNewFile();
            } catch (Exception e) {
                Log.e("Liedboek", "Failed to delete old log");
            }
        }
    }

    public static synchronized FileLogger getFileLoggerInstance(Context c) {
        if (instance == null) {
            instance = new FileLogger(c);
        }
        return instance;
    }

    private FileLogger(Context c) {
        mContext = c;
        setupSharedFilesLog();
    }

    /**
     * When the folder cannot be made, logFile stays null and the method returns before the marker
     * line is written.
     */
    private void setupSharedFilesLog() {
        // get the shared directory and make it if it does not exist
        File sharedDir = new File(mContext.getFilesDir(), "sharedFiles");
        if (!sharedDir.exists()) {
            if (!sharedDir.mkdirs()) {
                Log.e("Liedboek", "Failed to create log base folders");
                return;
            }
        }
        try {
            logFile = new File(sharedDir, logName);
            Log.d("Liedboek","logFilePath = " + logFile.toString());
        } catch (Exception e) {
            Log.e("Liedboek", "Failed to create log on disk -> " + e.getMessage());
        }
        // With clearLogOnInit false, old contents are kept and each new instance only appends a
        // marker.
        if (clearLogOnInit) {
            checkDeleteLOG();
        } else {
            writeToFile("FileLogger", "setupSharedFilesLog", "LOG REINITIALISED!!!!!!!!!");
        }

    }

    /**
     * Returns false only when delete or createNewFile throws; a missing file is not created and
     * still gives true.
     */
    public synchronized Boolean clearLog() {
        if (logFile.exists()) {
            try {
                logFile.delete();
                logFile.createNewFile();
            } catch (Exception e) {
                Log.e("Liedboek", "Failed to delete old log");
                return false;
            }
        }
        return true;
    }

    public Uri getFileURI(Context c) {
        // get the URI for the file...
        return FileProvider.getUriForFile(c,"za.org.seldafen.ngfileprovider",logFile);
    }

    public String getLogFileName() {
        return logFile.getAbsolutePath();
    }

    public synchronized void writeToFile(String clazz,String method, String message) {
        FileOutputStream outputStream;

        try {
            // true opens in append mode, creating the file if needed; closing the BufferedWriter
            // flushes the line to disk.
            outputStream = new FileOutputStream(logFile, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            BufferedWriter logFileWriter = new BufferedWriter(outputStreamWriter);
            logFileWriter.write(clazz + "; " + method + "; " + message);
            logFileWriter.newLine();
            logFileWriter.close();
            outputStreamWriter.close();
            outputStream.close();
        } catch (Exception e) {
            // failures to write the log are ignored
        }
    }

}
