/*
 * Static helpers for full-text work: splitting a string into words, folding Latin-1 accented
 * letters to plain ASCII letters, and preparing a WordIterator with default options and the Basic
 * Latin language. Word splitting uses either plain white-space tokens, when wildcards must be
 * kept, or a StaticTextIterator set up the same way as initialize. The CLASS and INITIALIZE
 * constants describe this class and its initialize method through the codegen ClassInfo and
 * MethodInfo types.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.fulltext.io.StaticTextIterator;
import com.drabenix.xquery.fulltext.language.BasicLatin;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class FTUtility {

  // CONSTRUCTOR ================================================================

  private FTUtility() {
  }

  // BUILDING-BLOCKS ============================================================


  public static final CharArrayReference[] extractWords(
      final QueryRuntime runtime, final CharArrayReference stringReference,
      final boolean withWildcards) {
    final List words = new ArrayList();
    // Fills a fresh list, so the returned array holds only the words of this string, in order.
    extractWords(runtime, words, stringReference, withWildcards);
    final CharArrayReference[] result = new CharArrayReference[words.size()];
    words.toArray(result);
    return result;
  }

  /**
   *
   * @param runtime QueryRuntime
   * @param result List to be filled with extracted words from the specified stringReference(CharArrayReference)s.
   * @param stringReference CharArrayReference
   * @param withWildcards whether the words hold wildcards, which only white space separates
   */
  public static final void extractWords(
      final QueryRuntime runtime, final List result, final CharArrayReference stringReference,
      final boolean withWildcards) {
    // With wildcards, each white-space-separated token is added unchanged, so "ab* c?" gives "ab*"
    // and "c?"; the iterator loop below is then skipped because word starts as null.
    final StringTokenizer tokens = new StringTokenizer(stringReference.toString());
    while (withWildcards && tokens.hasMoreTokens())
      result.add(new CharString(tokens.nextToken()));
    final StaticTextIterator wordIterator = new StaticTextIterator(stringReference);
    wordIterator.initialize(runtime, TextOptions.DEFAULT, BasicLatin.getInstance());
    // A null mark is passed because sentence and paragraph breaks are not needed here.
    CharArrayReference word = withWildcards ? null : wordIterator.next(null);
    while (word != null) {
      // Each word is copied because the iterator's reference may change on the next call. Words
      // are appended after any entries already in result; the list is never cleared.
      result.add(word.copy(true));
      word = wordIterator.next(null);
    }
  }

  /**
   *
   * Returns the specified character without its diacritic, if any.
   * @param input char
   * @return char
   */
  public static final char normalizeDiacritic(final char input) {
    char result;
    switch (input) {
      case '\u00c0':
      case '\u00c1':
      case '\u00c2':
      case '\u00c3':
      case '\u00c4':
      case '\u00c5':
      // The ligature U+00C6 is reduced to its first letter only.
      case '\u00c6':
        result = 'A';
        break;
      case '\u00c7':
        result = 'C';
        break;
      case '\u00c8':
      case '\u00c9':
      case '\u00ca':
      case '\u00cb':
        result = 'E';
        break;
      case '\u00cc':
      case '\u00cd':
      case '\u00ce':
      case '\u00cf':
        result = 'I';
        break;
      case '\u00d1':
        result = 'N';
        break;
      case '\u00d2':
      case '\u00d3':
      case '\u00d4':
      case '\u00d5':
      case '\u00d6':
      case '\u00d8':
        result = 'O';
        break;
      case '\u00d9':
      case '\u00da':
      case '\u00db':
      case '\u00dc':
        result = 'U';
        break;
      case '\u00dd':
        result = 'Y';
        break;
      case '\u00e0':
      case '\u00e1':
      case '\u00e2':
      case '\u00e3':
      case '\u00e4':
      case '\u00e5':
        result = 'a';
        break;
      case '\u00e7':
        result = 'c';
        break;
      case '\u00e8':
      case '\u00e9':
      case '\u00ea':
      case '\u00eb':
        result = 'e';
        break;
      case '\u00ec':
      case '\u00ed':
      case '\u00ee':
      case '\u00ef':
        result = 'i';
        break;
      case '\u00f1':
        result = 'n';
        break;
      case '\u00f2':
      case '\u00f3':
      case '\u00f4':
      case '\u00f5':
      case '\u00f6':
      case '\u00f8':
        result = 'o';
        break;
      case '\u00f9':
      case '\u00fa':
      case '\u00fb':
      case '\u00fc':
        result = 'u';
        break;
      case '\u00fd':
      // U+00FF folds to 'y' together with U+00FD.
      case '\u00ff':
        result = 'y';
        break;
      default:
        result = input;
        break;
    }
    return result;
  }

  // CONFIGURATION ==============================================================

  public static final void initialize(final WordIterator iterator, final QueryRuntime runtime) {
    // Same setup as the iterator in extractWords: default options and Basic Latin.
    iterator.initialize(runtime, TextOptions.DEFAULT, BasicLatin.getInstance());
  }

  // CONSTANT ===================================================================

  public static final ClassInfo CLASS;

  public static final MethodInfo INITIALIZE;

  // INITIALIZATION =============================================================

  static {
    CLASS = new ClassInfo(FTUtility.class);
    // The parameter types and return type must stay in step with initialize(WordIterator,
    // QueryRuntime).
    INITIALIZE = new MethodInfo(
        FTUtility.class, "initialize",
        new Class[] { WordIterator.class, QueryRuntime.class },
        void.class);
  }
}
