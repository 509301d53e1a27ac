package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Iterates over the words of a text.
 *
 * @see FTLanguage
 */
public interface WordIterator {

  // CONSTANT ===================================================================

  public static final ClassInfo CLASS = new ClassInfo(WordIterator.class);

  /**
   * MethodInfo handles for the interface methods, used by generated code. They must match the
   * method signatures declared below.
   */
  public static final MethodInfo INITIALIZE = new MethodInfo(
      WordIterator.class, "initialize",
      new Class[] { QueryRuntime.class, TextOptions.class, FTLanguage.class },
      void.class);

  public static final MethodInfo REFRESH = new MethodInfo(
      WordIterator.class, "refresh",
      void.class);

  public static final MethodInfo HAS_NEXT = new MethodInfo(
      WordIterator.class, "hasNext",
      TextBreak.class,
      boolean.class);

  public static final MethodInfo NEXT = new MethodInfo(
      WordIterator.class, "next",
      TextBreak.class,
      CharArrayReference.class);

  public static final MethodInfo RESET = new MethodInfo(
      WordIterator.class, "reset",
      void.class);

  public static final MethodInfo RELEASE = new MethodInfo(
      WordIterator.class, "release",
      void.class);

  // INITIALIZATION =============================================================

  /**
   * Starts the current iteration.
   * @param queryRuntime QueryRuntime
   */
  void initialize(final QueryRuntime queryRuntime, final TextOptions options, final FTLanguage language);

  /**
   * Refreshes the iterator.
   * @throws TLException
   */
  void refresh() throws TLException;

  /**
   * Tells whether or not at least one more word is available.
   * @throws TLException
   */
  boolean hasNext(final TextBreak mark) throws TLException;

  /**
   * Returns the next word available, or null if there is none.
   * @param mark TextBreak marked when the word starts a sentence or a paragraph.
   * @throws TLException
   */
  CharArrayReference next(final TextBreak mark) throws TLException;

  /**
   * Resets the iterator to first word (and sentence and paragraph) of text.
   * @throws TLException
   */
  void reset() throws TLException;

  /**
   * Releases this iterator.
   */
  void release();

}
