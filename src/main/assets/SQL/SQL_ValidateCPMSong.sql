select CPMSong.Song_Name, CPMSong.Song_SubTitle, CPMSong.Song_id, CPMSong.Song_Num, max(CPMVerse.Verse_Num) from CPMSong
left join CPMVerse on CPMSong.Song_id = CPMVerse.Song_id
where CPMSong.File_Name = '$FILENAME'
group by CPMSong.Song_id
order by CPMSong.Song_id
