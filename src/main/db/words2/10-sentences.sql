-- words2.db: sentence topics (TopicSentences) and their sentences (CommonSentences).
-- TopicName may hold @x@ for a double quote; Topic repeats TopicName exactly.
-- The file name of each AudioURL is an entry of sentences.zip.
INSERT INTO TopicSentences (TopicName) VALUES ('Greetings');
INSERT INTO TopicSentences (TopicName) VALUES ('Shopping');
INSERT INTO TopicSentences (TopicName) VALUES ('At the Restaurant');
INSERT INTO TopicSentences (TopicName) VALUES ('Asking for Directions');
INSERT INTO TopicSentences (TopicName) VALUES ('Saying @x@Thank You@x@');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Good morning, how are you today?', 'http://audio.example/myconversations/sentences/s001.mp3', 'Greetings');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('It is nice to meet you.', 'http://audio.example/myconversations/sentences/s002.mp3', 'Greetings');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('How have you been lately?', 'http://audio.example/myconversations/sentences/s003.mp3', 'Greetings');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('See you tomorrow at work.', 'http://audio.example/myconversations/sentences/s004.mp3', 'Greetings');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Have a great weekend!', 'http://audio.example/myconversations/sentences/s005.mp3', 'Greetings');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('How much does this jacket cost?', 'http://audio.example/myconversations/sentences/s006.mp3', 'Shopping');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Can I try these shoes on?', 'http://audio.example/myconversations/sentences/s007.mp3', 'Shopping');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Do you have this in a smaller size?', 'http://audio.example/myconversations/sentences/s008.mp3', 'Shopping');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('I would like to pay by card.', 'http://audio.example/myconversations/sentences/s009.mp3', 'Shopping');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Where is the fitting room?', 'http://audio.example/myconversations/sentences/s010.mp3', 'Shopping');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Could we have a table for two?', 'http://audio.example/myconversations/sentences/s011.mp3', 'At the Restaurant');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('May I see the menu, please?', 'http://audio.example/myconversations/sentences/s012.mp3', 'At the Restaurant');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('I would like the soup of the day.', 'http://audio.example/myconversations/sentences/s013.mp3', 'At the Restaurant');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Could you bring us some water?', 'http://audio.example/myconversations/sentences/s014.mp3', 'At the Restaurant');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Can we have the bill, please?', 'http://audio.example/myconversations/sentences/s015.mp3', 'At the Restaurant');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Excuse me, where is the train station?', 'http://audio.example/myconversations/sentences/s016.mp3', 'Asking for Directions');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Is it far from here?', 'http://audio.example/myconversations/sentences/s017.mp3', 'Asking for Directions');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Turn left at the next corner.', 'http://audio.example/myconversations/sentences/s018.mp3', 'Asking for Directions');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('How long does it take to walk there?', 'http://audio.example/myconversations/sentences/s019.mp3', 'Asking for Directions');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Which bus goes to the city center?', 'http://audio.example/myconversations/sentences/s020.mp3', 'Asking for Directions');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Thank you so much for your help.', 'http://audio.example/myconversations/sentences/s021.mp3', 'Saying @x@Thank You@x@');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('I really appreciate it.', 'http://audio.example/myconversations/sentences/s022.mp3', 'Saying @x@Thank You@x@');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('That is very kind of you.', 'http://audio.example/myconversations/sentences/s023.mp3', 'Saying @x@Thank You@x@');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('Thanks for coming to my party.', 'http://audio.example/myconversations/sentences/s024.mp3', 'Saying @x@Thank You@x@');
INSERT INTO CommonSentences (Content, AudioURL, Topic) VALUES ('You are welcome, it was my pleasure.', 'http://audio.example/myconversations/sentences/s025.mp3', 'Saying @x@Thank You@x@');
