update Song_List set List_Name = ?2 where List_Name = ?1
