delete from CPMSearchLine;
delete from CPMLine;
delete from CPMSongInfo;
delete from CPMVerse;
delete from CPMSong;
