/*
 * Holds one slang term with its definition, example, etymology and synonyms as text, all set by
 * the constructor and exposed as public fields.
 */
package model;

/**
 * A row of words2.db's Slangs.
 */
public class SlangEntry {
    public String term;
    public String definition;
    public String example;
    public String etymology;
    public String synonyms;

    public SlangEntry(String term, String definition, String example, String etymology, String synonyms) {
        this.term = term;
        this.definition = definition;
        this.example = example;
        this.etymology = etymology;
        this.synonyms = synonyms;
    }
}
