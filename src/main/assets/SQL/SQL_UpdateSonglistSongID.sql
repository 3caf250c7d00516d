update List_Entry set Song_id = ?
where Song_id = ? and Song_Type = ?
and List_id in (select List_id from Song_List where List_Name = ?)
