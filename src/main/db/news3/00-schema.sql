-- news3.db: lesson visits, settings and bookmarks (newsDb).
CREATE TABLE ConvoLastVisits (Topic VARCHAR, LessonID INT);
CREATE TABLE VarsData (Col1 VARCHAR, Col2 VARCHAR, Col3 VARCHAR, Col4 VARCHAR);
CREATE TABLE bookmarks (lesson_id INT, title VARCHAR, content VARCHAR, audio VARCHAR, exam_type INT, vocab VARCHAR, quiz VARCHAR);
