insert into CPMSearchLine (Verse_id, Line_Item) values (?, ?)
