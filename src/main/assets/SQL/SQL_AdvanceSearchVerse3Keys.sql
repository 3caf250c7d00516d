select Song.Song_id, Song.Song_Num, Song.Song_Name, Verse.Verse_Num, Line.Line_Item from Song
join Verse on Song.Song_id = Verse.Song_id
join Line on Verse.Verse_id = Line.Verse_id
where Song.Song_Type = $SONGTYPE
and Verse.Verse_id in (select Line.Verse_id from Line where Line.Line_Item like '%$KEYWORD1%')
and Verse.Verse_id in (select Line.Verse_id from Line where Line.Line_Item like '%$KEYWORD2%')
and Verse.Verse_id in (select Line.Verse_id from Line where Line.Line_Item like '%$KEYWORD3%')
and (Line.Line_Item like '%$KEYWORD1%' or Line.Line_Item like '%$KEYWORD2%' or Line.Line_Item like '%$KEYWORD3%')
order by Song.Song_Num, Song.Song_id, Verse.Verse_Num, Line.Line_id
