select distinct Song_Type from CPMSong order by Song_Type
