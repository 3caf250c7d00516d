select count(*) from CPMSongInfo where Song_id = $SONGID
