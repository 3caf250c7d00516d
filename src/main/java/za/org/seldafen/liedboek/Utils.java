/*
 * Static helpers shared across the app: switchable debug logging, file-name cleaning and extension
 * parsing, listing and counting the files or subfolders of a folder on external storage, and
 * reading verse and slide numbers from fixed character positions in file names. The song type
 * constants map to display names and feed isSongTypeCPM. The UI helpers enable, disable and theme
 * buttons, menu items, text fields and images. They build a ColorScheme from the given theme on
 * each call and tint drawables with SRC_IN colour filters. Asset files are read as UTF-8 text into
 * one string.
 */
package za.org.seldafen.liedboek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Utils {
    /**
     * Code points that cleanFileName drops from a name. The static block sorts this array once
     * when the class loads, because cleanFileName looks values up with a binary search, so entries
     * may be listed here in any order.
     */
    final static int[] illegalChars = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};
    /**
     * Song type codes 0 to 5. songTypeToStringPlural names all six, songTypeToString names only
     * the first three, and isSongTypeCPM returns true for FLAM and CUSTOMCPM alone.
     */
    public static final int PSALM = 0;
    public static final int SKRIFBERYMING = 1;
    public static final int LIED = 2;
    public static final int GESANG = 3;
    public static final int FLAM = 4;
    public static final int CUSTOMCPM = 5;
    /**
     * With these flags false, LogMsg writes nothing to logcat or to the file logger, and
     * LogMsgToFile does nothing. The two file flags are checked independently of each other.
     */
    private static boolean shouldLog = false;
    private static boolean shouldLogToFile = false;
    private static boolean shouldLogALLToFile = false;

    public enum SongSelectionType {
        SONG,
        SONGLIST,
        ADDSEARCEDSONG
    }

    public enum AdvanceSearchType {
        SONG,
        VERSE
    }

    static {
        // Arrays.binarySearch only gives correct answers on a sorted array; without this sort
        // cleanFileName could keep characters that are listed in the table.
        java.util.Arrays.sort(illegalChars);
    }

    public Utils() {

    }

    /**
     * Sends "class; function; message" to logcat under one tag when shouldLog is set, and
     * separately to the file logger when shouldLogALLToFile is set. The file logger is fetched
     * with a null argument and skipped if that returns null.
     */
    static public void LogMsg(String className, String function, String msg) {
        if (shouldLog) {
            Log.d("Liedboek", className + "; " + function + "; " + msg);
        }
        //log all messages
        if (shouldLogALLToFile) {
            FileLogger logger = FileLogger.getFileLoggerInstance(null);
            if (logger != null) {
                logger.writeToFile(className, function, msg);
            }
        }
    }

    /**
     * Writes only to the file logger and only when shouldLogToFile is set, so chosen messages can
     * go to the file without enabling file output for every LogMsg call.
     */
    static public void LogMsgToFile(String className, String function, String msg) {
        if (shouldLogToFile) {
            FileLogger logger = FileLogger.getFileLoggerInstance(null);
            logger.writeToFile(className, function, msg);
        }
    }

    /**
     * Joins the parts with java.io.File so a separator is inserted: root "songs" and name "a.txt"
     * give "songs/a.txt" on Android.
     */
    static public String AppendPath(String root, String fileName) {
        File file = new File(root, fileName);
        return file.toString();
    }

    /**
     * Deletes depth-first: every child is removed before its parent, since a folder must be empty
     * to be deleted. A plain file skips the loop and is deleted directly. The first child that
     * returns false stops the walk and returns false, leaving the remaining entries in place. Any
     * exception is logged and gives false.
     */
    public static boolean removeDirectory(File directory) {
        try{
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    boolean success = removeDirectory(file);
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // The directory is now empty so delete it
        directory.delete();
        return true;}catch (Exception e){
            LogMsg("Utils", "removeDirectory", "Error delting file/folder ->"+e.getMessage());
            return false;
        }
    }

    /**
     * Remove the illegal characters from a file name.
     * @param badFileName the file name to clean
     * @return the file name without the illegal characters
     */
    static public String cleanFileName(String badFileName) {
        StringBuilder cleanName = new StringBuilder();
        int len = badFileName.length();
        // Walks by code point rather than by char, so a surrogate pair is tested and copied as one
        // character; i advances by 1 or 2 to match.
        for (int i=0; i<len; ) {
            int c = badFileName.codePointAt(i);
            // A negative result means the code point is not in the table, so it is kept.
            if (java.util.Arrays.binarySearch(illegalChars, c) < 0) {
                cleanName.appendCodePoint(c);
            }
            i += Character.charCount(c);
        }
        return cleanName.toString();
    }

    static public String getFileExtension(String fileName){
        // Returns the text after the last dot: "song.txt" gives "txt" and "a.b.c" gives "c". With
        // no dot, lastIndexOf gives -1, so substring(0) returns the whole name.
        return fileName.substring(fileName.lastIndexOf(".")+1);
    }

    static public boolean isSongTypeCPM(int songType){
        boolean bIsCPM = false;
        if ((songType == Utils.FLAM) ||
                (songType == Utils.CUSTOMCPM)){
            bIsCPM = true;
        }
        return bIsCPM;
    }

    /**
     * Unknown codes match no case and return the empty string.
     */
    static public String songTypeToStringPlural(int songType) {
        String type = "";
        switch (songType) {
            case PSALM:
                type = "Psalms";
                break;
            case SKRIFBERYMING:
                type = "Skrifberymings";
                break;
            case LIED:
                type = "Liedere";
                break;
            case GESANG:
                type = "Gesange";
                break;
            case FLAM:
                type = "Flam";
                break;
            case CUSTOMCPM:
                type = "Chordpro";
        }
        return type;
    }

    /**
     * Only PSALM, SKRIFBERYMING and LIED have singular names; GESANG, FLAM, CUSTOMCPM and any
     * other code give the empty string.
     */
    static public String songTypeToString(int songType) {
        String type = "";
        switch (songType) {
            case PSALM:
                type = "Psalm";
                break;
            case SKRIFBERYMING:
                type = "Skrifberyming";
                break;
            case LIED:
                type = "Lied";
                break;
        }
        return type;
    }

    /**
     * Captures the text printStackTrace would print, so it can be passed on as a string, for
     * example to LogMsg.
     */
    static public String stackTraceToString(Exception e){
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Lists the plain files, not subfolders, directly inside the folder. Throws
     * ExternalStorageNotAvailableException when ObbUtils reports that storage is unavailable.
     * File.listFiles returns null when the path is not a readable directory, which is why the
     * counting methods below check for null. The catch rethrows the exception unchanged.
     */
    static public File[] getFilesInFolder(String folder) throws ExternalStorageNotAvailableException, Exception {
        if (ObbUtils.isExternalStorageAvailable()) {
            try {
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (!file.isDirectory())
                            return true;
                        else
                            return false;
                    }
                };

                File dir = new File(folder);
                return dir.listFiles(filter);
            } catch (Exception ex) {
                throw ex;
            }
        }else{
            throw new ExternalStorageNotAvailableException("Check SD card");
        }
    }

    /**
     * Keeps the files whose verse number, read from name positions 4 and 5, appears in listVerses.
     * Integer.valueOf parses "07" to 7, so that name matches an entry of 7. A name with non-digits
     * at those positions throws NumberFormatException. The full paths are then sorted as plain
     * strings.
     */
    static public String[] getFilesForVerses(File[] filesAvailable, List<Integer> listVerses){
            List<String> list = new ArrayList<String>();

            for(File file: filesAvailable){
                if (listVerses.contains(Integer.valueOf(Utils.getVerseNum(file.getName())))){
                    list.add(file.toString());
                }
            }
        //sort list then convert it to a string array
        Collections.sort(list);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Same as getFilesInFolder, but keeps only the subfolders.
     */
    static public File[] getDirsInFolder(String folder) throws ExternalStorageNotAvailableException, Exception {
        if (ObbUtils.isExternalStorageAvailable()) {
            try {
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory())
                            return true;
                        else
                            return false;
                    }
                };

                File dir = new File(folder);
                return dir.listFiles(filter);
            } catch (Exception ex) {
                throw ex;
            }
        }else{
            throw new ExternalStorageNotAvailableException("Check SD card");
        }
    }

    /**
     * applyDimension multiplies dip by the display density and the cast truncates: 10 dip at
     * density 2.625 is 26.25 px, returned as 26.
     */
    static public int dipToInt(float dip, Context context) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.getDisplayMetrics()
        );
        return px;
    }

    /**
     * The dialog is not cancelable, so back or a tap outside does not close it; only the OK
     * button, which cancels it, does.
     */
    public static void showAlert(Context context, String title, String message){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Loads a fresh copy of the icon from resources and tints it light grey. SRC_IN keeps the
     * icon's shape, its alpha, and replaces the colour of every visible pixel.
     */
    public static void disableMenuItemWithImage(Context context, MenuItem item, int imgResourceID){
        LogMsg("Utils", "disableMenuItemWithImage", "entered");
        item.setEnabled(false);
        Drawable icon = context.getResources().getDrawable(imgResourceID);
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }

    /**
     * Tints the icon already on the item instead of loading one, so enableMenuItemWithImage(item)
     * can later clear the same filter.
     */
    public static void disableMenuItemWithImage(MenuItem item){
        LogMsg("Utils", "disableMenuItemWithImage", "entered");
        item.setEnabled(false);
        Drawable icon = item.getIcon();
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }

    /**
     * Greys the button's background drawable; the ImageButton overload below does the same.
     */
    public static void disableButtonWithImage(Button btn){
        btn.setEnabled(false);
        Drawable icon = btn.getBackground();
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        btn.setBackground(icon);
    }

    public static void disableButtonWithImage(ImageButton btn){
        btn.setEnabled(false);
        Drawable icon = btn.getBackground();
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        btn.setBackground(icon);
    }

    /**
     * Uses the app's disabled colour resource for the text. styleButton calls this last, so
     * disabled buttons keep that colour after theming.
     */
    public static void disableTextButton(Context context, Button button){
        button.setEnabled(false);
        int color = ContextCompat.getColor(context, R.color.disabled);
        setTextColor(button, color);
    }

    public static Boolean disableTextMenuItem(Context context, MenuItem item){
        // Returns false with the item untouched when context is null or not an AppCompatActivity.
        if (context == null){
            return false;
        }
        if (! (context instanceof AppCompatActivity)) {
            return false;
        }
        item.setEnabled(false);
        AppCompatActivity activity = (AppCompatActivity)context;
        // Finds the on-screen view that shows this item by looking up the item's id. When none is
        // found the item stays disabled but its text colour is unchanged, and false is returned.
        View v =  activity.findViewById(item.getItemId());
        if (v == null){
            return false;
        }
        int color = ContextCompat.getColor(context, R.color.disabled);
        Utils.setTextColor(v, color);
        return true;
    }

    /**
     * Clears any earlier tint, such as the grey from disableButtonWithImage, then tints the
     * background with the theme's action bar foreground colour.
     */
    public static void enableButtonWithImage(Context context, Button btn, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        btn.setEnabled(true);
        Drawable icon = btn.getBackground();
        icon.setColorFilter(null);
        btn.setBackground(icon);
        icon.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_IN);
        btn.setBackground(icon);
    }

    /**
     * Same as the overload above, with a colour chosen by the caller instead of one from a theme.
     */
    public static void enableButtonWithImage(Context context, Button btn, int color){
        btn.setEnabled(true);
        Drawable icon = btn.getBackground();
        icon.setColorFilter(null);
        btn.setBackground(icon);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        btn.setBackground(icon);
    }

    /**
     * Removing the filter restores the icon's own colours and undoes disableMenuItemWithImage.
     */
    public static void enableMenuItemWithImage(MenuItem item){
        LogMsg("Utils", "enableMenuItemWithImage", "entered");
        item.setEnabled(true);
        Drawable icon = item.getIcon();
        icon.setColorFilter(null);
        item.setIcon(icon);
    }

    /**
     * Clears any tint on the item's current icon, then tints it with the theme's action bar
     * foreground colour.
     */
    public static void enableMenuItemWithImage(Context context, MenuItem item, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        LogMsg("Utils", "enableMenuItemWithImage", "entered");
        item.setEnabled(true);
        Drawable icon = item.getIcon();
        icon.setColorFilter(null);
        icon.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }

    /**
     * Loads the icon from imageID instead of reusing the item's current one, then tints it as
     * above.
     */
    public static void enableMenuItemWithImage(Context context, MenuItem item, int imageID, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        LogMsg("Utils", "enableMenuItemWithImage", "entered");
        item.setEnabled(true);
        Drawable icon = context.getResources().getDrawable(imageID);
        icon.setColorFilter(null);
        icon.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }

    /**
     * Counterpart of disableTextMenuItem. It returns false with the item untouched when context is
     * null or not an AppCompatActivity. Otherwise it enables the item and gives the item's view,
     * if one is found, the theme's action bar foreground colour.
     */
    public static Boolean enableTextMenuItem(Context context, MenuItem item, MainViewActivity.Themes theme){
        if (context == null){
            return false;
        }
        if (! (context instanceof AppCompatActivity)) {
            return false;
        }
        item.setEnabled(true);
        AppCompatActivity activity = (AppCompatActivity)context;
        View v =  activity.findViewById(item.getItemId());
        if (v == null){
            LogMsg(context.getClass().toString(), "enableTextMenuItem","v was NULL for menu item");
            return false;
        }
        ColorScheme cs = new ColorScheme(theme, context);
        // Masks off the alpha byte for the log text: 0xFF336699 becomes "#336699".
        String hexColor = String.format("#%06X", (0xFFFFFF & cs.getActionBarFGColor()));
        LogMsg(context.getClass().toString(), "enableTextMenuItem","setting font color to " + hexColor);
        Utils.setTextColor(v, cs.getActionBarFGColor());
        return true;
    }

    /**
     * Returns the highest verse number found, not a file count; "07" parses to 7. A folder with no
     * files gives 0, and so does a path that is no folder (the counts below do the same).
     */
    static public int getNumberOfVerses(String folderPath) throws ExternalStorageNotAvailableException, Exception {
        File[] lstFiles;
        lstFiles = Utils.getFilesInFolder(folderPath);
        if (lstFiles == null) return 0;
        int verseNum = 0;
        for (File f : lstFiles) {
            String strVerse = Utils.getVerseNum(f.getName());
            // Throws NumberFormatException when positions 4 and 5 of a name are not digits; the
            // exception leaves this method through the declared Exception.
            int verseCur = Integer.valueOf(strVerse);
            if (verseCur > verseNum) {
                verseNum = verseCur;
            }
        }
        return verseNum;
    }

    /**
     * Counts the subfolders directly inside folderPath; a null listing counts as 0.
     */
    static public int getNumberOfDirsInFolder(String folderPath) throws ExternalStorageNotAvailableException, Exception {
        File[] lstFiles;
        lstFiles = Utils.getDirsInFolder(folderPath);
        if (lstFiles == null) return 0;
        return lstFiles.length;
    }

    /**
     * Counts plain files, unlike getNumberOfVerses, which reports the highest verse number.
     */
    static public int getNumberOfFilesInFolder(String folderPath) throws ExternalStorageNotAvailableException, Exception {
        File[] lstFiles;
        lstFiles = Utils.getFilesInFolder(folderPath);
        if (lstFiles == null) return 0;
        return lstFiles.length;
    }

    static public String getVerseNum(String name){
        // Takes the characters at index 4 and 5: "abcd07_02" gives "07". A name shorter than six
        // characters throws StringIndexOutOfBoundsException.
        return name.substring(4, 6);
    }

    static public String getVerseSlideNum(String name){
        String letter = "";
        // Parses characters 7 and 8 as a slide number and maps 1 to 6 onto A to F: "abcd07_02"
        // gives "02", so 2, so "B". Other numbers give the empty string, and non-digits throw
        // NumberFormatException.
        switch (Integer.valueOf(name.substring(7, 9))){
            case 1: letter = "A";
                    break;
            case 2: letter = "B";
                    break;
            case 3: letter = "C";
                    break;
            case 4: letter = "D";
                    break;
            case 5: letter = "E";
                    break;
            case 6: letter = "F";
                    break;
        }
        return letter;
    }

    /**
     * Calls setTextColor(int) by reflection, so it works on any view class with such a public
     * method, such as TextView and Button. A view without that method raises
     * NoSuchMethodException, which is caught and logged and leaves the view unchanged. A null view
     * is ignored.
     */
    static public void setTextColor(View v, int color){
        if (v == null){
            return;
        }
        try {
            Method method = v.getClass().getMethod("setTextColor", int.class);
            method.invoke(v, color);
        } catch (Exception e) {
            LogMsg("Utils", "setTextColor", "Error while setting the text color: " + e.getMessage());
        }
    }

    /**
     * Sets the themed text colour and a rounded, bordered background: radius 5 px with a 1 px
     * stroke. The disabled check runs last, so a disabled button's text ends in the disabled
     * colour instead of the theme colour.
     */
    public static void styleButton(Context context, Button button, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        button.setTextColor(cs.getButtonFGColor());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(cs.getButtonBGColor());
        gradientDrawable.setCornerRadius(5);
        gradientDrawable.setStroke(1, cs.getButtonBorderColor());
        button.setBackground(gradientDrawable);
        if (! button.isEnabled()){
            disableTextButton(context, button);
        }
    }

    /**
     * The later setBackground replaces the plain background colour with a drawable filled in the
     * same colour. That drawable adds 20 px rounded corners and a 1 px border in the text colour.
     */
    public static void styleEditText(Context context, EditText editText, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        editText.setTextColor(cs.getSearchFieldFGColor());
        editText.setBackgroundColor(cs.getSearchFieldBGColor());
        editText.setHintTextColor(cs.getTextFieldHintColor());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(cs.getSearchFieldBGColor());
        gradientDrawable.setCornerRadius(20);
        gradientDrawable.setStroke(1, cs.getSearchFieldFGColor());
        editText.setBackground(gradientDrawable);
    }

    /**
     * Clears any earlier tint, then tints the image with the theme's content foreground colour.
     */
    public static void styleImageViewForTheme(Context context, ImageView imageView, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        Drawable icon = imageView.getDrawable();
        icon.setColorFilter(null);
        icon.setColorFilter(cs.getContentFGColor(), PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(icon);
    }

    /**
     * Tints the image red, whatever the theme.
     */
    public static void styleDragImageViewForTheme(Context context, ImageView imageView, MainViewActivity.Themes theme){
        ColorScheme cs = new ColorScheme(theme, context);
        Drawable icon = imageView.getDrawable();
        icon.setColorFilter(null);
        icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(icon);
    }

    /**
     * Reads the asset as UTF-8 line by line and appends a newline after each line, so CRLF endings
     * become LF and a final newline is always added. Any failure, such as a missing asset, is
     * logged, and the method returns the empty string, the same result an empty file gives.
     */
    public static String readAssetFileContentToString(Context context, String filePath) {
        //read file from assets folder
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();
        String strFileContent = "";
        try {
            LogMsg("Utils", "readAssetFileContentToString", "reading as UTF-8");
            InputStream inputStream = assetManager.open(filePath);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line + "\n");
            }
            bufferedReader.close();
            strFileContent = builder.toString();

        } catch (Exception e) {
            LogMsg("Utils", "init", e.getMessage());
        }
        return strFileContent;
    }
}
