/*
 * Plain holder for a sentence keyed by number rather than id, with its text, audio address and
 * topic.
 */
package model;

public class SpeakingSentence {
    public int number;
    public String text;
    public String audioUrl;
    public String topic;

    public SpeakingSentence(int number, String text, String audioUrl, String topic) {
        this.number = number;
        this.text = text;
        this.audioUrl = audioUrl;
        this.topic = topic;
    }
}
