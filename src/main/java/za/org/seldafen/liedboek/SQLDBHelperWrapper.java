package za.org.seldafen.liedboek;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes each query to one of two databases by song type. Type 5 goes to SQLDBHelperCPM and every
 * other type goes to SQLDBHelper. Keep this split the same in every method, or a song is looked up
 * in the wrong database.
 */
public class SQLDBHelperWrapper {

	public static int getNumberOfVerses(Context c, int iSongType, int iSongNumber, int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getNumberOfVerses(iSongType, iSongNumber, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getNumberOfVerses(iSongType, iSongNumber, Song_ID);
		}
		
	}

	public static SongItem getLinesForSong(Context c, int iSongType, int iSongNumber, int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getLinesForSong(iSongType, iSongNumber, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getLinesForSong(iSongType, iSongNumber, Song_ID);
		}
	}

	public static List<String> getLinesForVerse(Context c, int iSongType, int iSongNumber, int iVerseNumber,
			int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getLinesForVerse(iSongType, iSongNumber, iVerseNumber, Song_ID);
		} else {
			// Type 5 has no per-verse query here, so callers get an empty list for it, never null.
			return new ArrayList<>();
		}
	}

	public static boolean hasSongInfo(Context c, int iSongType, int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.hasSongInfo(iSongType, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.hasSongInfo(iSongType, Song_ID);
		}
	}

	public static List<String> getLinesForCPMSongInfo(Context c, int iSongType, int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getLinesForCPMSongInfo(iSongType, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getLinesForCPMSongInfo(iSongType, Song_ID);
		}
	}

	public static List<String> getLinesForFlamVerse(Context c, int iSongType, int iSongNumber, int iVerseNumber,
			int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getLinesForFlamVerse(iSongType, iSongNumber, iVerseNumber, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getLinesForFlamVerse(iSongType, iSongNumber, iVerseNumber, Song_ID);
		}
	}

	public static String getSongName(Context c, int iSongType, int iSongNumber, int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getSongName(iSongType, iSongNumber, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getSongName(iSongType, iSongNumber, Song_ID);
		}
	}

	public static int getMinSongNumber(Context c, int iSongType) {
		
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getMinSongNumber(iSongType);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getMinSongNumber(iSongType);
		}
	}

	public static int getMaxSongNumber(Context c, int iSongType) {
		
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getMaxSongNumber(iSongType);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getMaxSongNumber(iSongType);
		}
	}

	/**
	 * Only type 5 is counted. Every other type returns 0 without querying SQLDBHelper.
	 */
	public static int getNumSongs(Context c, int iSongType) {
		
		if (iSongType == Utils.CUSTOMCPM) {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getNumSongs(iSongType);
		} else {
			return 0;
		}
	}

	public static ArrayList<SongData> getSongList(Context c, int iSongType, int iSongNumFrom, int iSongNumUntil) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getSongList(iSongType, iSongNumFrom, iSongNumUntil);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			// For type 5 the number range is not passed on, and the whole list for the type is
			// fetched.
			return db.getSongList(iSongType);
		}
	}

	public static ArrayList<SearchResultItem> advanceSearch(Context c, ArrayList<String> searchTerms, int iSongType,
			Utils.AdvanceSearchType searchType, int topX) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.advanceSearch(searchTerms, iSongType, searchType, topX);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.advanceSearch(searchTerms, iSongType, searchType, topX);
		}
	}

	/**
	 * Types from SQLDBHelper come first, followed by those from SQLDBHelperCPM appended to the
	 * same list.
	 */
	public static ArrayList<Integer> getSongTypes(Context c) {
		
		SQLDBHelper db = SQLDBHelper.getInstance(c);
		ArrayList<Integer> songTypes =  db.getSongTypes();
		
		SQLDBHelperCPM dbCPM = SQLDBHelperCPM.getInstance(c);
		songTypes.addAll(dbCPM.getSongTypes());
		
		return songTypes;
	}

	public static String getCPMSongKey(Context c, int iSongType, int Song_ID) {
		if (iSongType != Utils.CUSTOMCPM) {
			SQLDBHelper db = SQLDBHelper.getInstance(c);
			return db.getCPMSongKey(iSongType, Song_ID);
		} else {
			SQLDBHelperCPM db = SQLDBHelperCPM.getInstance(c);
			return db.getCPMSongKey(iSongType, Song_ID);
		}
	}


	/**
	 * Overload that leaves the song ids stored in the songlist database as they are.
	 */
	public static SonglistDatasource validateSongListDatasource(Context context, SonglistDatasource songListDatasource) {
		return validateSongListDatasource(context, songListDatasource, false);
	}

	/*
	 * Returns a validated copy of the songlist datasource.
	 * If any of the songs in the songlist datasource cannot be validated, the method
	 * returns null.
	 * The updateSongId parameter is passed on to the CPM song check, which then writes a type 5
	 * song's new id back to the songlist database.
	 * */
	public static SonglistDatasource validateSongListDatasource(Context context, SonglistDatasource songListDatasource, Boolean updateSongId) {

		// Accepted songs go into a new datasource, so the input datasource is not modified here,
		// even when validation fails.
		SonglistDatasource validSonglistDatasource = new SonglistDatasource();
		validSonglistDatasource.listName = songListDatasource.listName;

		SQLDBHelper db = SQLDBHelper.getInstance(context);
		SQLDBHelperCPM dbCPM = SQLDBHelperCPM.getInstance(context);

		for (SongData song : songListDatasource.songs) {

			Utils.LogMsg("SQLDBHelperWrapper", "validateSongListDatasource", "validating song with name = " + song.songName);

			// Highest verse number selected, e.g. verses 1, 4, 2 give 4; with no verses it stays
			// 0. This value is passed to both existence checks.
			int maxVerse = 0;

			for (int verseNumber : song.getVersesAsArray()) {
				if (verseNumber > maxVerse)
					maxVerse = verseNumber;
			}

			if (song.songType != Utils.CUSTOMCPM) {
				if (db.doesSongExist(song.songType, song.songNumber, song.song_id, song.songName, maxVerse)) {
					validSonglistDatasource.addSong(song);
				} else {
					// One missing song fails the whole list, and the songs after it are not
					// checked.
					return null;
				}
			} else {
				CPMSongCheck songCheckResult = dbCPM.doesSongExistWithFileName(
						context,
						song.filePath,
						song.songName,
						song.subTitle,
						song.song_id,
						maxVerse,
						updateSongId,
						songListDatasource.listName);

				if (songCheckResult.valid) {
					// The check can report a different current ID for the same song, so the entry
					// is rebuilt under that ID.
					if (songCheckResult.newSongID != song.song_id) {
						// The ID of the song as stored in the song list was not the same as the
						// current ID used by the database, so the song is re-mapped to the new ID.
						SongData validSongData = new SongData(song.songType, song.songNumber, songCheckResult.newSongID, song.songName);
						// Fields outside the constructor are carried over by hand. A new SongData
						// field must be added here too or it is lost when a song is remapped.
						validSongData.filePath = song.filePath;
						validSongData.subTitle = song.subTitle;
						for (int verseNumber : song.getVersesAsArray()) {
							validSongData.addVerseWithNumber(verseNumber);
						}
						validSonglistDatasource.addSong(validSongData);
					} else {
						validSonglistDatasource.addSong(song);
					}

				} else {
					return null;
				}



			}
		}
		return validSonglistDatasource;
	}

	/*
	 * If songlists exist as populated by the songlists parameter,
	 * this method checks whether these song lists are compatible with
	 * the current songs database. If this is not the case, the incompatible
	 * songlists are deleted, a user notification is shown, and true is returned.
	 * If all songlists are compatible, no changes are made to the stored
	 * songlists and false is returned.
	 * */
	public static Boolean validateSongLists(Context context, ArrayList<SonglistDatasource> songLists) {

		Utils.LogMsg("SQLDBHelperWrapper", "validateSongLists", "validating songlists");

		Boolean listsInvalidated = false;

		ArrayList<String> invalidListNames = new ArrayList<>();

		for (SonglistDatasource songListDatasource : songLists) {
			Utils.LogMsg("SQLDBHelperWrapper", "validateSongLists", "validating " + songListDatasource.listName);

			// Unlike the two argument overload, this stores remapped type 5 song ids back in the
			// songlist database. Only a null result marks a list invalid; the validated copy is
			// discarded.
			if (SQLDBHelperWrapper.validateSongListDatasource(context, songListDatasource, true) == null) {
				invalidListNames.add(songListDatasource.listName);
			}
		}

		if (invalidListNames.size() > 0) {

			// Found invalid song lists - these must now be removed from the user's songlists
			SQLDBHelperSL dbSL = SQLDBHelperSL.getInstance(context);

			Utils.LogMsg("SQLDBHelperWrapper", "validateSongLists", "found " + String.valueOf(invalidListNames.size() + " invalid songlists that must be removed"));

			listsInvalidated = true;

			// Each deleted list name is appended below this text on its own line.
			String invalidListNamesMessage = "Van die gestoorde sanglyste is nie versoenbaar met die nuwe lied databasis nie. Die volgende gestoorde sanglyste is dus verwyder:";

			for (String invalidListName : invalidListNames) {
				Utils.LogMsg("SQLDBHelperWrapper", "validateSongLists", "Deleting " + invalidListName);
				dbSL.deleteSonglistWithName(invalidListName);
				invalidListNamesMessage = invalidListNamesMessage + "\n" + invalidListName;
			}

			// Show alertview informing the user that certain song lists have been removed
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Kennisgewing");
			builder.setMessage(invalidListNamesMessage);
			builder.setPositiveButton("Goed", null);
			builder.create().show();


		}

		return listsInvalidated;
	}


}
