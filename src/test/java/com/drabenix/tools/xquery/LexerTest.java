/*
 * Checks how the lexer reads keywords used as element names, keywords in the prolog and in kind
 * tests, references in element content and attribute values, occurrence indicators and line
 * counting across comments. Each test runs query files, then matches m_output and the syntax
 * errors in m_errors.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The lexxer's keyword, name and reference handling, run as query files.
 */
public class LexerTest extends QueryTestCase
{
  public void testKeywordNamedStepsBeforeAKeyword () throws IOException
  {
    run (new String [] {
      query ("element.xq", "let $x := <r><element>1</element></r>\nfor $a in $x/element return string($a)"),
      query ("attribute.xq", "let $x := <r><attribute>2</attribute></r>\nfor $a in $x/attribute return string($a)"),
      query ("names.xq", "let $x := <r><namespace>3</namespace><processing-instruction>4</processing-instruction></r>"
             + " return (for $n in $x/namespace return string($n), for $p in $x/processing-instruction return string($p))"),
      query ("misplaced.xq", "1,\n$x/element return 1")});
    // misplaced.xq adds no output line, because it fails to parse: "return" at column 12 of its
    // second line cannot follow the step named element.
    assertEquals (m_errors, "1 \n2 \n3 4 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf (
      "Syntax error at line 2, column 12: \"return\" (TERMINAL) cannot follow \"element\" (QName).") >= 0);
  }

  public void testPrologAndKindTestKeywords () throws IOException
  {
    run (new String [] {
      query ("logging.xq", "declare logging-level error; 1"),
      query ("nillable.xq", "<a/> instance of element(a, xs:anyType nillable), count(<nillable/>/self::nillable)")});
    assertEquals (m_errors, "1 \ntrue 1 \n", m_output);
  }

  public void testBadReferencesInElementContent () throws IOException
  {
    run (new String [] {
      "-error",
      query ("entity.xq", "1,\n<a>&foo;</a>"),
      query ("digit.xq", "<a>&#12a;</a>")});
    // Both queries fail at parse, so nothing prints, not even the 1 before the bad entity; column
    // 4 is the first character after <a>.
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.indexOf ("XPST0003: Element content at line 2, column 4") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("XPST0003: Element content at line 1, column 4") >= 0);
  }

  public void testEscapedClosingBraceInAttributeValues () throws IOException
  {
    run (new String [] {query ("braces.xq", "<r a=\"{{x}}\" b='}}'/>")});
    // A doubled brace in an attribute value stands for one literal brace.
    assertEquals (m_errors, "<r a=\"{x}\" b=\"}\"/>\n", m_output);
  }

  public void testZeroOrMoreTypeBeforeAssignment () throws IOException
  {
    run (new String [] {
      query ("let.xq", "let $s as xs:integer* := (1, 2) return sum($s), let $e as element()*:= <a><b/><b/></a>/b"
        + " return count($e)"),
      query ("variable.xq", "declare variable $v as xs:integer* := (1, 2); sum($v)")});
    // The * of element()* must still end the type even when it is written directly against :=.
    assertEquals (m_errors, "3 2 \n3 \n", m_output);
  }

  public void testLinesAfterCommentAfterParenthesis () throws IOException
  {
    run (new String [] {query ("comment.xq", "(1)(: one\ntwo :)\n, 2 3")});
    assertTrue (m_errors, m_errors.indexOf ("Syntax error at line 3, column 5") >= 0);
  }

  public void testFirstAsTheFirstName () throws IOException
  {
    run (new String [] {query ("first.xq", "first")});
    // A lone first parses as a path step, and a path step needs a context item.
    assertTrue (m_errors, m_errors.indexOf ("XPDY0002: The path first has no context item.") >= 0);
  }
}
