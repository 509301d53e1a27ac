/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.drabenix.xquery.compile.fulltext;

public class FTThesaurus {
}
