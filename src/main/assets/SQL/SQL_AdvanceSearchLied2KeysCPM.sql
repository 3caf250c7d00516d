select CPMSong.Song_id, CPMSong.Song_Num, CPMSong.Song_Name, CPMVerse.Verse_Num, CPMSearchLine.Line_Item from CPMSong
join CPMVerse on CPMSong.Song_id = CPMVerse.Song_id
join CPMSearchLine on CPMVerse.Verse_id = CPMSearchLine.Verse_id
where CPMSong.Song_Type = $SONGTYPE
and CPMSong.Song_id in (select CPMVerse.Song_id from CPMVerse join CPMSearchLine on CPMVerse.Verse_id = CPMSearchLine.Verse_id where CPMSearchLine.Line_Item like '%$KEYWORD1%')
and CPMSong.Song_id in (select CPMVerse.Song_id from CPMVerse join CPMSearchLine on CPMVerse.Verse_id = CPMSearchLine.Verse_id where CPMSearchLine.Line_Item like '%$KEYWORD2%')
and (CPMSearchLine.Line_Item like '%$KEYWORD1%' or CPMSearchLine.Line_Item like '%$KEYWORD2%')
order by CPMSong.Song_Num, CPMSong.Song_id, CPMVerse.Verse_Num, CPMSearchLine.Line_id
