select Song_Key from CPMSong where Song_id = $SONGID and Song_Type = $SONGTYPE
