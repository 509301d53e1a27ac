/*
 * Defines the collator used for full-text matching. It reports whether it is dynamic, gives its
 * identifier, and supplies the language and stemmer it uses. Most of the interface is a family of
 * sixteen equality tests, each comparing one char-array slice with another. Each test picks one of
 * four case modes (plain, IgnoreCase, LowerCase, UpperCase) and one of four diacritic modes
 * (DiacriticsInsensitive, DiacriticsSensitive, WithDiacritics, WithoutDiacritics). The default
 * collator returned by FTCollations is typed as this interface.
 */
package com.drabenix.xquery.fulltext;

public interface FTCollator {
    public boolean isDynamic();
    public String getIdentifier();

    /**
     * The language and stemmer come from the collator itself, so callers read them from it rather
     * than choosing their own.
     */
    public FTLanguage getLanguage();
    public FTStemmer getStemmer();

    /**
     * Each equality test takes a left slice and a right slice, each given as an array, a start
     * offset and a length. For example, offset 2 and length 3 over "abcdef" select "cde". The two
     * lengths may differ.
     */
    public boolean equalsDiacriticsInsensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsIgnoreCaseDiacriticsInsensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsLowerCaseDiacriticsInsensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsUpperCaseDiacriticsInsensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    /**
     * The DiacriticsSensitive group repeats the four case modes of the DiacriticsInsensitive group
     * above.
     */
    public boolean equalsDiacriticsSensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsIgnoreCaseDiacriticsSensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsLowerCaseDiacriticsSensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsUpperCaseDiacriticsSensitive(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    /**
     * The WithDiacritics group offers the same four case modes under its own diacritic mode.
     */
    public boolean equalsWithDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsIgnoreCaseWithDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsLowerCaseWithDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsUpperCaseWithDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    /**
     * The WithoutDiacritics group completes the set, again with the same four case modes.
     */
    public boolean equalsWithoutDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsIgnoreCaseWithoutDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsLowerCaseWithoutDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);

    public boolean equalsUpperCaseWithoutDiacritics(
        final char[] pLeftContent, final int pLeftOffset, final int pLeftLength,
        final char[] pRightContent, final int pRightOffset, final int pRightLength);
    }
