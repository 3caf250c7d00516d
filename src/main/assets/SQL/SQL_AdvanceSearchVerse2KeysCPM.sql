select CPMSong.Song_id, CPMSong.Song_Num, CPMSong.Song_Name, CPMVerse.Verse_Num, CPMSearchLine.Line_Item from CPMSong
join CPMVerse on CPMSong.Song_id = CPMVerse.Song_id
join CPMSearchLine on CPMVerse.Verse_id = CPMSearchLine.Verse_id
where CPMSong.Song_Type = $SONGTYPE
and CPMVerse.Verse_id in (select CPMSearchLine.Verse_id from CPMSearchLine where CPMSearchLine.Line_Item like '%$KEYWORD1%')
and CPMVerse.Verse_id in (select CPMSearchLine.Verse_id from CPMSearchLine where CPMSearchLine.Line_Item like '%$KEYWORD2%')
and (CPMSearchLine.Line_Item like '%$KEYWORD1%' or CPMSearchLine.Line_Item like '%$KEYWORD2%')
order by CPMSong.Song_Num, CPMSong.Song_id, CPMVerse.Verse_Num, CPMSearchLine.Line_id
