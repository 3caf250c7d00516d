select Song.Song_id, Song.Song_Num, Song.Song_Name, Verse.Verse_Num, Line.Line_Item from Song
join Verse on Song.Song_id = Verse.Song_id
join Line on Verse.Verse_id = Line.Verse_id
where Song.Song_Type = $SONGTYPE
and Line.Line_Item like '%$KEYWORD%'
order by Song.Song_Num, Song.Song_id, Verse.Verse_Num, Line.Line_id
