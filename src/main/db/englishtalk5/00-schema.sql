-- englishtalk5.db (talkDb): the app opens it but queries no table, so it ships empty.
VACUUM;
