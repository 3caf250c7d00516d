/*
 * Stores custom CPM songs in their own SQLite database and reads them back, through one shared
 * helper instance obtained from getInstance. Writing goes through insertSong, which opens a
 * transaction and inserts the song row. For each section it then inserts a verse row with its
 * display lines and search lines, and it commits only if every insert succeeds. Each reader builds
 * SQL text from an asset template or an inline string by replacing $-placeholders with numbers or
 * quote-escaped text, runs it through executeQuery, and turns the cursor rows into strings, lists,
 * maps or result items. The two search methods share readSearchResults, which folds adjacent rows
 * of one song into a single item.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import za.org.seldafen.songs.Song;
import za.org.seldafen.songs.SongSection;

/**
 * Relies on the base class for mContext, executeQuery, readLastInsertRowId and
 * executeMultiStatementSQL; none of these is declared here.
 */
public class SQLDBHelperCPM extends SQLDBHelperBase
{
	
	/**
	 * Created lazily on the first getInstance call and then reused for every later call.
	 */
	private static SQLDBHelperCPM mInstance = null;
	
	/**
	 * The database file name handed to the base constructor together with VERSION.
	 */
	private static final String DATABASE_NAME = "NGLiedboekCustomCPM.db";
	private static File DATABASE_FILE;
	
	
	/**
	 * Schema version handed to the base constructor along with the file name.
	 */
	private static final int VERSION = 1;
	
	
	/**
	 * Private, so code outside this class can only get an instance through getInstance.
	 */
	private SQLDBHelperCPM(Context context) {
		super(context, DATABASE_NAME, VERSION);
	}
	
	
	/**
	 * Synchronized on the class, so two threads that call this at once cannot both see null and
	 * build two helpers.
	 */
	public static synchronized SQLDBHelperCPM getInstance(Context context) 
    {

      // Use the application context, which will ensure that you 
      // don't accidentally leak an Activity's context.
      if (mInstance == null) {
        mInstance = new SQLDBHelperCPM(context.getApplicationContext());
        if (mInstance.shouldValidateSonglists) {
        
        }
      }
      // Later calls return the first instance unchanged, so only the application context from the
      // first call is ever kept.
      return mInstance;
    }
	
	
	// ----------------
	private int createCPMSongEntry(Song song, String filePath, SQLiteDatabase db) throws Exception {
		// Inserts one song row and returns its new row id, which insertSong then uses as the
		// parent id of every verse row.
		try {		      
	      String sql = Utils.readAssetFileContentToString( mContext, "SQL_Dropbox_CPM/insertSong.sql" );
	      Utils.LogMsg(getClass().toString(), "createCPMSongEntry", "sql=" + sql);
	      
	      // The values are bound by position rather than spliced into the text, so titles
	      // containing quotes need no escaping here.
	      SQLiteStatement stmt = db.compileStatement( sql );
	      // The bind order 1 to 6 (capo, title, subtitle, type, key, file path) must match the
	      // parameter order in insertSong.sql.
	      stmt.bindDouble(1, song.capo);
		  // Android's bindString throws on a null value, so a song with no title, subtitle or key
		  // makes this insert fail and the whole song roll back.
		  stmt.bindString(2, song.title);
		  stmt.bindString(3, song.subtitle);
		  // Song type 5 marks CPM songs, as in the songlist update in doesSongExistWithFileName.
		  stmt.bindDouble(4, Utils.CUSTOMCPM); // default song type for CPM songs
		  stmt.bindString(5, song.key);
		  stmt.bindString(6, filePath);
		  
		  stmt.execute();
		  stmt.clearBindings();
		  stmt.close();
			    
		  // Read on the same connection straight after execute and before any other insert, so the
		  // id belongs to this song row.
		  int ret_song_id = readLastInsertRowId(db);
		  
		  return ret_song_id;
			
		} catch (Exception e) {
			
			Utils.LogMsg(getClass().toString(), "createCPMSongEntry", "EXCEPTION: " + e.getMessage());
			// Rethrown as a plain Exception that carries only the message; insertSong catches it
			// and does not commit.
			throw new Exception(e.getMessage());
		}
	}
	
	private int createCPMVerseEntry(SongSection section, int versenum, int songid, SQLiteDatabase db) {
		// Inserts a verse row holding only the song id and the 1-based verse number, and returns
		// the row id that the section's lines attach to.
		try {		      
	      String sql = Utils.readAssetFileContentToString( mContext, "SQL_Dropbox_CPM/insertVerse.sql" );
	      SQLiteStatement stmt = db.compileStatement( sql );
	      stmt.bindDouble( 1, songid );
	      stmt.bindDouble( 2, versenum );
	      stmt.execute();
	      stmt.clearBindings();
	      stmt.close();
	      
	      int ret_verse_id = readLastInsertRowId( db );
	      
	      Utils.LogMsg(getClass().toString(), "createCPMVerseEntry", "success");
	      return ret_verse_id;
			
		} catch (Exception e) {
			
			Utils.LogMsg(getClass().toString(), "createCPMVerseEntry", "EXCEPTION: " + e.getMessage());
			// Rethrown unchanged, so the transaction in insertSong is not marked successful.
			throw e;
		}
	}
	
	private Boolean doesSongExist(int songType, int songNum, int songId, String songName, int maxverse) {
		// Checks a song by id, number and type. The name must match after trimming and ignoring
		// case, and the stored verse count must cover maxverse.
		String q = "select Song_Name from CPMSong where Song_id = $SONGID and Song_Num = $SONGNUM and Song_Type = $SONGTYPE";
		
		q = q.replace("$SONGID", String.valueOf(songId));
		q = q.replace("$SONGNUM", String.valueOf(songNum));
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Cursor cursor = executeQuery(q); 
		if (cursor == null) { 
			return false; 
		} 
		
		// With no matching row the name stays empty, so the check passes only when songName is
		// blank after trimming.
		String dbSongName = "";
		if (cursor.moveToFirst()) {
			dbSongName = cursor.getString(0);
		}
		
		// do songnames match
		if (dbSongName.trim().equalsIgnoreCase(songName.trim())) {
			Utils.LogMsg(getClass().toString(), "doesSongExist", "songnames are the same: " + songName);
		}
		else {
			Utils.LogMsg(getClass().toString(), "doesSongExist", "songnames are NOT the same: " + songName);
			return false;
		}
		
		// check if maxverse in db >= maxverse
		int dbmaxverse = this.getNumberOfVerses(songType, songNum, songId);
		// For example, 4 stored verses and maxverse 3 gives true, while maxverse 5 gives false.
		if (dbmaxverse >= maxverse) {
			Utils.LogMsg(getClass().toString(), "doesSongExist", "max verse within range");
			return true;
		}
		
		Utils.LogMsg(getClass().toString(), "doesSongExist", "max verse outside range");
		
		return false;

	}
	
	private Boolean insertCusomCPMSongLine(String strline, int verseid, SQLiteDatabase db) {
		// Inserts one display line under a verse. Callers get either true or an exception, because
		// the catch rethrows.
		Boolean ret = false;
		
		try {

			Utils.LogMsg(getClass().toString(), "insertCusomCPMSongLine", "line=" + strline);
			Utils.LogMsg(getClass().toString(), "insertCusomCPMSongLine", "verseID=" + String.valueOf(verseid));
			
			String sql = Utils.readAssetFileContentToString( mContext, "SQL_Dropbox_CPM/insertVerseLine.sql" );
			Utils.LogMsg(getClass().toString(), "insertCusomCPMSongLine", "sql==" + sql);
			
			// An empty line is stored as a single space, so a blank line in a section still gets
			// its own row with non-empty text.
			if (strline.length() == 0) {
				strline = " ";
			}
			
			SQLiteStatement stmt = db.compileStatement( sql );
			stmt.bindDouble( 1, verseid  );
			stmt.bindString( 2, strline );
			stmt.execute();
			stmt.clearBindings();
			stmt.close();

			ret = true;
			
		} catch (Exception e) {
			ret = false;
			Utils.LogMsg(getClass().toString(), "insertCusomCPMSongLine", "EXCEPTION: " + e.getMessage());
			Utils.LogMsg(getClass().toString(), "insertCusomCPMSongLine", Utils.stackTraceToString(e));	
			// Rethrown after logging the stack trace, so insertSong abandons the whole song.
			throw e;
		}
		
		return ret;
	   }
	   
	   private Boolean insertCusomCPMSongSearchLine(String strline, int verseid, SQLiteDatabase db) {
		   // Same shape as the display-line insert, but it writes the section's search text
		   // through its own template.
		   Boolean ret = false;
		   
		   try {

				String sql = Utils.readAssetFileContentToString( mContext, "SQL_Dropbox_CPM/insertVerseSearchLine.sql" );
				Utils.LogMsg(getClass().toString(), "insertCusomCPMSongSearchLine", "sql==" + sql);
			   
				// Empty search text is also stored as one space, matching the display-line rule.
				if (strline.length() == 0) {
					strline = " ";
				}
				
			    SQLiteStatement stmt = db.compileStatement( sql );
			    stmt.bindDouble( 1, verseid  );
			    stmt.bindString( 2, strline );
			    stmt.execute();
			    stmt.clearBindings();
			    stmt.close();

			    ret = true;
			    
		   } catch (Exception e) {
			   ret = false;
			   Utils.LogMsg(getClass().toString(), "insertCusomCPMSongSearchLine", "EXCEPTION: " + e.getMessage());
			   throw e;
		   }
		   
		   return ret;
	   }
	
	// doubles single quotes so the text stays inside the SQL string literal of a query template
	private static String escapeQuotes(String text) {
		// For example, God's love becomes God''s love; only single quotes are changed, for values
		// placed inside quoted literals in the templates.
		return text.replace("'", "''");
	}
	
	// rows of the same song follow each other; group their hits into one result item
	private ArrayList<SearchResultItem> readSearchResults(Cursor cursor, int songType) {
		// Expects columns ordered as song id, song number, song name, then two hit columns (an int
		// and text). The cursor is closed here, so callers must not use it afterwards.
		cursor.moveToFirst();
		
		ArrayList<SearchResultItem> results = new ArrayList<SearchResultItem>();
		// Starts at -1 so that the first row always opens a new item.
		int prevsongid = -1;
		SearchResultItem item = null;
		int hits = 0;
		while (!cursor.isAfterLast()) {
			int songid = cursor.getInt(0);
			
			// Only adjacent rows are grouped: ids 7, 7, 9 give two items, the first with two hits,
			// but 7, 9, 7 gives three items.
			if (songid != prevsongid) {
				if (item != null) {
					results.add(item);
				}
				item = new SearchResultItem();
				item.Song_id = songid;
				item.SongNum = cursor.getInt(1);
				item.SongName = cursor.getString(2);
				item.SongType = songType;
				prevsongid = songid;
			}
			
			item.addHit(cursor.getInt(3), cursor.getString(4));
			hits++;
			cursor.moveToNext();
		}
		// Adds the item still being built; an empty cursor never builds one and returns an empty
		// list.
		if (item != null) {
			results.add(item);
		}
		
		cursor.close();
		
		Utils.LogMsg( getClass().toString(), "readSearchResults", "found " + String.valueOf(hits) + " hits" );
		
		return results;
	}

	// ------------------------------------------------------------------

	public Boolean clearTables() {
		Boolean ret = false;
		
		// The clear script may hold several statements, so it runs through
		// executeMultiStatementSQL instead of a single execSQL.
		String sql = Utils.readAssetFileContentToString( mContext, "SQL_Dropbox_CPM/clearCPMTables.sql" );
		SQLiteDatabase db = getWritableDatabase();
		
		try {
			
			// Any exception is logged and turned into a false result instead of reaching the
			// caller.
			ret = executeMultiStatementSQL( db, sql );
			
		} catch (Exception e) {
			ret = false;
			Utils.LogMsg( getClass().toString(), "clearTables", "EXCEPTION - " + e.getMessage());
		}
		finally {
			// The writable database is closed whether or not the clear succeeded.
			db.close();
		}
		
		return ret;
	}

	
	public CPMSongCheck doesSongExistWithFileName(Context context,
				String filePath, String songName, String songSubtitle,
				int songId, int maxVerse, Boolean updateSongId,
				String songlistToUpdateName) {
		
		// Starts true and is replaced by the result of the songlist update when one is attempted.
		Boolean ret = true;
		int dbSongID = -1;
		String dbSongName = "";
		String dbSongSubtitle = "";
		int dbMaxVerse = -1;
		
		// Looks up the stored song by file path and checks it against what a songlist expects: the
		// name and subtitle ignoring case, and enough verses. If updateSongId is set, it repoints
		// the songlist entry at the stored id.
		String q = Utils.readAssetFileContentToString( mContext, "SQL/SQL_ValidateCPMSong.sql" );
		// The path is quote-escaped because the template puts it inside an SQL string literal.
		q = q.replace( "$FILENAME", escapeQuotes(filePath) );
		Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "query=" + q );
		
		Cursor cursor = executeQuery( q );
		if (cursor == null) {
			Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "ERROR: cursor null" );
			CPMSongCheck res = new CPMSongCheck();
			res.valid = false;
			res.newSongID = -1;
			return res;
		}
		
		// Uses columns 0, 1, 2 and 4 of the validation query; column 3 is not read. With no row
		// the name and subtitle stay empty and the id and verse count stay -1.
		if (cursor.moveToFirst()) {
			dbSongName = cursor.getString(0);
			dbSongSubtitle = cursor.getString(1);
			dbSongID = cursor.getInt(2);
			dbMaxVerse = cursor.getInt(4);
		}
		cursor.close();
		
		// check if names match
		if (!dbSongName.toLowerCase().equals(songName.toLowerCase())) {
			Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "CPM song names differ: name=" + dbSongName + "; Name=" + songName );
			CPMSongCheck res = new CPMSongCheck();
			res.valid = false;
			res.newSongID = -1;
			return res;
		} 
		
		//check if subtitles match
		if (!dbSongSubtitle.toLowerCase().equals(songSubtitle.toLowerCase())) {
			Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "CPM song subtitles differ: subTitle=" + dbSongSubtitle + "; Subtitle=" + songSubtitle );
			CPMSongCheck res = new CPMSongCheck();
			res.valid = false;
			res.newSongID = -1;
			return res;
		}
		
		// compare the maxVerse
		if (dbMaxVerse < maxVerse) {
			// NO MATCH
			Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "CPM song maxverse differ: maxverse=" + String.valueOf(dbMaxVerse) + "; Maxverse=" + String.valueOf(maxVerse) );
			CPMSongCheck res = new CPMSongCheck();
			res.valid = false;
			res.newSongID = -1;
			return res;
		}
		
		// A file that matches on everything but the id is still accepted; the only question left
		// is whether to update the songlist.
		if (dbSongID != songId) {
			Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "song ID's differ but valid otherwise" );
			
			// should we update the songlist?
			if (updateSongId) {
				Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "should update songID in songhlist DB" );
				SQLDBHelperSL dbSL = SQLDBHelperSL.getInstance(context);
				// Passes the stored id and the caller's id together with the CPM song type and the
				// list name; a failed update makes the whole check invalid.
				ret = dbSL.updateSongID(dbSongID, songId, Utils.CUSTOMCPM, songlistToUpdateName);
				if (ret) {
					Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "songID update success" );
				} else {
					Utils.LogMsg( getClass().toString(), "doesSongExistWithFileName", "songID update FAILED" );
					CPMSongCheck res = new CPMSongCheck();
					res.valid = false;
					res.newSongID = -1;
					return res;
				}
			}
		}
		
		// The valid result always carries the stored id, even when no songlist update was asked
		// for, so the caller can switch to it.
		CPMSongCheck res = new CPMSongCheck();
		res.valid = true;
		res.newSongID = dbSongID;
		return res;
	}
	
	public String getAudioFileNames(int songId) {
		// Returns the first column of the first row, or an empty string when the query fails,
		// finds nothing or returns NULL.
		String q = Utils.readAssetFileContentToString( mContext, "SQL/SQL_GetAudioFileNames.sql" );
		
		q = q.replace("$SONGID", String.valueOf(songId));
		
		String audioFiles = "";

	    Utils.LogMsg( getClass().toString(), "getNumberOfVerses", "query=" + q );

	    Cursor cursor = executeQuery( q );
	    if (cursor != null) {
	    	if (cursor.moveToFirst()) {
	    		if (!cursor.isNull(0)) {
	    			audioFiles = cursor.getString(0);
	    		}
	    	}
	    	cursor.close();
	    }
	    
	    return audioFiles;
	}

	public String getCPMSongKey(int songType, int songId) {
		
		String q = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetCPMSongKey.sql");
			
		q = ((q.replace("$SONGID", String.valueOf(songId))).replace("$SONGTYPE", String.valueOf(songType)));
		Utils.LogMsg( getClass().toString(), "getLinesForVerse", "query=" + q );
		
		Cursor cursor = executeQuery( q );
		if (cursor == null) { return null; }
		
		String key = "";
		if (cursor.moveToFirst()) {
			key = cursor.getString(0);
		}
		cursor.close();
	    
	    return key;
	}

	public List<String> getLinesForCPMSongInfo(int songType, int songId) {
		// Only $SONGID is replaced in this template. The result is null when the query fails and
		// an empty list when there are no rows.
		String q = Utils.readAssetFileContentToString(mContext, "SQL/SQL_SongInfoLines.sql");
		
		q = q.replace("$SONGID", String.valueOf(songId));
		
	    Utils.LogMsg(getClass().toString(), "getLinesForCPMSingInfo", "query=" + q);
	    
	    Cursor cursor = executeQuery(q);
	    if (cursor == null) { return null; }
	    
	    ArrayList<String> lines = new ArrayList<String>();
	    // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop body
	    // never runs.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	String text = cursor.getString(0);
	    	lines.add(text);
	    	cursor.moveToNext();
	    }
	    
	    cursor.close();
	    return lines;
	}

	public List<String> getLinesForFlamVerse(int songType, int songNum, int verseNum, int songID) {
		
		// Returns one verse's line texts in cursor order, or null when the query fails.
		String q = Utils.readAssetFileContentToString( mContext, "SQL/SQL_GetFlamVerseLines.sql");
			
		q = ((((q.replace("$SONGID", String.valueOf(songID))).replace("$SONGTYPE", String.valueOf(songType))).replace("$VERSENUM", String.valueOf(verseNum))));
			
		Utils.LogMsg( getClass().toString(), "getLinesForVerse", "query=" + q );
		Cursor cursor = executeQuery( q );
		if (cursor == null) { return null; }
			
		// ------------
			
		// populate list
		ArrayList<String> lines = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			String text = cursor.getString(0);
			lines.add(text);
			cursor.moveToNext();
		}
		
		cursor.close();
		return lines;
	}

	public SongItem getLinesForSong(int songType, int songNum, int songID) {
		// Builds a SongItem whose verses group the rows by the verse number in column 0.
		String q = Utils.readAssetFileContentToString(mContext, "SQL/SQL_GetLinesForSongCPM.sql");
		
		// Appended before the replacements so its $SONGID is filled in too; the template must end
		// where an extra and condition can follow.
		q += "\n and CPMSong.Song_id = $SONGID";
		
		q = ((q.replace("$SONGID", String.valueOf(songID))).replace("$SONGNUM", String.valueOf(songNum))).replace("$SONGTYPE", String.valueOf(songType));
	    
	    Utils.LogMsg( getClass().toString(), "getLinesForSong", "query=" + q );
	    
	      
	    Cursor cursor = executeQuery(q);
	    if (cursor == null) { return null; }
	    
	    cursor.moveToFirst();
	    
	    SongItem songitem = new SongItem();
	    VerseItem verse = null;
	    int prevverse = -1;
	    while (!cursor.isAfterLast()) {
	    	int versenum = cursor.getInt(0);
	    	
	    	// Rows must arrive ordered by verse: (1,a), (1,b), (2,c) gives verse 1 with a and b
	    	// and verse 2 with c, while an unsorted order would split a verse.
	    	if (versenum != prevverse) {
	    		
	    		if (verse != null) {
	    			songitem.addVerse(verse);
	    		}
	    		verse = new VerseItem();
	    		verse.VerseNum = versenum;
	    		prevverse = versenum;
	    	}
	    	
	    	String text = cursor.getString(1);
	    	if (verse != null) {
	    		verse.addLine(text);
	    	}
	    	
	    	cursor.moveToNext();
	    }
	    // Adds the verse still being built after the last row.
	    songitem.addVerse(verse);
	   
	    cursor.close();
	    
	    return songitem;
	}

	public List<String> getLinesForVerse(int songType, int songNum, int verseNum,
				 int songID) {
		
		// Reads from the Song, Verse and Line tables rather than CPMSong.
		String q = "select Line.Line_Item from Song join Verse\n" +
				"on Song.Song_id = Verse.Song_id\n" +
				"join Line \n" +
				"on Verse.Verse_id = Line.Verse_id\n" +
				"where Song_Num = $SONGNUM\n" +
				"and Song_type = $SONGTYPE\n" +
				"and Verse.Verse_Num = $VERSENUM";
			
		// A songID of -1 drops the id filter, so lines from every song with that number and type
		// are returned together.
		if (songID != -1) { 
			q = q + "\n and Song.Song_id = $SONGID"; 
			q = q.replace("$SONGID", String.valueOf(songID)); 
		}
			
		q = ((((q.replace("$SONGNUM", String.valueOf(songNum))).replace("$SONGTYPE", String.valueOf(songType))).replace("$VERSENUM", String.valueOf(verseNum))));
			
		Utils.LogMsg( getClass().toString(), "getLinesForVerse", "query=" + q );
		Cursor cursor = executeQuery( q );
		if (cursor == null) { return null; }
			
		// ------------
			
		// populate list
		ArrayList<String> lines = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			String text = cursor.getString(0);
			lines.add(text);
			cursor.moveToNext();
		}
		
		cursor.close();
		return lines;
	}

	public int getMaxSongNumber(int songType) {
		
		// Returns 0 when the query fails or yields no row.
		String q = "select max(Song_Num) from CPMSong where Song_Type = $SONGTYPE";
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return 0; } 
		
		int ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		} else {
			Utils.LogMsg( getClass().toString(), "getMaxSongNumber", "ERROR getting count" );
		}
		cursor.close();
		
		return ret;
	}

	public int getMinSongNumber(int songType) {
		
		// Mirror of getMaxSongNumber using min, with the same 0 fallback.
		String q = "select min(Song_Num) from CPMSong where Song_Type = $SONGTYPE";
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return 0; } 
		
		int ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		} else {
			Utils.LogMsg( getClass().toString(), "getMinSongNumber", "ERROR getting count" );
		}
		cursor.close();
		
		return ret;
	}

	public int getNumSongs(int songType) {
		
		// Counts the CPMSong rows of one type; 0 when the query fails.
		String q = "select count(Song_id) from CPMSong where Song_type = $SONGTYPE";
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Cursor cursor = executeQuery( q );
		
		int count = 0;
		if (cursor == null) { return 0; }
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		} else {
			Utils.LogMsg( getClass().toString(), "getNumSongs", "ERROR getting count" );
		}
		
		Utils.LogMsg( getClass().toString(), "getNumSongs", "found " + String.valueOf(count) + " custom CPM songs" );
		
		// close cursor
		cursor.close();
		
		return count;		
	}

	public int getNumberOfSongVersions(int songType, int songNUm) {
		
		// Counts the rows in the Song table that share a number and type, that is, the versions of
		// one song.
		String q = "select count(Song_Name) from Song where Song_Num = $SONGNUM and Song_Type = $SONGTYPE";
		q = ((q.replace("$SONGNUM", String.valueOf(songNUm))).replace("$SONGTYPE", String.valueOf(songType)));
		
		Utils.LogMsg( getClass().toString(), "getNumberOfSongVersions", "query=" + q );
		Cursor cursor = executeQuery( q );
		
		int count = 0;
		if (cursor == null) { return 0; }
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		} else {
			Utils.LogMsg( getClass().toString(), "getNumberOfSongVersions", "ERROR getting count" );
		}
		
		cursor.close();
		
		return count;
	}

	public int getNumberOfVerses(int songType, int songNum, int songID) {
		
		// The highest verse number serves as the verse count; doesSongExist relies on this.
		String q = "select max(Verse_Num) from CPMSongDetails where Song_Num = $SONGNUM and Song_type = $SONGTYPE";
			
		q = ((q.replace("$SONGNUM", String.valueOf(songNum))).replace("$SONGTYPE", String.valueOf(songType)));
		// The id filter is appended after the other placeholders are filled in; -1 leaves it out
		// and takes the maximum over all songs with that number.
		if (songID != -1) {
			q = q + "\n and Song_id = $SONGID";
			q = q.replace("$SONGID", String.valueOf(songID));
		}
			
		Utils.LogMsg( getClass().toString(), "getNumberOfVerses", "query=" + q );
		Cursor cursor = executeQuery( q );
		
		int nVerses = 0;
		if (cursor == null) { return 0; }
		if (cursor.moveToFirst()) {
			nVerses = cursor.getInt(0);
		} else {
			Utils.LogMsg( getClass().toString(), "getNumberOfVerses", "ERROR getting count" );
		}
		
		// close
		cursor.close();
		
		return nVerses;
	}

	public String getSongFilename(int songType, int songId) {
		// Returns the stored file path, or an empty string when the query fails or finds no row.
		String q = "select File_Name from CPMSong where Song_Type = $SONGTYPE and Song_id = $SONGID";
		
		q = q.replace("$SONGID", String.valueOf(songId));
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Utils.LogMsg(getClass().toString(), "getSongFilename", "query=" + q);
		
		String filename = "";
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return ""; } 
		
		if (cursor.moveToFirst()) {
			filename = cursor.getString(0);
		}
		cursor.close();
		
		return filename;
	}

	public ArrayList<SongData> getSongList(int songType) {
		
		// Sorted by song name. Unlike several readers here, a failed query gives an empty list
		// rather than null.
		String q = "select Song_id, Song_Name, Song_SubTitle, Song_Num, File_Name from CPMSong where Song_Type = $SONGTYPE order by Song_Name";
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Utils.LogMsg( getClass().toString(), "getSongList", "query=" + q );
		
		ArrayList<SongData> songlist = new ArrayList<SongData>();
		Cursor cursor = executeQuery( q );    
		if (cursor == null) { return songlist; }
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			int songid = cursor.getInt(0);
			String title = cursor.getString(1);
			String subtitle = cursor.getString(2);
			int songNum = cursor.getInt(3);
			String filepath = cursor.getString(4);

			SongData songData = new SongData(songType, songNum, songid, title);
			songData.subTitle = subtitle;
			songData.filePath = filepath;
			
			songlist.add(songData);
			
			cursor.moveToNext();
		}
		
		// close cursor
		cursor.close();
		
		return songlist;
	}

	public String getSongName(int songType, int songNum, int songID) {
		
		// Returns the first matching name, or an empty string; a songID of -1 matches on number
		// and type only.
		String q = "select Song_Name from CPMSong\n" +
				"where Song_Num = $SONGNUM\n" +
				"and Song_Type = $SONGTYPE";
			
		q = ((q.replace("$SONGNUM", String.valueOf(songNum))).replace("$SONGTYPE", String.valueOf(songType)));
		if (songID != -1) { q = q + "\n and Song_id = $SONGID"; q = q.replace("$SONGID", String.valueOf(songID)); }
		Utils.LogMsg( getClass().toString(), "getSongName", "query=" + q );
		
		String ret = "";
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return ""; } 
		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		
		return ret;
	}

	public int getSongNum(int songid) {
		// Returns -1 both when the query fails and when no row has this id.
		String q = "select Song.Song_Num  from Song\n" +
				"where song_id = $SONGID";
		
		q = q.replace("$SONGID", String.valueOf(songid));
			
		int songnum = -1;
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return -1; } 
		
		if (cursor.moveToFirst()) {
			songnum = cursor.getInt(0);
		} else {
			Utils.LogMsg( getClass().toString(), "getSongNum", "ERROR getting count" );
		}
		cursor.close();
		return songnum;
	}

	public String getSongSubtitle(int songType, int songId) {
		
		// Returns the stored subtitle, or an empty string when it is missing.
		String q = "select Song_SubTitle from CPMSong where Song_Type = $SONGTYPE and Song_id = $SONGID";
		
		q = q.replace("$SONGID", String.valueOf(songId));
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		Utils.LogMsg(getClass().toString(), "getSongFilename", "query=" + q);
		
		String subtitle = "";
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return ""; } 
		
		if (cursor.moveToFirst()) {
			subtitle = cursor.getString(0);
		}
		cursor.close();
		
		return subtitle;
	}

	public ArrayList<Integer> getSongTypes() {
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		// Collects each distinct CPM song type from the template query, skipping NULL values and
		// -1.
		String q = Utils.readAssetFileContentToString( mContext, "SQL/SQL_GetCPMSongTypes.sql");
		
		Cursor cursor = executeQuery( q );    
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.isNull(0)) {
					int songtype = cursor.getInt(0);
					if (songtype != -1) {
						Utils.LogMsg(getClass().toString(), "getSongTypes", "added songtype=" + String.valueOf(songtype));
						ret.add(songtype);
					}
				}
				cursor.moveToNext();
			}
			
			// close cursor
			cursor.close();
		}
		
		return ret;
	}

	public HashMap<String, Integer> getSongVersions(int songType, int songNum) {
		
		// Maps each version name to its song id.
		String q = "select Song.Song_id, Song.Song_Name  from Song  \n" +
				"where Song.Song_Type = $SONGTYPE\n" +
				"and Song.Song_Num = $SONGNUM";
			
		q = ((q.replace("$SONGNUM", String.valueOf(songNum))).replace("$SONGTYPE", String.valueOf(songType)));
		Utils.LogMsg( getClass().toString(), "getSongVersions", "query=" + q );
		
		HashMap<String, Integer> ret = new HashMap<String, Integer>();
		Cursor cursor = executeQuery( q ); 
		if (cursor == null) { return ret; } 
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			int songid = cursor.getInt(0);
			String name = cursor.getString(1);
			
			// Two versions with the same name collide: the later row's id replaces the earlier
			// one.
			ret.put(name, songid);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return ret;
	}

	public boolean hasSongInfo(int songType, int songId) {
		boolean ret = false;
		
		// info only for CPM songs
		if (!Utils.isSongTypeCPM(songType)) return ret;
			    	
    	// check if DB contains songinfo for song with songID
    	String q = Utils.readAssetFileContentToString(mContext, "SQL/SQL_CheckSongInfo.sql");
    	q = q.replace("$SONGID", String.valueOf(songId));
    	
    	Cursor cursor = executeQuery(q);
    	if (cursor == null) { return ret; }
    	
    	cursor.moveToFirst();
    	// Reads the first column of the first row as the number of info rows for this song.
    	int count = cursor.getInt(0);
    	cursor.close();
    	if (count > 0) {
    		return true;
    	}
    	
    	return ret;
	}

	public Boolean insertSong(Song song, String filePath) {
		
    	Boolean ret = false;
    	
    	// All inserts for one song share this connection and one transaction.
    	SQLiteDatabase db = getWritableDatabase();
        
		try {
			
			db.beginTransaction();
			Utils.LogMsg( getClass().toString(), "insertSong", "transaction started, inserting song entry" );
			
			// 1 - insert song record
			int songid = createCPMSongEntry(song, filePath, db);
			Utils.LogMsg( getClass().toString(), "insertSong", "song entry inserted"  );
			
	    	// 2 - insert verse records for eacch verse in song
			int verseNum = 1;
			ArrayList<SongSection> sections = song.getSections();
			for (SongSection ss : sections) {
				
				int verseid = createCPMVerseEntry(ss, verseNum, songid, db);
				
				ArrayList<String> verseLines = ss.getLines();
				
				for (String verseLine : verseLines) {
					
					// The return value is ignored; any failure arrives as an exception and skips
					// the commit.
					insertCusomCPMSongLine(verseLine, verseid, db);
				}
				
				ArrayList<String> verseSearchLines = ss.getSearchLines();

				for (String s : verseSearchLines) {
					
					insertCusomCPMSongSearchLine(s, verseid, db);
					
				}
				
				verseNum++;
			}
		    
			Utils.LogMsg( getClass().toString(), "insertSong", "succes!!" );
			
			// Reached only when every insert succeeded; endTransaction in the finally block then
			// commits, and otherwise rolls back.
			db.setTransactionSuccessful();
			ret = true;
			
		} catch (Exception e) {
			Utils.LogMsg( getClass().toString(), "insertSong", "EXCEPTION: " + e.getMessage() );
			ret = false;
		}
		finally {
			
			db.endTransaction();
			// Closes the database after every insert attempt, whether it succeeded or failed.
			db.close();
		}
			
		return ret;
	}

	public ArrayList<SearchResultItem> advanceSearch(
			ArrayList<String> keywords, int songType,
			Utils.AdvanceSearchType advanceSearchType, int searchResultLimit) {
		
		// An empty keyword list returns an empty result without running a query.
		if (keywords.size() < 1) return new ArrayList<SearchResultItem>();
		
		// A single keyword goes to searchForWord whatever the search type.
		if (keywords.size() == 1) return searchForWord(keywords.get(0), songType, searchResultLimit);
		
		String q = "";
		if ((keywords.size() == 2) && (advanceSearchType == Utils.AdvanceSearchType.VERSE)) {
			String assetname = "SQL/SQL_AdvanceSearchVerse2Keys" + "CPM" + ".sql";
			Utils.LogMsg( getClass().toString(), "advanceSearch", "reading " + assetname + " from assests" );
			q = Utils.readAssetFileContentToString( mContext, assetname );
			
			Utils.LogMsg( getClass().toString(), "advanceSearch", "query template=" + q);
			q = q.replace("$KEYWORD1", escapeQuotes(keywords.get(0)));
			q = q.replace("$KEYWORD2", escapeQuotes(keywords.get(1)));
		}
		else if ((keywords.size() > 2) && (advanceSearchType == Utils.AdvanceSearchType.VERSE)) {
			// With more than three keywords, only the first three reach the query; a fourth is
			// ignored.
			String assetname = "SQL/SQL_AdvanceSearchVerse3Keys" + "CPM" + ".sql";
			Utils.LogMsg( getClass().toString(), "advanceSearch", "reading " + assetname + " from assests" );
			q = Utils.readAssetFileContentToString( mContext, assetname );
			
			Utils.LogMsg( getClass().toString(), "advanceSearch", "query template=" + q);
			q = q.replace("$KEYWORD1", escapeQuotes(keywords.get(0)));
			q = q.replace("$KEYWORD2", escapeQuotes(keywords.get(1)));
			q = q.replace("$KEYWORD3", escapeQuotes(keywords.get(2)));
		}
		else if ((keywords.size() == 2) && (advanceSearchType == Utils.AdvanceSearchType.SONG)) {
			String assetname = "SQL/SQL_AdvanceSearchLied2Keys" + "CPM" + ".sql";
			Utils.LogMsg( getClass().toString(), "advanceSearch", "reading " + assetname + " from assests" );
			q = Utils.readAssetFileContentToString( mContext, assetname );
			
			Utils.LogMsg( getClass().toString(), "advanceSearch", "query template=" + q);
			q = q.replace("$KEYWORD1", escapeQuotes(keywords.get(0)));
			q = q.replace("$KEYWORD2", escapeQuotes(keywords.get(1)));
		}
		else if ((keywords.size() > 2) && (advanceSearchType == Utils.AdvanceSearchType.SONG)) {
			String assetname = "SQL/SQL_AdvanceSearchLied3Keys" + "CPM" + ".sql";
			Utils.LogMsg( getClass().toString(), "advanceSearch", "reading " + assetname + " from assests" );
			q = Utils.readAssetFileContentToString( mContext, assetname );
			
			Utils.LogMsg( getClass().toString(), "advanceSearch", "query template=" + q);
			q = q.replace("$KEYWORD1", escapeQuotes(keywords.get(0)));
			q = q.replace("$KEYWORD2", escapeQuotes(keywords.get(1)));
			q = q.replace("$KEYWORD3", escapeQuotes(keywords.get(2)));
		}
		
		// The song type is filled in after the keywords, in whichever template was chosen.
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		// A limit of -1 means no limit; otherwise, for example, 50 appends limit 50 at the end of
		// the template.
		if (searchResultLimit != -1) {
			String limitclause = "\nlimit $RESULTLIMIT";
			q = q + limitclause;
			q = q.replace("$RESULTLIMIT", String.valueOf(searchResultLimit));
		}
		
		Utils.LogMsg( getClass().toString(), "advanceSearch", "query=" + q);
		
		Cursor cursor = executeQuery( q );
		if (cursor == null) { return new ArrayList<SearchResultItem>(); }
		
		// The cursor rows become result items grouped per song.
		return readSearchResults(cursor, songType);
	}

	public ArrayList<SearchResultItem> searchForWord(String word, int songType, int searchResultLimit) {
		
		// Uses the same limit handling and result grouping as the multi-keyword search.
		String q = Utils.readAssetFileContentToString(mContext, "SQL/SQL_SearchForWordCPM.sql");
		
		q = q.replace("$KEYWORD", escapeQuotes(word));
		q = q.replace("$SONGTYPE", String.valueOf(songType));
		
		if (searchResultLimit != -1) {
			String limitclause = "\nlimit $RESULTLIMIT";
			q = q + limitclause;
			q = q.replace("$RESULTLIMIT", String.valueOf(searchResultLimit));
		}
		
		Utils.LogMsg( getClass().toString(), "searchForWord", "query=" + q);
		
		Cursor cursor = executeQuery( q );
		if (cursor == null) { return new ArrayList<SearchResultItem>(); }
		
		return readSearchResults(cursor, songType);
	}
}
