select CPMLine.Line_Item from CPMSong
join CPMVerse on CPMSong.Song_id = CPMVerse.Song_id
join CPMLine on CPMVerse.Verse_id = CPMLine.Verse_id
where CPMSong.Song_id = $SONGID and CPMSong.Song_Type = $SONGTYPE and CPMVerse.Verse_Num = $VERSENUM
order by CPMLine.Line_id
