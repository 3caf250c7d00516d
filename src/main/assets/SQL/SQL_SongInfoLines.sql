select Line_Item from CPMSongInfo where Song_id = $SONGID order by Info_id
