insert into CPMLine (Verse_id, Line_Item) values (?, ?)
