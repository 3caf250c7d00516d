insert into CPMVerse (Song_id, Verse_Num) values (?, ?)
