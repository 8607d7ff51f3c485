/*
 * Plain holder for a sentence with its id, text, audio address and topic, all filled by the
 * constructor.
 */
package model;

public class Sentence {
    public int id;
    public String text;
    public String audioUrl;
    public String topic;

    public Sentence(int id, String text, String audioUrl, String topic) {
        this.id = id;
        this.text = text;
        this.audioUrl = audioUrl;
        this.topic = topic;
    }
}
