-- Saved song lists, copied to the device as assets/sqlite/NGSongLists.db (SQLDBHelperSL, VERSION 2).
-- No rows: lists are written by SQLDBHelperSL.writeSonglist / addSongToList.
PRAGMA user_version = 2;
BEGIN;

CREATE TABLE Song_List (List_id INTEGER PRIMARY KEY, List_Name TEXT NOT NULL);
CREATE TABLE List_Entry (Entry_id INTEGER PRIMARY KEY, List_id INTEGER NOT NULL REFERENCES Song_List (List_id),
    Song_id INTEGER NOT NULL, Song_Type INTEGER NOT NULL, Song_Num INTEGER NOT NULL, Song_Name TEXT NOT NULL);
CREATE TABLE List_Verse (List_Verse_id INTEGER PRIMARY KEY, Entry_id INTEGER NOT NULL REFERENCES List_Entry (Entry_id),
    Verse_Num INTEGER NOT NULL, List_id INTEGER NOT NULL REFERENCES Song_List (List_id));
CREATE INDEX List_Entry_List ON List_Entry (List_id);
CREATE INDEX List_Verse_Entry ON List_Verse (Entry_id);

COMMIT;
