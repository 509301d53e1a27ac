/*
 * Queries are run through the shared harness over five paragraphs, or over literal elements, and
 * each test compares the printed full-text results with an exact string. paragraphs turns a
 * selection into a query over the stored articles that lists the n attribute of each matching
 * paragraph. For the query under test in testNotInsideOr, ! "fox" || ! "cat" drops only p4, which
 * has both words, and gives p1 p2 p3 p5. The -error flag is passed where the test reads the
 * language error raised at run time.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Full-text counts per item, negation inside an or, wildcards, a mild not at the end of the text,
 * the language error raised when the query runs, and stemming.
 */
public class FullTextFaultsTest extends QueryTestCase
{
  /** Five paragraphs, each a pair of sentences. */
  private static final String ARTICLES =
    "<articles><article><para n=\"p1\">The quick brown fox jumps over the lazy dog. Dogs were "
    + "running fast.</para><para n=\"p2\">A caf\u00e9 in Paris serves coffee. The runner drank "
    + "coffee quickly.</para></article><article><para n=\"p3\">The cat sat on the mat. A mouse "
    + "ran past the cat.</para><para n=\"p4\">Nobody saw the fox today. The cat slept.</para>"
    + "</article><article><para n=\"p5\">Advanced programming in the Unix environment is hard. "
    + "Unix unix UNIX.</para></article></articles>";

  /**
   * Writes the articles and returns the query text that gives the numbers of the paragraphs
   * that contain the selection.
   */
  private String paragraphs (String selection) throws IOException
  {
    return "for $p in doc(\"file://" + query ("art.xml", ARTICLES) + "\")//para where $p ftcontains "
           + selection + " return string($p/@n)";
  }

  public void testTimesPerParagraph () throws IOException
  {
    // The count is taken per paragraph: only p2 holds "coffee" twice.
    run (new String [] {query ("1.xq", paragraphs ("\"coffee\" occurs exactly 2 times"))});
    assertEquals (m_errors, "p2 \n", m_output);
  }

  public void testNotInsideOr () throws IOException
  {
    run (new String [] {
      query ("1.xq", "<p>The quick brown fox</p> ftcontains \"cat\" || ! \"fox\""),
      query ("2.xq", "<p>The quick brown fox</p> ftcontains \"cat\" || ! \"dog\""),
      query ("3.xq", paragraphs ("! \"fox\" || ! \"cat\"")),
      query ("4.xq", paragraphs ("(\"coffee\" && ! \"paris\") || \"mouse\"")),
      query ("5.xq", paragraphs ("! \"unix\" && (\"cat\" || ! \"fox\")"))});
    // In query 4, p2 has coffee but also Paris (matching is case-insensitive), so only p3 matches,
    // through "mouse". In query 5, p5 fails because of unix and p1 fails because it has fox but no
    // cat, which leaves p2 p3 p4.
    assertEquals (m_errors, "false \ntrue \np1 p2 p3 p5 \np3 \np2 p3 p4 \n", m_output);
  }

  public void testWildcards () throws IOException
  {
    run (new String [] {
      query ("1.xq", paragraphs ("\"run.*\" with wildcards")),
      query ("2.xq", paragraphs ("\"run.*\" without wildcards")),
      query ("3.xq", paragraphs ("\"c.t cof.+ .{3,5}ly\" any word with wildcards"))});
    // Query 1 matches "running" in p1 and "runner" in p2. The literal form in query 2 matches
    // nothing and adds no line. In query 3, c.t finds cat in p3 and p4, and cof.+ and .{3,5}ly
    // ("quickly") find p2.
    assertEquals (m_errors, "p1 p2 \np2 p3 p4 \n", m_output);
  }

  public void testMildNotPhraseAtEndOfText () throws IOException
  {
    run (new String [] {query ("1.xq",
      "(<i>gamma alpha</i> ftcontains \"alpha\" mild not \"alpha beta\", "
      + "<i>gamma alpha beta</i> ftcontains \"alpha\" mild not \"alpha beta\")")});
    // In the second element every "alpha" lies inside "alpha beta", so nothing is left after the
    // mild not. In the first element, "alpha" stands alone at the end of the text.
    assertEquals (m_errors, "true false \n", m_output);
  }

  public void testUnknownLanguageAtRunTime () throws IOException
  {
    run (new String [] {"-error", query ("1.xq", "<p>The fox</p> ftcontains \"fox\" language \"xx\"")});
    assertTrue (m_errors, m_errors.indexOf ("FTST0009: The language \"xx\" is not supported.") >= 0);
  }

  public void testStemsOfTwoWordsKeptApart () throws IOException
  {
    run (new String [] {query ("1.xq", "<p>stories</p> ftcontains \"stored\" with stemming")});
    // The stems of "stories" and "stored" must not be treated as equal.
    assertEquals (m_errors, "false \n", m_output);
  }

  public void testStemOfWordInsideText () throws IOException
  {
    run (new String [] {query ("1.xq", document ("d.xml", "<doc><para>data is stored here</para></doc>")
      + "/doc/para ftcontains \"store\" with stemming")});
    assertEquals (m_errors, "true \n", m_output);
  }

  public void testDiacriticsOptionsKeepCaseInsensitive () throws IOException
  {
    run (new String [] {query ("1.xq", "(<p>Royal Caf\u00e9</p> ftcontains \"royal\" diacritics sensitive, "
      + "<p>Caf\u00e9 Royal</p> ftcontains \"caf\u00e9\" with diacritics, "
      + "<p>Cafe Royal</p> ftcontains \"cafe\" without diacritics, "
      + "<p>Royal</p> ftcontains \"royal\" diacritics sensitive case sensitive)")});
    // The first three are true because case still matches case-insensitively under the diacritics
    // options. The last is false because "Royal" differs from "royal" once case sensitive is set.
    assertEquals (m_errors, "true true true false \n", m_output);
  }

  public void testCaseOptionInFunctionBody () throws IOException
  {
    run (new String [] {query ("1.xq", "declare function local:f($x) { $x ftcontains \"Hello\" case sensitive };\n"
      + "(local:f(<p>hello</p>), local:f(<p>Hello</p>))")});
    // The case option inside the function body still applies when the function is called, so
    // lower-case "hello" fails.
    assertEquals (m_errors, "false true \n", m_output);
  }

  public void testContainsWordOfOneLetterAtEnd () throws IOException
  {
    run (new String [] {query ("1.xq", "(tig:contains-word(\"a b\", \"b\", true()), tig:contains-word(\"a b\", \"B\", false()))")});
    assertEquals (m_errors, "true true \n", m_output);
  }

  public void testExclusionWithMatchOnlyAtEndOfText () throws IOException
  {
    // "brown fox" ends the text and there is no "cat", so the exclusion keeps the match.
    run (new String [] {query ("1.xq", "<p>The quick brown fox</p> ftcontains (\"brown fox\" at end) && ! \"cat\"")});
    assertEquals (m_errors, "true \n", m_output);
  }

  public void testAccentedWordsWithCaseAndDiacritics () throws IOException
  {
    run (new String [] {query ("1.xq", "(<p>Royal caf\u00e9</p> ftcontains \"caf\u00e9\" lowercase with diacritics, "
      + "<p>ROYAL CAF\u00c9</p> ftcontains \"CAF\u00c9\" uppercase with diacritics)")});
    assertEquals (m_errors, "true true \n", m_output);
  }

  public void testWordSplitAcrossElements () throws IOException
  {
    // The word is split by the i element but is still read as the single word "quick".
    run (new String [] {query ("1.xq", document ("d.xml", "<doc><para>The qu<i>ick</i> brown fox</para></doc>")
      + "/doc/para ftcontains \"quick\"")});
    assertEquals (m_errors, "true \n", m_output);
  }

  public void testMixedCaseLanguage () throws IOException
  {
    run (new String [] {query ("1.xq", "<p>The fox</p> ftcontains \"fox\" language \"En-US\"")});
    assertEquals (m_errors, "true \n", m_output);
  }

  public void testExclusionInsideOrdered () throws IOException
  {
    run (new String [] {query ("1.xq", "<p>The quick brown fox</p> ftcontains (\"quick\" && ! \"fox\") ordered")});
    // The exclusion inside ordered still removes the match, because the text contains "fox".
    assertEquals (m_errors, "false \n", m_output);
  }

  public void testMildNotAtEnd () throws IOException
  {
    run (new String [] {query ("1.xq",
      "<p>gamma alpha alpha beta</p> ftcontains (\"alpha\" mild not \"alpha beta\") at end")});
    // The only "alpha" at the end of the text is part of "alpha beta", so the mild not removes it
    // and at end finds nothing.
    assertEquals (m_errors, "false \n", m_output);
  }

  public void testNotOfPhraseOverTwoItems () throws IOException
  {
    // Both items contain "d" and neither contains the phrase "a b x", so each item gives true on
    // its own.
    run (new String [] {query ("1.xq",
      "for $p in (<p>a b c d</p>, <p>a b c d</p>) return $p ftcontains \"d\" && ! \"a b x\"")});
    assertEquals (m_errors, "true true \n", m_output);
  }

  public void testOrAsksLaterOperandsForSameWord () throws IOException
  {
    run (new String [] {query ("1.xq", "<p>brown fox jumps</p> ftcontains (\"fox\" || \"brown fox\") at start")});
    // "fox" alone is not at the start, but the later operand "brown fox" is, so the or must try it
    // for the same word.
    assertEquals (m_errors, "true \n", m_output);
  }
}
