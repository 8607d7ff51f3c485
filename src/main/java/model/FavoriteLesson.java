/*
 * Holds a bookmark's fields as public members; the constructor fills id, title, content and audio,
 * leaving vocab and quiz null until they are set directly.
 */
package model;

/**
 * A bookmarked lesson as the bookmarks table stores it.
 */
public class FavoriteLesson {
    public int lessonId;
    public String title;
    public String content;
    public String audio;
    public String vocab;
    public String quiz;

    public FavoriteLesson(int lessonId, String title, String content, String audio) {
        this.lessonId = lessonId;
        this.title = title;
        this.content = content;
        this.audio = audio;
    }
}
