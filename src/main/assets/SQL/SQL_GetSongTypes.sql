select distinct Song_Type from Song order by Song_Type
