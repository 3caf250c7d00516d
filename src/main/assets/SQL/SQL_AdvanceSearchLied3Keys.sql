select Song.Song_id, Song.Song_Num, Song.Song_Name, Verse.Verse_Num, Line.Line_Item from Song
join Verse on Song.Song_id = Verse.Song_id
join Line on Verse.Verse_id = Line.Verse_id
where Song.Song_Type = $SONGTYPE
and Song.Song_id in (select Verse.Song_id from Verse join Line on Verse.Verse_id = Line.Verse_id where Line.Line_Item like '%$KEYWORD1%')
and Song.Song_id in (select Verse.Song_id from Verse join Line on Verse.Verse_id = Line.Verse_id where Line.Line_Item like '%$KEYWORD2%')
and Song.Song_id in (select Verse.Song_id from Verse join Line on Verse.Verse_id = Line.Verse_id where Line.Line_Item like '%$KEYWORD3%')
and (Line.Line_Item like '%$KEYWORD1%' or Line.Line_Item like '%$KEYWORD2%' or Line.Line_Item like '%$KEYWORD3%')
order by Song.Song_Num, Song.Song_id, Verse.Verse_Num, Line.Line_id
