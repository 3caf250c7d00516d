select Song.Verse_Num, Song.Line_Item from (
select Song.Song_id, Song.Song_Num, Song.Song_Type, Verse.Verse_Num, Line.Line_Item from Song
join Verse on Song.Song_id = Verse.Song_id
join Line on Verse.Verse_id = Line.Verse_id
order by Verse.Verse_Num, Line.Line_id) Song
where Song.Song_Num = $SONGNUM and Song.Song_Type = $SONGTYPE
