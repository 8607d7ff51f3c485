/*
 * Plain holder for a sentence row, built with its id, text, audio address and topic, and read
 * directly through public fields.
 */
package model;

/**
 * A row of words2.db's CommonSentences.
 */
public class CommonSentence {
    public int id;
    public String text;
    public String audioUrl;
    public String topic;

    public CommonSentence(int id, String text, String audioUrl, String topic) {
        this.id = id;
        this.text = text;
        this.audioUrl = audioUrl;
        this.topic = topic;
    }
}
