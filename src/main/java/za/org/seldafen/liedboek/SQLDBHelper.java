/*
 * Gives single-instance query access to the song database. Each method builds SQL text from an
 * asset template or an inline string, swaps `$NAME` placeholders for values, runs it through
 * `executeQuery`, and walks the cursor into lists, counts or result objects. When the song type
 * equals `Utils.FLAM`, most methods read the CPM tables (`CPMSong`, `CPMSongDetails`) or the CPM
 * asset templates; otherwise they read `Song` and `SongDetails`. The two search methods share
 * `readSearchResults` to fold rows into one item per song. `doesSongExist` and
 * `validateSongListDatasource` check saved songlists. The first `getInstance` call uses them
 * through `validateSongLists`, which deletes failing lists through `SQLDBHelperSL`.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLDBHelper extends SQLDBHelperBase {

    // database path and version

    private static File DATABASE_FILE;
    /**
     * Passed with `DATABASE_NAME` to the `SQLDBHelperBase` constructor.
     */
    private static final int VERSION = 25;
    private static final String DATABASE_NAME = "NGLiedboek.db";
    /**
     * The one shared helper; it stays null until the first `getInstance` call creates it.
     */
    private static SQLDBHelper mInstance = null;

    /**
     * Private, so instances come only from `getInstance`, which passes the application context
     * here.
     */
    private SQLDBHelper(Context ctxt) {
        super(ctxt, DATABASE_NAME, VERSION);
    }

    /**
     * Doubles each single quote, which is how SQL writes a quote inside a single-quoted literal;
     * for example `don't` becomes `don''t` before it replaces a `$KEYWORD` placeholder.
     */
    private static String escapeKeyword(String psKeyword) {
        return psKeyword.replace("'", "''");
    }

    /**
     * Returns true only when the first column of the first row equals 1; an empty result gives
     * false. The cursor is closed before returning. `doesSongExist` calls this before it queries
     * `CPMSong`, so a CPM-type song fails the check when the result is not 1.
     */
    private boolean doesCPMTableExist(){
        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_CheckCPMTableExists.sql");
        Cursor cur = this.executeQuery(lsQry);

        boolean lsRes = false;

        if (cur.moveToFirst()) {
            lsRes = cur.getInt(0) == 1;
        }

        cur.close();
        return lsRes;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is kept rather than the caller's; the caller's context only shows the notice of removed
     * songlists. Saved songlists are validated once, on first creation only. The instance is
     * assigned before validation, so a nested getInstance call during validation returns it
     * instead of building another.
     */
    public static synchronized SQLDBHelper getInstance(Context act) {

        if (mInstance == null) {
            // make sure use ApplicationContext
            mInstance = new SQLDBHelper(act.getApplicationContext());

            // check valid songlists
            if (mInstance.shouldValidateSonglists){
                mInstance.validateSongLists(act);
            }
        }

        return mInstance;
    }

    /**
     * Folds rows into one item per song and closes the cursor, so callers must not reuse it.
     * Column 0 is the song id, columns 1 and 2 are the number and name, and columns 3 and 4 form
     * one hit. Only consecutive rows are merged, so the query must keep a song's rows together.
     * For example, ids 5, 5, 8 give two items: song 5 with two hits and song 8 with one, and 3
     * hits are logged. An empty cursor gives an empty list.
     */
    private ArrayList<SearchResultItem> readSearchResults(Cursor cur, int pnSongType){
        cur.moveToFirst();

        int lnLastSong = -1;
        int lnHitCount = 0;
        SearchResultItem loItem = null;
        ArrayList<SearchResultItem> loResList = new ArrayList<SearchResultItem>();

        while (!cur.isAfterLast()) {
            int lnSongId = cur.getInt(0);

            // A change of id closes the current group; the finished item is stored before a new
            // one replaces it.
            if (lnSongId != lnLastSong){
                //add previous extry
                if (loItem != null) {
                    loResList.add(loItem);
                }

                //createnew entry
                loItem = new SearchResultItem();
                loItem.Song_id = lnSongId;
                loItem.SongNum = cur.getInt(1);
                loItem.SongName = cur.getString(2);
                loItem.SongType = pnSongType;

                lnLastSong = lnSongId;
            }

            // Every row, including the one that opened the group, adds exactly one hit.
            loItem.addHit(cur.getInt(3), cur.getString(4));
            lnHitCount++;
            cur.moveToNext();
        }

        // The last group is never followed by an id change, so it is added here.
        if (loItem != null) {
            loResList.add(loItem);
        }

        cur.close();

        Utils.LogMsg(getClass().toString(), "readSearchResults" ,"found " + String.valueOf(lnHitCount) + " hits");

        return  loResList;
    }

    /**
     * Checks every saved songlist against this database. Names of failing lists are only collected
     * during the scan and deleted after it completes. The user is told which lists were removed,
     * in a dialog over poContext, which must be an activity.
     */
    private void validateSongLists(Context poContext){
        Utils.LogMsg(getClass().toString(), "validateSongLists", "entered");

        ArrayList<String> loRemoved = new ArrayList<String>();
        // Songlists live in a separate database reached through `SQLDBHelperSL`, opened with the
        // same application context.
        SQLDBHelperSL loSonglistDatabase = SQLDBHelperSL.getInstance(mContext);

        // Each list is loaded in full and then checked song by song; one failing song marks the
        // whole list for removal.
        for (SonglistEntry loList : loSonglistDatabase.readSongLists()) {
            SonglistDatasource loSongDatasource = loSonglistDatabase.loadSavedList(mContext, loList.listID);

            if (! validateSongListDatasource(loSongDatasource)){
                loRemoved.add(loSongDatasource.listName);
            }
        }

        // The notice is built and shown only when at least one list failed; otherwise nothing is
        // shown.
        if (loRemoved.size() > 0){
            Utils.LogMsg(getClass().toString(), "validateSongLists", "found " + String.valueOf(loRemoved.size()) + " invalid songlists");

            String lsMsg = "Van die gestoorde sanglyste is nie versoenbaar met die nuwe lied databasis nie. Die volgende gestoorde sanglyste is dus verwyder:";

            for (String lsSonglist : loRemoved) {
                Utils.LogMsg(getClass().toString(), "validateSongLists", "removing " + lsSonglist);
                loSonglistDatabase.deleteSonglistWithName(lsSonglist);

                // Each removed name goes on its own line under the fixed opening text.
                lsMsg = lsMsg + "\n" + lsSonglist;
            }



            // build dialog
            AlertDialog.Builder lo_alert = new AlertDialog.Builder(poContext);

            lo_alert.setTitle("Kennisgewing");
            lo_alert.setMessage(lsMsg);
            // With a null listener the button just dismisses the dialog; nothing else happens on
            // confirm.
            lo_alert.setPositiveButton("Goed", null);

            // display dialog
            lo_alert.show();
        }

    }
    /**
     * Chooses a query by keyword count and search type. No keywords gives an empty list. One
     * keyword goes to `searchForWord`, and the search type is then ignored. Two keywords use a
     * `2Keys` template. Three or more use a `3Keys` template with only the first three words;
     * extra words are dropped. `VERSE` selects the `Verse` templates and `SONG` the `Lied`
     * templates. For example, four words, `SONG` and type `Utils.FLAM` read
     * `SQL_AdvanceSearchLied3KeysCPM.sql` with words 0 to 2.
     */
    public ArrayList<SearchResultItem> advanceSearch(ArrayList<String> plKeywordArray, int pnSongType, Utils.AdvanceSearchType pnAdvanceSearchType, int pnMaxResult){

        // getSuffix for CPM (song type 4)
        String lsSuffix = "";
        // The suffix selects the CPM version of each template file, so all four branches below
        // follow the same rule.
        if (pnSongType == Utils.FLAM) {
            lsSuffix = "CPM";
        }

        // string for the sql query template
        String lsQry = "";

        if (plKeywordArray.size() < 1){
            return new ArrayList<SearchResultItem>();
        }
        else if (plKeywordArray.size() == 1){
            return searchForWord(plKeywordArray.get(0), pnSongType, pnMaxResult);
        }
        else if (plKeywordArray.size() == 2 && pnAdvanceSearchType == Utils.AdvanceSearchType.VERSE){
            String lsFile = "SQL/SQL_AdvanceSearchVerse2Keys" + lsSuffix + ".sql";
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "reading " + lsFile + " from assests");
            lsQry = Utils.readAssetFileContentToString(mContext, lsFile);
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "query template=" + lsQry);

            lsQry = lsQry.replace("$KEYWORD1", escapeKeyword(plKeywordArray.get(0)));
            lsQry = lsQry.replace("$KEYWORD2", escapeKeyword(plKeywordArray.get(1)));

        }
        else if (plKeywordArray.size() > 2 && pnAdvanceSearchType == Utils.AdvanceSearchType.VERSE){
            String lsFile = "SQL/SQL_AdvanceSearchVerse3Keys" + lsSuffix + ".sql";
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "reading " + lsFile + " from assests");
            lsQry = Utils.readAssetFileContentToString(mContext, lsFile);
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "query template=" + lsQry);

            lsQry = lsQry.replace("$KEYWORD1", escapeKeyword(plKeywordArray.get(0)));
            lsQry = lsQry.replace("$KEYWORD2", escapeKeyword(plKeywordArray.get(1)));
            lsQry = lsQry.replace("$KEYWORD3", escapeKeyword(plKeywordArray.get(2)));
        }
        else if (plKeywordArray.size() == 2 && pnAdvanceSearchType == Utils.AdvanceSearchType.SONG){
            String lsFile = "SQL/SQL_AdvanceSearchLied2Keys" + lsSuffix + ".sql";
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "reading " + lsFile + " from assests");
            lsQry = Utils.readAssetFileContentToString(mContext, lsFile);
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "query template=" + lsQry);

            lsQry = lsQry.replace("$KEYWORD1", escapeKeyword(plKeywordArray.get(0)));
            lsQry = lsQry.replace("$KEYWORD2", escapeKeyword(plKeywordArray.get(1)));
        }
        else if (plKeywordArray.size() > 2 && pnAdvanceSearchType == Utils.AdvanceSearchType.SONG){
            String lsFile = "SQL/SQL_AdvanceSearchLied3Keys" + lsSuffix + ".sql";
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "reading " + lsFile + " from assests");
            lsQry = Utils.readAssetFileContentToString(mContext, lsFile);
            Utils.LogMsg(this.getClass().toString(), "advanceSearch", "query template=" + lsQry);

            lsQry = lsQry.replace("$KEYWORD1", escapeKeyword(plKeywordArray.get(0)));
            lsQry = lsQry.replace("$KEYWORD2", escapeKeyword(plKeywordArray.get(1)));
            lsQry = lsQry.replace("$KEYWORD3", escapeKeyword(plKeywordArray.get(2)));
        }

        // replace parameters

        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));


        // -1 means no limit. Any other value appends a limit clause at the very end, so each
        // template must end where a limit may follow; 50 adds `limit 50` on a new line.
        if (pnMaxResult != -1) {
            lsQry = lsQry  + "\nlimit $RESULTLIMIT";
            lsQry = lsQry.replace("$RESULTLIMIT", String.valueOf(pnMaxResult));
        }

        Utils.LogMsg(getClass().toString(), "advanceSearch" ,"query=" + lsQry);

        Cursor cur = executeQuery(lsQry);

        // A failed query yields an empty list rather than null, matching the empty-keyword case.
        if (cur == null) {
            return new ArrayList<SearchResultItem>();
        }
        else {
            return readSearchResults(cur, pnSongType);
        }

    }

    /**
     * Returns true only when three things hold: a row matches id, number and type exactly; its
     * name equals `psSongName` ignoring case and surrounding whitespace; and the song has at least
     * `pnMaxVerse` verses. For example, a stored ` Lied ` matches `lied`, but 5 verses against
     * `pnMaxVerse` 6 gives false. A `pnMaxVerse` of 0 passes for any verse count.
     */
    public Boolean doesSongExist(int pnSongType, int pnSongNum, int pnSongID, String psSongName, int pnMaxVerse){
        String lsQry = "select Song_Name from Song where Song_id = $SONGID and Song_Num = $SONGNUM and Song_Type = $SONGTYPE";
        // CPM types are recognised here with `isSongTypeCPM`. When `doesCPMTableExist` is false,
        // the check ends before any CPM query runs.
        if (Utils.isSongTypeCPM(pnSongType)){
            if (doesCPMTableExist() == false) {
                Utils.LogMsg(this.getClass().toString(), "doesSongExist", "CPM table does not exist so flam songs not valied");
                return false;
            }

            lsQry = "select Song_Name from CPMSong where Song_id = $SONGID and Song_Num = $SONGNUM and Song_Type = $SONGTYPE";
        }

        lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return false;
        }
        else {

            String lsDBSongName = "";
            if (cur.moveToFirst()){
                lsDBSongName = cur.getString(0);
            }
            // The cursor is closed before `getNumberOfVerses` opens its own query.
            cur.close();

            if (lsDBSongName.trim().equalsIgnoreCase(psSongName.trim())){
                Utils.LogMsg(getClass().toString(), "doesSongExist", "songnames are the same: " + psSongName);

                // The verse count is the highest `Verse_Num`, not a row count, compared with the
                // highest verse the caller needs.
                if (getNumberOfVerses(pnSongType, pnSongNum, pnSongID) >= pnMaxVerse) {
                    Utils.LogMsg(getClass().toString(), "doesSongExist", "max verse within range");
                    return  true;
                }
                else{
                    Utils.LogMsg(getClass().toString(), "doesSongExist", "max verse outside range");
                    return  false;
                }
            }
            else{
                Utils.LogMsg(getClass().toString(), "doesSongExist", "songnames are NOT the same: " + psSongName);
                return  false;
            }


        }

    }

    /**
     * Takes the first column of the first row only. No row, a SQL NULL or a failed query all give
     * an empty string rather than null.
     */
    public String getAudioFileNames(int pnSongId){
        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetAudioFileNames.sql");

        lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongId));


        Utils.LogMsg(getClass().toString(), "getNumberOfVerses", "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);

        String lsAudioFile = "";

        if (cur != null) {
            if (cur.moveToFirst() && ! cur.isNull(0)) {
                lsAudioFile = cur.getString(0);
            }

            cur.close();
        }

        return lsAudioFile;
    }

    /**
     * Null means the query failed; an empty string means it ran but returned no row.
     */
    public String getCPMSongKey(int pnSongType, int pnSongID){
        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetCPMSongKey.sql");

        lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Utils.LogMsg(getClass().toString(), "getLinesForVerse",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);


        if (cur == null) {
            return null;
        }
        else {
            String lsKey = "";
            if (cur.moveToFirst()){
                lsKey = cur.getString(0);
            }

            cur.close();

            return lsKey;
        }
    }

    /**
     * Only `$SONGID` is substituted in the template. Lines come back one per row, in the order the
     * query returns them.
     */
    public List<String> getLinesForCPMSongInfo(int pnSongType, int pnSongID){
        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_SongInfoLines.sql");

        lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));


        Utils.LogMsg(getClass().toString(), "getLinesForCPMSingInfo",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return null;
        }
        else {
            List<String> loResList = new ArrayList<>();

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                loResList.add(cur.getString(0));

                cur.moveToNext();
            }

            cur.close();
            return loResList;
        }
    }

    /**
     * The verse is picked by id, type and verse number; the song number is not substituted into
     * the template.
     */
    public List<String> getLinesForFlamVerse(int pnSongType, int pnSongNum, int pnVerseNum, int pnSongID){
        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetFlamVerseLines.sql");

        lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));
        lsQry = lsQry.replace("$VERSENUM", String.valueOf(pnVerseNum));

        Utils.LogMsg(getClass().toString(), "getLinesForVerse",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return null;
        }
        else {
            List<String> loResList = new ArrayList<>();

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                loResList.add(cur.getString(0));

                cur.moveToNext();
            }

            cur.close();
            return loResList;
        }
    }

    /**
     * Builds a whole song as verses of lines. Column 0 is the verse number and column 1 a line; a
     * change of verse number starts a new `VerseItem`. For example, rows (1,a), (1,b), (2,c) give
     * verse 1 with [a, b] and verse 2 with [c]. Only consecutive rows are grouped, so the template
     * must order rows by verse.
     */
    public SongItem getLinesForSong(int pnSongType, int pnSongNum, int pnSongID){
        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetLinesForSong.sql");

        int lnLastVerse = -1;
        VerseItem lsVerseItem = null;
        SongItem lsSongItem = null;

        // song type 4 is CPM
        if (pnSongType == Utils.FLAM) {
            lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetLinesForSongCPM.sql");
        }

        // -1 means no id filter. Otherwise an extra `and` condition on the table matching the type
        // is appended, so each template must end inside its where clause.
        if (pnSongID != -1) {
            if (pnSongType == Utils.FLAM){
                lsQry = lsQry  + "\n and CPMSong.Song_id = $SONGID";
            }
            else{
                lsQry = lsQry  + "\n and Song.Song_id = $SONGID";
            }

            // The replace has to follow the append, because `$SONGID` only appears once the
            // condition is added.
            lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        }

        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Utils.LogMsg(getClass().toString(), "getLinesForSong",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);


        if (cur == null) {
            return null;
        }
        else {
            cur.moveToFirst();

            lsSongItem = new SongItem();

            while (!cur.isAfterLast()) {
                int lnVerseNum = cur.getInt(0);

                if (lnVerseNum != lnLastVerse) {
                    // add previous item
                    if (lsVerseItem != null) {
                        lsSongItem.addVerse(lsVerseItem);
                    }


                    // create new item
                    lsVerseItem = new VerseItem();
                    lsVerseItem.VerseNum = lnVerseNum;

                    lnLastVerse = lnVerseNum;
                }

                String lsLine = cur.getString(1);

                if (lsVerseItem != null){
                    lsVerseItem.addLine(lsLine);
                }

                cur.moveToNext();
            }

            // The last verse is added after the loop, because no later row changes the verse
            // number to add it.
            lsSongItem.addVerse(lsVerseItem);

            cur.close();

            return lsSongItem;
        }

    }

    /**
     * Reads only `Song`, `Verse` and `Line`; there is no CPM branch here, unlike
     * `getLinesForFlamVerse`.
     */
    public List<String> getLinesForVerse(int pnSongType, int pnSongNum, int pnVerseNum, int pnSongID){
        String lsQry = "select Line.Line_Item from Song join Verse\n" +
                "on Song.Song_id = Verse.Song_id\n" +
                "join Line \n" +
                "on Verse.Verse_id = Line.Verse_id\n" +
                "where Song_Num = $SONGNUM\n" +
                "and Song_type = $SONGTYPE\n" +
                "and Verse.Verse_Num = $VERSENUM";

        // With -1, every version sharing this number and type contributes its lines for the verse.
        if (pnSongID != -1){
            lsQry = lsQry + "\n and Song.Song_id = $SONGID";
            lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        }

        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));
        lsQry = lsQry.replace("$VERSENUM", String.valueOf(pnVerseNum));


        Utils.LogMsg(getClass().toString(), "getLinesForVerse",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);


        if (cur == null) {
            return null;
        }
        else {
            List<String> loResList = new ArrayList<>();

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                loResList.add(cur.getString(0));

                cur.moveToNext();
            }




            cur.close();
            return loResList;
        }
    }

    /**
     * Reads `CPMSong` for `Utils.FLAM` and `Song` otherwise. A failed query or a missing row gives
     * 0.
     */
    public int getMaxSongNumber(int pnSongType){
        String lsQry = "select max(Song_Num) from Song where Song_Type = $SONGTYPE";

        if (pnSongType == Utils.FLAM){
            lsQry = "select max(Song_Num) from CPMSong where Song_Type = $SONGTYPE";
        }

        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Cursor cur = executeQuery(lsQry);

        int lnMaxSongNum = 0;

        if (cur == null) {
            return 0;
        }
        else {
            if (cur.moveToFirst()) {
                lnMaxSongNum = cur.getInt(0);
            } else {
                Utils.LogMsg(this.getClass().toString(), "getMaxSongNumber", "ERROR getting count");
            }

            cur.close();

            return lnMaxSongNum;
        }
    }

    /**
     * Mirrors `getMaxSongNumber` with `min`, including 0 on failure.
     */
    public int getMinSongNumber(int pnSongType){

        String lsQry = "select min(Song_Num) from Song where Song_Type = $SONGTYPE";

        if (pnSongType == Utils.FLAM){
            lsQry = "select min(Song_Num) from CPMSong where Song_Type = $SONGTYPE";
        }

        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Cursor cur = executeQuery(lsQry);

        int lnMinSongNum = 0;

        if (cur == null) {
            return 0;
        }
        else {
            if (cur.moveToFirst()) {
                lnMinSongNum = cur.getInt(0);
            } else {
                Utils.LogMsg(this.getClass().toString(), "getMinSongNumber", "ERROR getting count");
            }

            cur.close();

            return lnMinSongNum;
        }

    }

    /**
     * Counts the songs sharing one number and type, which tells how many versions exist; only the
     * `Song` table is read.
     */
    public int getNumberOfSongVersions(int pnSongType, int pnSongNum){
        String lsQry = "select count(Song_Name) from Song where Song_Num = $SONGNUM and Song_Type = $SONGTYPE";

        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Utils.LogMsg(getClass().toString(), "getNumberOfSongVersions",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);

        int lnCount = 0;

        if (cur == null) {
            return 0;
        }
        else {
            if (cur.moveToFirst()) {
                lnCount = cur.getInt(0);
            } else {
                Utils.LogMsg(this.getClass().toString(), "getNumberOfSongVersions", "ERROR getting count");
            }

            cur.close();

            return lnCount;
        }
    }

    /**
     * Takes the highest `Verse_Num` rather than counting rows, so verses numbered 1 to 4 give 4.
     * With `pnSongID` -1, the maximum runs over all versions of the number. A failed query gives
     * 0.
     */
    public int getNumberOfVerses(int pnSongType, int pnSongNum, int pnSongID){
        String lsQry = "select max(Verse_Num) from SongDetails where Song_Num = $SONGNUM and Song_type = $SONGTYPE";

        if (pnSongType == Utils.FLAM){
            lsQry = "select max(Verse_Num) from CPMSongDetails where Song_Num = $SONGNUM and Song_type = $SONGTYPE";
        }

        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        // The id condition is appended last, after the number and type placeholders are already
        // replaced.
        if (pnSongID != -1){
            lsQry = lsQry + "\n and Song_id = $SONGID";
            lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        }

        Utils.LogMsg(getClass().toString(), "getNumberOfVerses",  "query=" + lsQry);


        Cursor cur = executeQuery(lsQry);

        int lnCount = 0;

        if (cur == null) {
            return 0;
        }
        else {

            if (cur.moveToFirst()) {
                lnCount = cur.getInt(0);
            } else {
                Utils.LogMsg(this.getClass().toString(), "getNumberOfVerses", "ERROR getting count");
            }

            cur.close();

            return lnCount;
        }
    }

    /**
     * Both bounds are inclusive: 3 to 5 returns songs 3, 4 and 5. Only the CPM query sorts by song
     * number; the `Song` query has no order clause.
     */
    public ArrayList<SongData> getSongList(int pnSongType, int pnSongNumFrom, int pnSongNumUntil){
        String lsQry = "select Song.Song_id, Song.Song_Name, Song.Song_Num  from Song  \n" +
                "where Song.Song_Type = $SONGTYPE\n" +
                "and Song.Song_Num >= $SONGMIN and Song.Song_Num <= $SONGMAX ";

        if (pnSongType == Utils.FLAM){
            lsQry = "select Song_id, Song_Name, Song_Num  from CPMSong  \n" +
                    "where Song_Type = $SONGTYPE\n" +
                    "and Song_Num >= $SONGMIN and Song_Num <= $SONGMAX \n" +
                    "order by Song_Num";
        }

        lsQry = lsQry.replace("$SONGMIN", String.valueOf(pnSongNumFrom));
        lsQry = lsQry.replace("$SONGMAX", String.valueOf(pnSongNumUntil));

        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Utils.LogMsg(getClass().toString(), "getSongList",  "query=" + lsQry);

        ArrayList<SongData> loResList = new ArrayList<SongData>();

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return  loResList;
        }
        else {

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                int lnSongId = cur.getInt(0);
                String lsSongName = cur.getString(1);
                int lnSongNum = cur.getInt(2);

                loResList.add(new SongData(pnSongType , lnSongNum, lnSongId, lsSongName));

                cur.moveToNext();
            }

            cur.close();

            return loResList;
        }
    }

    /**
     * Without an id, several versions may match and the first returned row gives the name. No row
     * gives an empty string.
     */
    public String getSongName(int pnSongType, int pnSongNum, int pnSongID){
        String lsQry = "select Song_Name from Song\n" +
                "where Song_Num = $SONGNUM\n" +
                "and Song_Type = $SONGTYPE";

        if (pnSongType == Utils.FLAM){
            lsQry = "select Song_Name from CPMSong\n" +
                    "where Song_Num = $SONGNUM\n" +
                    "and Song_Type = $SONGTYPE";
        }

        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        // The id filter is appended only after the other placeholders are replaced, then filled
        // in.
        if (pnSongID != -1){
                lsQry = lsQry + "\n and Song_id = $SONGID";
                lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));
        }

        Utils.LogMsg(getClass().toString(), "getSongName",  "query=" + lsQry);

        String lsName = "";

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return "";
        }
        else {
            if (cur.moveToFirst()){
                lsName = cur.getString(0);
            }

            cur.close();

            return lsName;
        }
    }

    /**
     * Looks only in `Song`. -1 signals either a failed query or no matching id.
     */
    public int getSongNum(int pnSongId){
        String lsQry = "select Song.Song_Num  from Song\n" +
                "where song_id = $SONGID";



        lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongId));

        Cursor cur = executeQuery(lsQry);

        int lnSongNum = -1;

        if (cur == null) {
            return -1;
        }
        else {
            if (cur.moveToFirst()) {
                lnSongNum =  cur.getInt(0);
            } else {
                Utils.LogMsg(this.getClass().toString(), "getSongNum", "ERROR getting count");
            }
            cur.close();

            return lnSongNum;
        }
    }

    /**
     * Collects types from the `Song` template and then from the CPM template into one list. Rows
     * holding -1 are skipped, and a failed query just adds nothing.
     */
    public ArrayList<Integer> getSongTypes(){
        ArrayList<Integer> loResList = new ArrayList<Integer>();

        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetSongTypes.sql");

        Cursor cur = executeQuery(lsQry);

        if (cur != null) {
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                int lnSongType =  cur.getInt(0);
                if (lnSongType != -1) {
                    loResList.add(lnSongType);
                }

                cur.moveToNext();
            }

            cur.close();
        }

        // get cpm songs
        lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetCPMSongTypes.sql");

        cur = executeQuery(lsQry);

        if (cur != null) {
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                int lnSongType =  cur.getInt(0);

                if (lnSongType != -1) {
                    loResList.add(lnSongType);
                }

                cur.moveToNext();
            }

            cur.close();
        }


        return loResList;
    }

    /**
     * Maps name to id; if two versions share a name, the later row's id overwrites the earlier
     * one. HashMap order follows no particular rule.
     */
    public HashMap<String, Integer> getSongVersions(int pnSongType, int pnSongNum){
        String lsQry = "select Song.Song_id, Song.Song_Name  from Song  \n" +
                "where Song.Song_Type = $SONGTYPE\n" +
                "and Song.Song_Num = $SONGNUM";

        lsQry = lsQry.replace("$SONGNUM", String.valueOf(pnSongNum));

        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        Utils.LogMsg(getClass().toString(), "getSongVersions",  "query=" + lsQry);

        HashMap<String, Integer> loResList = new HashMap<String, Integer>();

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return  loResList;
        }
        else {

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                int lnSongId = cur.getInt(0);
                String lsSongName = cur.getString(1);

                loResList.put(lsSongName, lnSongId);

                cur.moveToNext();
            }

            cur.close();

            return loResList;
        }
    }

    /**
     * Only CPM types are queried; every other type returns false at once. The result is true when
     * the count in the first column is above zero.
     */
    public boolean hasSongInfo(int pnSongType, int pnSongID){
        if (Utils.isSongTypeCPM(pnSongType)){
            String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_CheckSongInfo.sql");
            lsQry = lsQry.replace("$SONGID", String.valueOf(pnSongID));



            Cursor cur = executeQuery(lsQry);

            if (cur == null) {
                return  false;
            }
            else {
                cur.moveToFirst();

                int lnCount = cur.getInt(0);

                cur.close();
                return lnCount > 0;

        }

        }

        return false;
    }

    /**
     * Runs a single-keyword search. `Utils.FLAM` switches to the CPM template, and -1 for
     * `pnMaxResult` means no limit.
     */
    public ArrayList<SearchResultItem> searchForWord(String psWord, int pnSongType, int pnMaxResult){

        String lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_SearchForWord.sql");


        if (pnSongType == Utils.FLAM){
            lsQry = Utils.readAssetFileContentToString(mContext, "SQL/SQL_SearchForWordCPM.sql");

        }

        lsQry = lsQry.replace("$KEYWORD", escapeKeyword(psWord));
        lsQry = lsQry.replace("$SONGTYPE", String.valueOf(pnSongType));

        if (pnMaxResult != -1) {
            lsQry = lsQry  + "\nlimit $RESULTLIMIT";
            lsQry = lsQry.replace("$RESULTLIMIT", String.valueOf(pnMaxResult));
        }

        Utils.LogMsg(getClass().toString(), "searchForWord",  "query=" + lsQry);

        Cursor cur = executeQuery(lsQry);

        if (cur == null) {
            return new ArrayList<SearchResultItem>();
        }
        else {
            return readSearchResults(cur, pnSongType);
        }
    }

    /**
     * Returns false at the first song that fails `doesSongExist`; an empty list returns true. Each
     * song is checked against the highest verse number selected for it in the list.
     */
    public Boolean validateSongListDatasource(SonglistDatasource poSonglistDatasource){
        for (SongData loSong : poSonglistDatasource.songs) {

            int lnHighestVerse = 0;

            //find highest verse
            for (Integer loVerse : loSong.getVersesAsArray()){
                // Starting at 0 means a song with no verses chosen checks only its name, since any
                // verse count is at least 0.
                if (loVerse > lnHighestVerse){
                    lnHighestVerse = loVerse;
                }
            }

            if (! doesSongExist(loSong.songType, loSong.songNumber, loSong.song_id, loSong.songName, lnHighestVerse)){
                return false;
            }
        }

        return  true;
    }

}
