/*
 * Groups a topic's title, id, colour string and translations; the id is kept as text, not as a
 * number.
 */
package model;

/**
 * A topic of data/speaking.txt.
 */
public class SpeakingTopicRecord {
    public String title;
    public String topicId;
    public String color;
    public LocalizedText text;

    public SpeakingTopicRecord(String title, String topicId, String color, LocalizedText text) {
        this.title = title;
        this.topicId = topicId;
        this.color = color;
        this.text = text;
    }
}
