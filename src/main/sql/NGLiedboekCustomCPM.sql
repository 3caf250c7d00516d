-- Custom ChordPro song database, copied to the device as assets/sqlite/NGLiedboekCustomCPM.db
-- (SQLDBHelperCPM, VERSION 1). Same schema as NGLiedboek.sql and no rows: DropboxActivity fills
-- CPMSong (type 5), CPMVerse, CPMLine and CPMSearchLine through assets/SQL_Dropbox_CPM/*.sql.
PRAGMA user_version = 1;
BEGIN;

CREATE TABLE Song (Song_id INTEGER PRIMARY KEY, Song_Num INTEGER NOT NULL, Song_Type INTEGER NOT NULL, Song_Name TEXT NOT NULL);
CREATE TABLE Verse (Verse_id INTEGER PRIMARY KEY, Song_id INTEGER NOT NULL REFERENCES Song (Song_id), Verse_Num INTEGER NOT NULL);
CREATE TABLE Line (Line_id INTEGER PRIMARY KEY, Verse_id INTEGER NOT NULL REFERENCES Verse (Verse_id), Line_Item TEXT NOT NULL);
CREATE TABLE AudioFile (Song_id INTEGER PRIMARY KEY REFERENCES Song (Song_id), File_Name TEXT NOT NULL);
CREATE INDEX Verse_Song ON Verse (Song_id, Verse_Num);
CREATE INDEX Line_Verse ON Line (Verse_id);
CREATE VIEW SongDetails AS SELECT Song.Song_id, Song.Song_Num, Song.Song_Type, Song.Song_Name, Verse.Verse_id, Verse.Verse_Num
    FROM Song JOIN Verse ON Song.Song_id = Verse.Song_id;

-- CPM songs: Line holds the ChordPro text shown, SearchLine the same text without chords, blank
-- lines or {directives}, for searching.
CREATE TABLE CPMSong (Song_id INTEGER PRIMARY KEY, Song_Num INTEGER NOT NULL DEFAULT 0, Song_Type INTEGER NOT NULL, Song_Name TEXT NOT NULL,
    Song_SubTitle TEXT NOT NULL DEFAULT '', Song_Key TEXT NOT NULL DEFAULT '', Song_Capo INTEGER NOT NULL DEFAULT -1, File_Name TEXT);
CREATE TABLE CPMVerse (Verse_id INTEGER PRIMARY KEY, Song_id INTEGER NOT NULL REFERENCES CPMSong (Song_id), Verse_Num INTEGER NOT NULL);
CREATE TABLE CPMLine (Line_id INTEGER PRIMARY KEY, Verse_id INTEGER NOT NULL REFERENCES CPMVerse (Verse_id), Line_Item TEXT NOT NULL);
CREATE TABLE CPMSearchLine (Line_id INTEGER PRIMARY KEY, Verse_id INTEGER NOT NULL REFERENCES CPMVerse (Verse_id), Line_Item TEXT NOT NULL);
CREATE TABLE CPMSongInfo (Info_id INTEGER PRIMARY KEY, Song_id INTEGER NOT NULL REFERENCES CPMSong (Song_id), Line_Item TEXT NOT NULL);
CREATE INDEX CPMSong_File ON CPMSong (File_Name);
CREATE INDEX CPMVerse_Song ON CPMVerse (Song_id, Verse_Num);
CREATE INDEX CPMLine_Verse ON CPMLine (Verse_id);
CREATE INDEX CPMSearchLine_Verse ON CPMSearchLine (Verse_id);
CREATE INDEX CPMSongInfo_Song ON CPMSongInfo (Song_id);
CREATE VIEW CPMSongDetails AS SELECT CPMSong.Song_id, CPMSong.Song_Num, CPMSong.Song_Type, CPMSong.Song_Name, CPMVerse.Verse_id, CPMVerse.Verse_Num
    FROM CPMSong JOIN CPMVerse ON CPMSong.Song_id = CPMVerse.Song_id;

COMMIT;
