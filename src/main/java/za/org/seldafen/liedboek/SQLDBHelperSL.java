/*
 * Keeps saved song lists in a SQLite database file that is seeded from a copy bundled in the app's
 * assets, through one shared helper per process. The constructor opens the database once so that
 * onCreate or onUpgrade can flag the file for replacement, then copies the asset over it and
 * stamps the schema version. Public methods read, create, rename and delete lists across the
 * Song_List, List_Entry and List_Verse tables, where entries belong to a list and verses belong to
 * an entry and a list. Writes that span several tables run in one transaction, and the private
 * insert and delete helpers rethrow so the caller's catch ends that transaction without marking it
 * successful.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SQLDBHelperSL extends SQLiteOpenHelper
{
    private static final int VERSION = 2;

    private static final String DATABASE_NAME = "NGSongLists.db";
    /**
     * Single shared helper, created lazily by getInstance.
     */
    private static SQLDBHelperSL mInstance = null;
    /**
     * Location of the database file, resolved in the constructor after the first open and used by
     * copyDatabase and setDatabaseVersion.
     */
    private static File DATABASE_FILE;

    private Context mContext;
    /**
     * Incremented in onOpen and decremented in close; the helper only closes itself when this
     * reaches zero.
     */
    private int mOpenConnections;
    /**
     * Set by onCreate or onUpgrade during the constructor's first open, and tells the constructor
     * to overwrite the file with the asset copy.
     */
    private boolean mInvalidDatabaseFile;
    /**
     * Set only by onUpgrade; selects doUpgrade after the copy has run.
     */
    private boolean mIsUpgraded;


    private SQLDBHelperSL(Context context)
    {
        super(context, DATABASE_NAME, null, VERSION);
        mInvalidDatabaseFile = false;
        mIsUpgraded = false;
        mOpenConnections = 0;
        mContext = context;
        SQLiteDatabase db = null;
        try
        {
            // Opening here is what makes SQLiteOpenHelper call onCreate or onUpgrade, which only
            // set flags; the connection is closed again before any copy replaces the file on disk.
            db = this.getReadableDatabase();
            if (db != null)
                db.close();

            DATABASE_FILE = mContext.getDatabasePath(DATABASE_NAME);
            Utils.LogMsg(getClass().toString(), "SQLDBHelperSL", "DBSL path=" + DATABASE_FILE.getAbsolutePath());
            Utils.LogMsg(getClass().toString(), "SQLDBHelperSL", "DBSL path=" + DATABASE_FILE.getPath());

            // Example: on a first install there is no file, so an empty one is created and
            // onCreate sets this flag, and the asset copy replaces it. An installed file stamped 1
            // opened with VERSION 2 makes onUpgrade set both flags, so the copy runs and then
            // doUpgrade.
            if (mInvalidDatabaseFile)
            {
                Utils.LogMsg(getClass().toString(), "SQLDBHelper", "should create database by copying");
                copyDatabase();
            }

            if (mIsUpgraded)
            {
                Utils.LogMsg(getClass().toString(), "SQLDBHelper", "should upgrade database");
                doUpgrade();
            }
            else
            {
                Utils.LogMsg(getClass().toString(), "SQLDBHelper", "DB is present and up to date");
            }
        } catch (SQLiteException e)
        {
            if (db != null)
                if (db.isOpen())
                    db.close();
        } finally
        {
            if (db != null)
                if (db.isOpen())
                    db.close();
        }
    }

    /**
     * Synchronized so concurrent first callers cannot build two helpers; the application context
     * is kept so the long-lived singleton does not hold on to an activity.
     */
    public static synchronized SQLDBHelperSL getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new SQLDBHelperSL(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Streams assets/sqlite/NGSongLists.db over the database file, then sets user_version so the
     * next open with the same VERSION finds no upgrade to run.
     */
    private void copyDatabase()
    {
        Utils.LogMsg(getClass().toString(), "copyDatabase", "copying database");

        AssetManager am = mContext.getResources().getAssets();

        InputStream is = null;
        OutputStream os = null;

        try
        {
            is = am.open("sqlite/" + DATABASE_NAME);
            os = new FileOutputStream(DATABASE_FILE);

            // Copies in 1024-byte chunks; read returns -1 at the end of the asset, and only length
            // bytes of the final partial chunk are written.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
        } catch (IOException e)
        {
            // copy failures are ignored; the version is still stamped below
        } finally
        {
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output close.
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                }
            }

            if (os != null)
            {
                try
                {
                    os.close();
                } catch (IOException e)
                {
                }
            }
        }
        // set version
        setDatabaseVersion();
        // Cleared so the copy is done once per pass through the constructor.
        mInvalidDatabaseFile = false;
    }

    /**
     * Opens the copied file directly rather than through the helper, so onOpen and the connection
     * count are not touched; user_version is the number SQLiteOpenHelper compares with VERSION on
     * the next open.
     */
    private void setDatabaseVersion()
    {
        SQLiteDatabase db = null;

        try
        {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("PRAGMA user_version = " + VERSION);
        } catch (SQLiteException e)
        {
        } finally
        {
            if (db != null)
                if (db.isOpen())
                    db.close();
        }
    }

    /**
     * Runs for each connection the helper opens, and counts it.
     */
    @Override
    public synchronized void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        mOpenConnections++;
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * Example: two opens bring the count to 2; the first close leaves 1 and keeps the helper open,
     * the second reaches 0 and closes it. The data methods below call close on the SQLiteDatabase
     * they got, not this method.
     */
    @Override
    public synchronized void close()
    {
        mOpenConnections--;
        if (mOpenConnections == 0)
            super.close();
    }

    /**
     * No schema is built here; the tables come from the asset copy the constructor makes when this
     * flag is set.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        mInvalidDatabaseFile = true;
    }

    /**
     * Whatever oldVersion is, the file is replaced by the asset copy, so rows saved in the old
     * file are not carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        mInvalidDatabaseFile = true;
        mIsUpgraded = true;
    }

    private void doUpgrade()
    {

    }

    /**
     * Returns null instead of throwing when the query fails, so each caller tests for null before
     * using the cursor.
     */
    private Cursor executeQuery(SQLiteDatabase db, String query)
    {
        try
        {
            return db.rawQuery(query, null);
        } catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "executeQuery", e.getMessage());
        }
        return null;
    }

    // Runs a query with bound parameters; returns null on failure
    private Cursor executeQuery(SQLiteDatabase db, String query, String[] selectionArgs)
    {
        try
        {
            return db.rawQuery(query, selectionArgs);
        } catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "executeQuery", e.getMessage());
        }
        return null;
    }

    /**
     * Counts rows whose name equals listName and returns true when the count is above zero; a
     * failed query or any exception gives false.
     */
    public boolean doesListExist(String listName)
    {
        String szQ = "select count(Song_List.List_Name) from Song_List where Song_List.List_Name = ?";

        SQLiteDatabase db = getReadableDatabase();

        try
        {
            Cursor c = executeQuery(db, szQ, new String[]{listName});

            if (c == null)
                return false;

            boolean ret = false;

            if (c.moveToFirst())
            {
                if (c.getInt(0) > 0)
                    ret = true;
            }

            c.close();

            return ret;

        } catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "doesListExist", "ERROR: " + e.getMessage());
        }

        return false;
    }

    /**
     * The three delete helpers each remove every row with the given List_id from one table and
     * rethrow on failure so the enclosing transaction is rolled back.
     */
    private boolean deleteFromListVerse(SQLiteDatabase db, int listID)
    {
        try
        {
            String query = "delete from List_Verse where List_Verse.List_id = ?";
            SQLiteStatement statement = db.compileStatement(query);

            statement.bindLong(1, listID);
            statement.execute();
            statement.clearBindings();
            return true;
        } catch (Exception e)
        {
            throw e;
        }
    }

    private boolean deleteFromListEntry(SQLiteDatabase db, int listID)
    {
        try
        {
            String query = "delete from List_Entry where List_Entry.List_id = ?";
            SQLiteStatement statement = db.compileStatement(query);

            statement.bindLong(1, listID);
            statement.execute();
            statement.clearBindings();
            return true;
        } catch (Exception e)
        {
            throw e;
        }
    }

    private boolean deleteFromSongList(SQLiteDatabase db, int listID)
    {
        try
        {
            String query = "delete from Song_list where Song_List.List_id = ?";
            SQLiteStatement statement = db.compileStatement(query);

            statement.bindLong(1, listID);
            statement.execute();
            statement.clearBindings();
            return true;
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Returns the List_id of the first row with this name, or -1 when none matches or the query
     * fails; callers treat -1 as not found.
     */
    private int getListID(SQLiteDatabase db, String listName)
    {
        String query = "select Song_List.List_id from Song_List where Song_List.List_Name =  ?";
        Cursor result = null;
        int listID = -1;
        try
        {
            result = executeQuery(db, query, new String[]{listName});
            if (result == null)
            {
                return -1;
            }
            // With no matching row moveToFirst is false and listID keeps its -1 default.
            if (result.moveToFirst())
            {
                listID = result.getInt(0);
            }
            result.close();
        } catch (Exception e)
        {
            Utils.LogMsg(getClass().toString(), "doesListExist", "ERROR: " + e.getMessage());
            return -1;
        }
        return listID;
    }

    /**
     * last_insert_rowid is kept per connection, so this must run on the same db straight after the
     * insert whose id is wanted and before any other insert.
     */
    private int readLastInsertRowId(SQLiteDatabase db)
    {
        try
        {
            Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Inserts a new Song_List row and then every song with its verses in one transaction; if any
     * insert throws, none of them are kept and false is returned.
     */
    public boolean writeSonglist(SonglistDatasource datasource)
    {
        int listID = -1;
        SQLiteDatabase db = getWritableDatabase();
        boolean success = true;
        try
        {
            Utils.LogMsg(getClass().toString(), "writeSonglist", "starting transaction");
            db.beginTransaction();

            String query = "insert into Song_List ('List_Name') Values (?)";
            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, datasource.listName);
            statement.execute();
            statement.clearBindings();
            // The rowid of the list just inserted becomes the List_id stored on each entry and
            // verse row.
            listID = readLastInsertRowId(db);

            for (SongData s : datasource.songs)
            {
                createListEntry(s, listID, db);
            }

            // Reached only when every entry insert succeeded; endTransaction in the finally block
            // commits only if this was called.
            db.setTransactionSuccessful();
            Utils.LogMsg(getClass().toString(), "writeSonglist", "write songlist success");
        } catch (Exception e)
        {
            Utils.LogMsg(getClass().toString(), "writeSonglist", "FAILED: " + e.getMessage());
            success = false;
        } finally
        {
            Utils.LogMsg(getClass().toString(), "writeSonglist", "ending transaction");
            db.endTransaction();
            db.close();
        }

        if (success)
        {
            Utils.LogMsg(getClass().toString(), "writeSonglist", "returning success true");
        } else
        {
            Utils.LogMsg(this.getClass().toString(), "writeSonglist", "returning success false");
        }

        return success;
    }

    /**
     * The SQL text comes from an asset file whose placeholders take the old name first and the new
     * name second. True means execute did not throw, even if no row had the old name.
     */
    public boolean renameSongList(String newListName, String oldListName)
    {
        boolean success = false;
        SQLiteDatabase db = getWritableDatabase();
        try
        {
            String query = Utils.readAssetFileContentToString(mContext, "SQL/SQL_RenameList.sql");
            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, oldListName);
            statement.bindString(2, newListName);
            statement.execute();
            statement.clearBindings();
            success = true;
        } catch (Exception e)
        {
            Utils.LogMsg(getClass().toString(), "writeSonglist", "FAILED: " + e.getMessage());
        } finally
        {
            db.close();
        }
        return success;
    }

    /**
     * The join yields one row per saved verse. Consecutive rows with the same Song_id and
     * Song_Type are merged into one SongData. Example: rows (5, type 1, verse 1), (5, type 1,
     * verse 3), (7, type 1, verse 2) give song 5 with verses 1 and 3, then song 7 with verse 2.
     * Only adjacent rows are merged.
     */
    public SonglistDatasource loadSavedList(Context context, int listID)
    {
        String szQ = "select Song_List.List_Name, List_Entry.Song_id, List_Entry.Song_Name, List_Entry.Song_Num, List_Entry.Song_Type, List_Verse.Verse_Num from Song_List join List_Entry on Song_List.List_id = List_Entry.List_id join List_Verse on List_Entry.Entry_id = List_Verse.Entry_id where Song_List.List_id = $LISTID";
        szQ = szQ.replace("$LISTID", String.valueOf(listID));

        SonglistDatasource ds = new SonglistDatasource();

        SQLiteDatabase db = getReadableDatabase();
        // Supplies the file path and subtitle for custom songs, which this database does not
        // store.
        SQLDBHelperCPM helper = SQLDBHelperCPM.getInstance(context);
        try
        {
            Cursor c = executeQuery(db, szQ);

            if (c == null)
                return null;

            // Both start at -1 so that, for any real id, the first row differs and opens a new
            // song.
            int SongSearchID = -1;
            int SongType = -1;
            int TransSongSearchID;
            int TransSongType;

            SongData tmpSong = null;

            c.moveToFirst();

            while (!c.isAfterLast())
            {
                // The name is copied from the first row while ds still holds its UNTITLED default.
                if (ds.listName.equals(SonglistDatasource.UNTITLED))
                    ds.listName = c.getString(0);

                TransSongSearchID = c.getInt(1);
                TransSongType = c.getInt(4);

                // A change in either the id or the type ends the current song, so the same id
                // under another type counts as a different song.
                if (TransSongSearchID != SongSearchID || TransSongType != SongType)
                {
                    if (tmpSong != null)
                    {
                        // Only custom songs are completed from the other helper before being
                        // added.
                        if (tmpSong.songType == Utils.CUSTOMCPM)
                        {
                            tmpSong.filePath = helper.getSongFilename(tmpSong.songType, tmpSong.song_id);
                            tmpSong.subTitle = helper.getSongSubtitle(tmpSong.songType, tmpSong.song_id);
                            Utils.LogMsg(getClass().toString(), "loadSavedList", "filePath = " + tmpSong.filePath + "; subTitle = " + tmpSong.subTitle);
                        }

                        ds.addSong(tmpSong);
                    }

                    String SongName = c.getString(2);
                    int SongNum = c.getInt(3);
                    SongType = TransSongType;
                    SongSearchID = TransSongSearchID;
                    tmpSong = new SongData(SongType, SongNum, SongSearchID, SongName);

                    int verse = c.getInt(5);
                    tmpSong.addVerseWithNumber(verse);
                } else
                {
                    if (tmpSong != null)
                    {
                        int verse = c.getInt(5);
                        tmpSong.addVerseWithNumber(verse);
                    }
                }

                c.moveToNext();
            }

            // The last song is added after the loop because no later row differs from it to
            // trigger the add.
            if (tmpSong != null)
            {
                if (tmpSong.songType == Utils.CUSTOMCPM)
                {
                    tmpSong.filePath = helper.getSongFilename(tmpSong.songType, tmpSong.song_id);
                    tmpSong.subTitle = helper.getSongSubtitle(tmpSong.songType, tmpSong.song_id);
                    Utils.LogMsg(getClass().toString(), "loadSavedList", "filePath = " + tmpSong.filePath + "; subTitle = " + tmpSong.subTitle);
                }

                ds.addSong(tmpSong);
            }

            c.close();

            // A list with no entries, or with entries but no verses, yields no rows from the inner
            // joins, so its name is fetched by id instead.
            if (ds.listName.equals(SonglistDatasource.UNTITLED))
                ds.listName = getSongListNameforID(listID);

            return ds;

        } catch (Exception e)
        {

        }
        // An exception while reading gives null, the same as a failed query.
        return null;
    }

    /**
     * Finds the list id by name, then deletes its verses, entries and list row in one transaction;
     * an unknown name returns false without starting it.
     */
    public boolean deleteSonglistWithName(String listName)
    {
        int listID = -1;
        SQLiteDatabase db = getWritableDatabase();
        listID = getListID(db, listName);
        if (listID == -1)
            return false;
        Utils.LogMsg(getClass().toString(), "deleteSonglistWithName", "listID=" + String.valueOf(listID));
        boolean success = false;
        try
        {
            db.beginTransaction();

            // Child rows go first and the Song_List row last, so no verse or entry still refers to
            // the list when its row is removed while foreign keys are on.
            deleteFromListVerse(db, listID);
            deleteFromListEntry(db, listID);
            deleteFromSongList(db, listID);

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e)
        {
            Utils.LogMsg(getClass().toString(), "deleteSonglistWithName", "ERROR: " + e.getMessage());
        } finally
        {
            db.endTransaction();
            db.close();
        }
        return success;
    }


    /**
     * Replaces oldSongID with newSongID on the matching rows for the given type and list. Returns
     * true whenever execute does not throw, including when no row matched.
     */
    public Boolean updateSongID(int newSongID, int oldSongID, int SongType, String listName)
    {
        String query = Utils.readAssetFileContentToString(mContext, "SQL/SQL_UpdateSonglistSongID.sql");

        SQLiteDatabase db = getWritableDatabase();
        Boolean ret = true;
        try
        {
            // Bind order (new song id, old song id, type, list name) must match the placeholders
            // in SQL_UpdateSonglistSongID.sql.
            SQLiteStatement statement = db.compileStatement(query);
            statement.bindLong(1, newSongID);
            statement.bindLong(2, oldSongID);
            statement.bindLong(3, SongType);
            statement.bindString(4, listName);
            statement.execute();
            statement.clearBindings();
        } catch (Exception e)
        {
            ret = false;
            Utils.LogMsg(getClass().toString(), "updateSongID", "EXCEPTION: " + e.getMessage());
        } finally
        {
            db.close();
        }
        return ret;
    }

    /**
     * Each verse row stores both its entry id and its list id, which lets deleteFromListVerse
     * remove a whole list's verses by List_id alone.
     */
    private void createListVerseEntry(int verseNUM, int listID, int entryID, SQLiteDatabase db)
    {
        try
        {
            String querystring = "Insert into 'List_Verse' ('Entry_id', 'Verse_Num', 'List_id') Values (?, ?, ?)";
            SQLiteStatement statement = db.compileStatement(querystring);
            statement.bindLong(1, entryID);
            statement.bindLong(2, verseNUM);
            statement.bindLong(3, listID);
            statement.execute();
            statement.clearBindings();
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Inserts one List_Entry row and then one List_Verse row per verse number, all on the caller's
     * connection and transaction; errors are logged and rethrown so the caller rolls back.
     */
    private void createListEntry(SongData s, int listID, SQLiteDatabase db)
    {
        try
        {
            String query = "insert into List_Entry ('List_id', 'Song_id', 'Song_Type' , 'Song_Num', 'Song_Name') Values " + "(?,?,?,?,?)";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindLong(1, listID);
            statement.bindLong(2, s.song_id);
            statement.bindLong(3, s.songType);
            statement.bindLong(4, s.songNumber);
            statement.bindString(5, s.songName);
            statement.execute();
            statement.clearBindings();

            // The rowid of the entry just inserted links each verse row to it.
            int entryID = readLastInsertRowId(db);

            for (Integer verseNum : s.getVersesAsArray())
            {
                createListVerseEntry(verseNum, listID, entryID, db);
            }
        } catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "createListEntry", "ERROR: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Appends one song, with its verses, to the list of that name in its own transaction and
     * returns false if any insert throws.
     */
    public boolean addSongToList(SongData songData, String listName)
    {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();

        int listID = getListID(db, listName);

        if (listID == -1)
        {
            Utils.LogMsg(this.getClass().toString(), "addSongToList", "list not found");
        }

        try
        {
            db.beginTransaction();

            createListEntry(songData, listID, db);

            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            success = false;
            Utils.LogMsg(this.getClass().toString(), "addSongToList", "FAILED: " + e.getMessage());
        } finally
        {
            Utils.LogMsg(this.getClass().toString(), "addSongToList", "ending transaction");
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * Returns every list ordered by name; a failed query or exception gives an empty list, never
     * null.
     */
    public ArrayList<SonglistEntry> readSongLists()
    {
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<SonglistEntry> list = new ArrayList<SonglistEntry>();

        String query = "select List_name, List_id from Song_List order by List_name";

        try
        {
            Cursor c = executeQuery(db, query);

            if (c == null)
                return list;

            c.moveToFirst();

            while (!c.isAfterLast())
            {
                SonglistEntry entry = new SonglistEntry();
                entry.listName = c.getString(0);
                entry.listID = c.getInt(1);
                list.add(entry);
                Utils.LogMsg(getClass().toString(), "readSongLists", "found list with name=" + entry.listName);
                c.moveToNext();
            }

            c.close();

            return list;

        } catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "doesListExist", "ERROR: " + e.getMessage());
        }

        return new ArrayList<SonglistEntry>();
    }

    /**
     * Looks up a list name by id; returns UNTITLED when no row matches or an exception occurs, and
     * null when the query itself fails.
     */
    private String getSongListNameforID(int listID)
    {
        String query = "select Song_List.List_Name from Song_List where Song_List.List_id = $LISTID";
        query = query.replace("$LISTID", String.valueOf(listID));
        Cursor result = null;
        String listName = SonglistDatasource.UNTITLED;
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            result = executeQuery(db, query);
            if (result == null)
            {
                return null;
            }

            result.moveToFirst();

            if (result.moveToFirst())
            {
                listName = result.getString(0);
            }
            result.close();
        } catch (Exception e)
        {
            return listName;
        }
        return listName;
    }
}
