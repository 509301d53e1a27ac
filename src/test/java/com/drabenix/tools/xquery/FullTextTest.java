/*
 * Each test runs queries through the inherited runner and compares the printed answers. The
 * contains helper turns each full-text selection into its own query file, which tests one
 * paragraph element holding the given text. All files go to a single run call, so m_output holds
 * one "true " or "false " line per selection, in array order.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Full-text search with ftcontains: words and phrases, the boolean operators, match options and
 * positional filters.
 */
public class FullTextTest extends QueryTestCase
{
  /**
   * Runs each selection against the text and returns the answers.
   */
  private String contains (String text, String [] selections) throws IOException
  {
    // There is one query file per selection, and index ii is also the position of that selection's
    // answer in the output.
    String [] files = new String [selections.length];
    for (int ii = 0; ii < selections.length; ++ii)
    {
      // Files are named 0.xq, 1.xq and so on, so names never clash within a run. Wrapping the text
      // in <p> makes the searched side an element.
      files [ii] = query (ii + ".xq", "<p>" + text + "</p> ftcontains " + selections [ii]);
    }
    run (files);
    return m_output;
  }

  public void testSearchBooks () throws IOException
  {
    run (new String [] {
      query ("ft.xq", "for $b in doc(\"test://xmp/bib.xml\")//book "
        + "where $b ftcontains \"Stevens\" && \"unix\" return string($b/title)")});
    assertEquals ("Advanced Programming in the Unix environment \n", m_output);
  }

  public void testOperatorsAndWords () throws IOException
  {
    assertEquals ("true \ntrue \nfalse \ntrue \nfalse \ntrue \nfalse \n",
      contains ("The quick brown fox", new String [] {
        "\"quick\" && \"fox\"", "\"cat\" || \"fox\"", "\"quick\" && ! \"fox\"", "{(\"cat\", \"fox\")} any",
        "{(\"cat\", \"fox\")} all", "\"fox quick\" all words", "\"quick\" mild not \"quick brown\""}));
  }

  public void testMatchOptions () throws IOException
  {
    assertEquals ("true \nfalse \ntrue \nfalse \ntrue \nfalse \n",
      contains ("The Quick caf\u00e9 runners", new String [] {
        "\"quick\"", "\"quick\" case sensitive", "\"cafe\" diacritics insensitive",
        "\"cafe\" diacritics sensitive", "\"runner\" with stemming", "\"runner\" without stemming"}));
  }

  public void testWindowAndDistance () throws IOException
  {
    // In "The quick brown fox", quick is word 2 and fox is word 4. Together they span three words,
    // so window 2 fails. Distance 0 fails because brown lies between them. Between "the" and
    // "brown fox" there is exactly one word, quick.
    assertEquals ("false \ntrue \nfalse \ntrue \ntrue \nfalse \n",
      contains ("The quick brown fox", new String [] {
        "\"quick\" && \"fox\" window 2 words", "\"the quick\" && \"fox\" window 4 words",
        "\"quick\" && \"fox\" distance at most 0 words", "\"the\" && \"brown fox\" distance exactly 1 words",
        "\"quick\" && \"fox\" ordered", "\"fox\" && \"quick\" ordered"}));
  }

  public void testScopeTimesAndContent () throws IOException
  {
    // The quick in "Quick fox." and the quick in "dog quick." count as two occurrences, and fox
    // and dog lie in different sentences. "fox slow dog" leaves out the first and last words, so
    // entire content fails.
    assertEquals ("false \ntrue \ntrue \nfalse \ntrue \ntrue \nfalse \ntrue \n",
      contains ("Quick fox. Slow dog quick.", new String [] {
        "\"fox\" && \"dog\" same sentence", "\"fox\" && \"dog\" different sentence",
        "\"quick\" occurs exactly 2 times", "\"quick\" occurs at least 3 times",
        "\"dog quick\" at end", "\"quick fox slow\" && \"dog quick\" entire content",
        "\"fox slow dog\" entire content", "\"fox\" without content <x/>"}));
  }
}
