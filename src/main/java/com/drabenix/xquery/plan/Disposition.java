/*
 * Defines the one-character codes that a plan step's getDisposition() returns to name its kind of
 * work. All nineteen constants use distinct characters.
 */
package com.drabenix.xquery.plan;

public interface Disposition
{

  /**
   * Codes are case-sensitive: CONTEXT 'C' and CONSTANT 'c' differ only in case.
   */
  public static final char  CONTEXT       = 'C';
  public static final char  SEQUENCE      = 's';
  public static final char  CONSTANT      = 'c';
  public static final char  EXTERNAL_CONSTANT = 'e';
  public static final char  COMPARE       = '?';
  public static final char  NODE_COMPARATOR = '$';
  public static final char  EXISTENTIAL_COMPARATOR = '&';
  public static final char  EMPTY_COMPARATOR = '|';
  public static final char  CONCRETE_COUNTER = '1';
  public static final char  UNRECOGNIZED  = 'x';
  public static final char  PUSHDOWN      = 'p';
  public static final char  AGGREGATE     = '#';
  public static final char  POSITION      = '@';
  public static final char  VERIFY        = 'V';
  /**
   * NOP is the digit '0', not the letter O, just as CONCRETE_COUNTER is the digit '1'.
   */
  public static final char  NOP           = '0';
  public static final char  CONSUME       = '*';
  public static final char  FTCONTAINS    = 'F';
  public static final char  TEMPORARY     = 'T';
  public static final char  UPDATE        = 'U';
}
