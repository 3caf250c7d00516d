select File_Name from AudioFile where Song_id = $SONGID
