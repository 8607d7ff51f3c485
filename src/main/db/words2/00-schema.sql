-- words2.db: sentences, word sets and slang (wordsDb).
CREATE TABLE TopicSentences (TopicName VARCHAR);
CREATE TABLE CommonSentences (Content VARCHAR, AudioURL VARCHAR, Topic VARCHAR);
CREATE TABLE mostcommon_result (Word VARCHAR, mp3 VARCHAR);
CREATE TABLE ielts_academic_result (Word VARCHAR, mp3 VARCHAR);
CREATE TABLE toeic_result (Word VARCHAR, mp3 VARCHAR);
CREATE TABLE toefl_result (Word VARCHAR, mp3 VARCHAR);
CREATE TABLE kidwords_result (Word VARCHAR, mp3 VARCHAR);
CREATE TABLE Slangs (Slang VARCHAR, Definition VARCHAR, Example VARCHAR, Etymology VARCHAR, Synonyms VARCHAR);
