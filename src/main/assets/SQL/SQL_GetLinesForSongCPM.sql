select CPMSong.Verse_Num, CPMSong.Line_Item from (
select CPMSong.Song_id, CPMSong.Song_Num, CPMSong.Song_Type, CPMVerse.Verse_Num, CPMSearchLine.Line_Item from CPMSong
join CPMVerse on CPMSong.Song_id = CPMVerse.Song_id
join CPMSearchLine on CPMVerse.Verse_id = CPMSearchLine.Verse_id
order by CPMVerse.Verse_Num, CPMSearchLine.Line_id) CPMSong
where CPMSong.Song_Num = $SONGNUM and CPMSong.Song_Type = $SONGTYPE
