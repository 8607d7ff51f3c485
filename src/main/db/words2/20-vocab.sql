-- words2.db: word sets (games and word list) and slang.
INSERT INTO mostcommon_result (Word, mp3) VALUES
  ('about', '1'), ('because', '1'), ('people', '1'), ('water', '1'), ('family', '1'),
  ('friend', '1'), ('school', '1'), ('morning', '1'), ('happy', '1'), ('answer', '1'),
  ('garden', '1'), ('yellow', '1'), ('whereas', '0');
INSERT INTO ielts_academic_result (Word, mp3) VALUES
  ('analyse', '1'), ('evidence', '1'), ('significant', '1'), ('approach', '1');
INSERT INTO toeic_result (Word, mp3) VALUES
  ('invoice', '1'), ('schedule', '1'), ('supplier', '1'), ('meeting', '1');
INSERT INTO toefl_result (Word, mp3) VALUES
  ('hypothesis', '1'), ('climate', '1'), ('species', '1'), ('theory', '1');
INSERT INTO kidwords_result (Word, mp3) VALUES
  ('apple', '1'), ('ball', '1'), ('cat', '1'), ('dog', '1');

INSERT INTO Slangs (Slang, Definition, Example, Etymology, Synonyms) VALUES
  ('Bail', 'Definition: To leave suddenly.', 'Example: Sorry, I have to bail early tonight.',
   'Etymology: From the sense of jumping out of an aircraft.', 'Synonyms: split, take off'),
  ('Chill', 'Definition: Relaxed and easygoing; or, to relax.', 'Example: Let''s just chill at home this weekend.',
   'Etymology: From "chill out", calm down.', 'Synonyms: relax, hang out'),
  ('Couch potato', 'Definition: Someone who watches a lot of television.', 'Example: He turned into a couch potato after he retired.',
   'Etymology: A play on "tuber", someone who watches the tube.', ''),
  ('Hang out', 'Definition: To spend time somewhere with friends.', 'Example: We used to hang out at the mall.',
   'Etymology: From "hang about", to linger.', 'Synonyms: chill, kick it'),
  ('Rip-off', 'Definition: Something that costs far more than it is worth.', 'Example: Ten dollars for a coffee? What a rip-off!',
   'Etymology: From "rip off", to steal.', 'Synonyms: scam, swindle'),
  ('Wasted', 'Definition: Very tired or very drunk.', 'Example: I was wasted after the long hike.',
   'Etymology: From "waste", to wear away.', 'Synonyms: beat, exhausted');
