package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * An interface incapsulating text search and equality test operators along
 * with their string representations.
 */
public interface Operators {


  // Constants: ---------------------------------------------------------------

  /** Equality comparison label. */
  public static final int EQUAL = 0;

  /** Inequality comparison label. */
  public static final int NOT_EQUAL = EQUAL + 1;

  /** Less-than comparison label. */
  public static final int LESS_THAN = NOT_EQUAL + 1;

  /** Less-than-or-equal comparison label. */
  public static final int LESS_EQUAL = LESS_THAN + 1;

  /** Greater-than comparison label. */
  public static final int GREATER_THAN = LESS_EQUAL + 1;

  /** Greater-than-or-equal comparison label. */
  public static final int GREATER_EQUAL = GREATER_THAN + 1;

  /** Existential comparison label. */
  public static final int EXISTS = GREATER_EQUAL + 1;

  /** Absence comparison label. */
  public static final int ABSENT = EXISTS + 1;

  /** Case-sensitive word search label. */
  public static final int CONTAINS_WORD_CASE_SENSITIVE = ABSENT + 1;

  /** Case-insensitive word search label. */
  public static final int CONTAINS_WORD_CASE_INSENSITIVE = CONTAINS_WORD_CASE_SENSITIVE + 1;

  /** Operator names, indexed by operator label. */
  public static final CharArrayReference[] NAMES = {
    new CharString("equal"),
    new CharString("not-equal"),
    new CharString("less-than"),
    new CharString("less-equal"),
    new CharString("greater-than"),
    new CharString("greater-equal"),
    new CharString("exists"),
    new CharString("absent"),
    new CharString("contains-word"),
    new CharString("contains-word")
  };

} // Operators
