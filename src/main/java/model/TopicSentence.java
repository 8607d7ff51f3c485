/*
 * Holds only a topic name, set by the constructor.
 */
package model;

/**
 * A row of words2.db's TopicSentences.
 */
public class TopicSentence {
    public String topic;

    public TopicSentence(String topic) {
        this.topic = topic;
    }
}
