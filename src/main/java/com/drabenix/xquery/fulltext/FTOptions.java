package com.drabenix.xquery.fulltext;

public interface FTOptions {
    public static final String ALL="all";
    public static final String ANY="any";
    public static final String PHRASE="phrase";
    /**
     * ANY_WORD has a value distinct from ALL, so string comparisons can tell the two options apart.
     */
    public static final String ANY_WORD="any word";
    public static final String ALL_WORD="all word";
    public static final String WORDS="words";
    public static final String SENTENCES="sentences";
    public static final String PARAGRAPHS="paragraphs";
}
