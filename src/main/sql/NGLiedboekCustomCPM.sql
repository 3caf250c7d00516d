-- Custom ChordPro song database, copied to the device as assets/sqlite/NGLiedboekCustomCPM.db
-- (SQLDBHelperCPM, VERSION 1). Same schema (songs.schema) as NGLiedboek.sql and no rows: DropboxActivity fills
-- CPMSong (type 5), CPMVerse, CPMLine and CPMSearchLine through assets/SQL_Dropbox_CPM/*.sql.
PRAGMA user_version = 1;
BEGIN;

.read songs.schema

COMMIT;
