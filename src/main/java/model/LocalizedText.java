/*
 * Only public string fields, all null until a parser fills them.
 */
package model;

/**
 * One text in each translation language, by language code.
 */
public class LocalizedText {
    public String ar, bn, cs, da, de, es, fi, fr, gr, hi, hu, id, it, ja, ko, ms, nb, nl, po, pt,
            ro, ru, sv, th, tr, uk, vi, cns;
}
