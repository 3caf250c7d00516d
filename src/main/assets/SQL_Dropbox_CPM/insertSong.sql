insert into CPMSong (Song_Capo, Song_Name, Song_SubTitle, Song_Type, Song_Key, File_Name) values (?, ?, ?, ?, ?, ?)
