/*
 * Phrase record whose constructor sets the audio id, text and translations; active and index start
 * as false and 0 and are assigned by whatever displays the phrase.
 */
package model;

/**
 * A phrase of data/speaking/<topicId>.txt; a section label has an empty audioId and no
 * translations.
 */
public class SpeakingPhrase {
    public String audioId;
    public String text;
    public LocalizedText translations;
    public boolean active;
    public int index;

    public SpeakingPhrase(String audioId, String text, LocalizedText translations) {
        this.audioId = audioId;
        this.text = text;
        this.translations = translations;
    }
}
