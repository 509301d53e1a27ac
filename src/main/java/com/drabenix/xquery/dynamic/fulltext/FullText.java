package com.drabenix.xquery.dynamic.fulltext;

import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;

/**
 * Encapsulates static helper functions for full-text searching.
 *
 */
public final class FullText {

    /**
     * The character mask used to identify word-characters.
     */
    private static final short WORD_MASK = 513;

    /**
     * Does a case-sensitive containment. See
     * {@linkplain #containsWord(TypedValue, TypedValue, XSBoolean)} above.
     *
     * @param operand TypedValue to be searched
     * @param word TypedValue to search for
     *
     * @return an XSBoolean reflecting the result of the containment
     */
    public static XSBoolean containsWord(TypedValue operand,
                                         TypedValue word) {
        // The empty boolean means no case-insensitive flag, so this matches case-sensitively.
        return containsWord(operand, word, XSBoolean.EMPTY);
    }

    /**
     * Searches for the specified string inside another, following strict
     * word-breaking rules. E.g.,
     * <code>fullText:containsWord("astrology", "trolo")</code> is false.
     *
     * @param operand The string to search in. Cannot be <code>null</code>.
     * @param word The string to search for. Cannot be <code>null</code>.
     * @param isCaseSensitive
     *
     * @return an XSBoolean reflecting the result of the containment
     */
    public static XSBoolean containsWord(TypedValue operand,
                                         TypedValue word,
                                         XSBoolean isCaseSensitive) {
        assert operand != null
            : "FullText::containsWord(): operand is null.";
        assert word != null : "FullText::containsWord(): word is null.";
        assert isCaseSensitive != null
            : "FullText::containsWord(): isCaseSensitive is null.";
        // Empty inputs give an empty result, not false.
        if (operand.isEmpty() || word.isEmpty())
            return XSBoolean.EMPTY;
        // If trying to verify case-insensitively,
        if (((!isCaseSensitive.isEmpty())
             && (!isCaseSensitive.getBooleanValue()))) {
            if (containsWordCaseInsensitive(operand, word) == 0)
                return XSBoolean.TRUE;
            else
                return XSBoolean.FALSE;
        }
        // Else, verify in a case-sensitive
        // manner.
        else {
            if (containsWordCaseSensitive(operand, word) == 0)
                return XSBoolean.TRUE;
            else
                return XSBoolean.FALSE;
        }
    }

    /**
     * Case sensitive containment of the specified <code>word</code> within
     * the specified <code>operand</code>.
     *
     * @param operand Cannot be <code>null</code>.
     * @param word Cannot be <code>null</code>.
     *
     * @return 0 if and only if word is contained within operand
     */
    public static int containsWordCaseSensitive(TypedValue operand,
                                                TypedValue word) {
        // Scans word-character runs separated by non-word characters and reports 0 only when a
        // whole run equals word. E.g. "astrology" and "trolo" give 1, "my trolo x" and "trolo"
        // give 0.
        assert operand != null
            : "FullText::containsWordCaseSensitive(): operand is null.";
        assert word != null
            : "FullText::containsWordCaseSensitive(): word is null.";
        // The following are the return values:
        // by default, assume not there
        int retVal = 1;
        // empty strings are never considered contained
        int operandLen = operand.length();
        int wordLen = word.length();
        if ((operandLen == 0) || (wordLen == 0))
            return retVal;
        // Keeps track of the current position with the pattern string 
        // at which searching continues.
        int wordPos = 0;
        // Keeps track of how far along into the operand the scan goes
        int operandPos = 0;
        // if null ==> not started.  If TRUE ==> started, proceeding fine.  
        // If FALSE ==> needs to re-position scan.
        Boolean sequenceFound = null;
        char cur;
        boolean curIsWordChar;
        while (operandPos < operandLen) {
            cur = operand.charAt(operandPos);
            curIsWordChar = CharacterClasses.isOfType(cur, WORD_MASK);
            operandPos++;
            // Decide which of the following three conditions is the 
            // current one:
            if (sequenceFound == null) {
                //      (a) starting new sequence
                if (curIsWordChar) {
                    // A run matches only from its first character; a mismatch there marks the
                    // whole run as failed until the next delimiter.
                    if (cur == word.charAt(wordPos)) {
                        wordPos++;
                        if (operandPos == operandLen && wordPos == wordLen) {
                            retVal = 0;
                            break;
                        }
                        sequenceFound = Boolean.TRUE;
                    } else {
                        sequenceFound = Boolean.FALSE;
                    } 
                }
                // continue, else, ignore
            } // sequence started
            else if (sequenceFound != Boolean.TRUE) {
                //      (b) current sequence of word-characters does not
                // match; skip to its end.
                if (!curIsWordChar) {
                    // At a delimiter, the next sequence may start.
                    sequenceFound = null;
                    wordPos = 0; // initialize word position
                }
                // else, continue, else, ignore
            } 
            //      (c) assume word's matching a set of many word-characters
            else {
                if (curIsWordChar) {
                    // Continue matching the rest of the word.
                    if (wordPos < wordLen
                        && cur == word.charAt(wordPos)) {
                        // If at the end of the operand, then we need to handle
                        // word matching before really ending.
                        if (operandPos == operandLen) {
                            // Only a match if this character completes the word.
                            retVal = (wordPos + 1 == wordLen) ? 0 : 1;
                            break;
                        } 
                    }
                    // Prepare to start matching next sequence.
                    else {
                        sequenceFound = Boolean.FALSE; // starting match all over
                        wordPos = 0;
                    } 
                    wordPos++;
                }
                // For non-word character in this case, it means that the match 
                // might have succeeded!
                // Presumably, such non-word characters represent breaks between 
                // word-character sequences.
                else {
                    // word completed matching!  OK to break out\\stop search.  
                    // Else, prepare for re-trying.
                    if (wordPos == wordLen) {
                        retVal = 0;
                        break;
                    } else {
                        wordPos = 0; // start matching next sequence all over.
                        sequenceFound = Boolean.FALSE;
                    } 
                }
            } // matching sequences of word-characters
        } // outer while loop
        return retVal;
    } 

    /**
     * Case insensitive match of specified word within an operand.
     *
     * @see #containsWord(TypedValue, TypedValue, XSBoolean)
     *
     * @param operand Non-<code>null</code> string which to search for word in.
     * @param word Non-<code>null</code> string to search for.
     *
     * @return 0 if and only if word appears somewhere within operand
     */
    public static int containsWordCaseInsensitive(TypedValue operand, 
                                                  TypedValue word) {
        assert operand != null
            : "FullText::containsWordCaseInsensitive(): operand is null.";
        assert word != null
            : "FullText::containsWordCaseInsensitive(): word is null.";
        // Lower-case content of word BEFORE processing. Presumably, this is 
        // less costly
        // than lower-casing characters of searched word in context of searching
        // operand string.
        char[] lcWord = new char[word.length()];
        for (int i = 0; i < lcWord.length; i++)
            lcWord[i] = Character.toLowerCase(word.charAt(i));
        // The following are the return values:
        // by default, assume not there.
        int retVal = 1;
        // empty strings are never considered contained
        int operandLen = operand.length();
        int wordLen = word.length();
        // The word is lower-cased before this check; an empty word still returns 1.
        if ((operandLen == 0) || (wordLen == 0))
            return retVal;
        // Keeps track of the current position with the pattern string 
        // at which searching continues.
        int wordPos = 0;
        // Keeps track of how far along into the operand the scan goes
        int operandPos = 0;
        // if null ==> not started.  If TRUE ==> started, proceeding fine.  
        // If FALSE ==> needs to re-position scan.
        Boolean sequenceFound = null;
        char cur;
        boolean curIsWordChar;
        while (operandPos < operandLen) {
            // Each operand char is lower-cased before the word-character test and comparison.
            cur = Character.toLowerCase(operand.charAt(operandPos));
            curIsWordChar = CharacterClasses.isOfType(cur, WORD_MASK);
            operandPos++;
            // Decide which of the following three conditions is the 
            // current one:
            if (sequenceFound == null) {
                //      (a) starting new sequence
                if (curIsWordChar) {
                    // A single-character run at the end of the operand enters here and never
                    // reaches state (c), so a one-letter word at the very end is checked for
                    // completion here.
                    if (cur == lcWord[wordPos]) {
                        wordPos++;
                        if (operandPos == operandLen && wordPos == wordLen) {
                            retVal = 0;
                            break;
                        }
                        sequenceFound = Boolean.TRUE;
                    } else {
                        sequenceFound = Boolean.FALSE;
                    } 
                }
                // continue, else, ignore
            } // sequence started
            else if (sequenceFound != Boolean.TRUE) {
                //      (b) current sequence of word-characters does not
                // match; skip to its end.
                if (!curIsWordChar) {
                    // At a delimiter, the next sequence may start.
                    sequenceFound = null;
                    wordPos = 0; // initialize word position
                }
                // else, continue, else, ignore
            } 
            //      (c) assume word's matching a set of many word-characters
            else {
                if (curIsWordChar) {
                    // Continue matching the rest of the word.
                    if (wordPos < wordLen &&
                        (cur == lcWord[wordPos])) {
                        // If at the end of the operand, then we need to handle
                        // word matching before really ending.
                        if (operandPos == operandLen) {
                            // Only a match if this character completes the word.
                            // Remember that operandPos is ALREADY incremented.
                            retVal = (wordPos + 1 == wordLen) ? 0 : 1;
                            break;
                        } 
                    }
                    // Prepare to start matching next sequence.
                    else {
                        sequenceFound = Boolean.FALSE; // starting match all over
                        wordPos = 0;
                    } 
                    wordPos++;
                }
                // For non-word character in this case, it means that the match 
                // might have succeeded!
                // Presumably, such non-word characters represent breaks between 
                // word-character sequences.
                else {
                    // word completed matching!  OK to break out\\stop search.  
                    // Else, prepare for re-trying.
                    if (wordPos == wordLen) {
                        retVal = 0;
                        break;
                    } else {
                        wordPos = 0; // start matching next sequence all over
                        sequenceFound = Boolean.FALSE;
                    } 
                }
            } // matching sequences of word-characters
        } // outer while loop
        return retVal;
    } 

    /**
     * Constructor FullText.
     */
    private FullText() {
        super();
    } 

    /**
     * Holder for a class loaded by name through classForName.
     */
    static Class cachedFullTextClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
