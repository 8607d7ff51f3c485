/*
 * Mutable record whose constructor sets only id, title, subtitle, topic and audio address; the
 * path, place, progress and flag fields keep their defaults (null, 0, false) until the loader or
 * the screen assigns them.
 */
package model;

/**
 * A lesson or story row of the asset lists, with the state its list screen keeps for it.
 */
public class Lesson {
    public int id;
    public String title;
    public String subtitle;
    public String topic;
    public String audioUrl;
    public String contentPath;
    public String vocabPath;
    public String issue;
    public String place;
    public String progressText;
    public int topicId;
    public int type;
    public int position;
    public boolean read;
    public boolean audioDownloaded;
    public boolean audioChecked;

    public Lesson(int id, String title, String subtitle, String topic, String audioUrl) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.topic = topic;
        this.audioUrl = audioUrl;
    }
}
