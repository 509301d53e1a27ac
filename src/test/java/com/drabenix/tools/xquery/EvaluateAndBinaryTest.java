/*
 * Each test writes its query files with query(), runs them all in one call to run, and then
 * compares the collected output text and error text. Each file's result ends with its own newline,
 * so one run checks several files in order and shows whether a later file still runs after an
 * earlier one fails. Atomic results are followed by a space, and nodes are each printed on their
 * own line.
 */
package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * fn:evaluate of query text at run time, and the binary and document-property functions.
 */
public class EvaluateAndBinaryTest extends QueryTestCase
{
  public void testEvaluate () throws IOException
  {
    // The three files evaluate a path, query text built on each iteration, and a query with its
    // own prolog. File 2 sums i * 2 for i from 1 to 20, which is 2 * 210 = 420. File 3 gives 4 * 4
    // + 1 = 17.
    run (new String [] {
      query ("1.xq", "evaluate('doc(\"test://xmp/bib.xml\")//book[1]/title')"),
      query ("2.xq", "sum(for $i in 1 to 20 return evaluate(concat(string($i), ' * 2')))"),
      query ("3.xq", "evaluate('declare variable $x := 4; $x * $x') + 1")});
    assertEquals (m_errors, "<title>TCP/IP Illustrated</title>\n420 \n17 \n", m_output);
  }

  /**
   * An evaluate() result read by a for inside another for, by a let or by a predicate.
   */
  public void testEvaluateResultReadByForLetAndPredicate () throws IOException
  {
    run (new String [] {
      query ("1.xq", "for $p in ('1+1', '2*5') return for $v in evaluate($p) return $v + 1"),
      query ("2.xq", "let $r := evaluate('(10,20)') return ($r[2], count($r), sum($r))"),
      query ("3.xq", "evaluate('(1,2)')[. > 1]")});
    // Traced through the files: '1+1' gives 2 and then 3, and '2*5' gives 10 and then 11. The
    // let-bound pair gives $r[2] = 20, a count of 2 and a sum of 30. The predicate keeps only 2.
    assertEquals (m_errors, "3 11 \n20 2 30 \n2 \n", m_output);
  }

  public void testEvaluateErrors () throws IOException
  {
    run (new String [] {"-error",
      query ("1.xq", "let $q := '1 +' return evaluate($q)"),
      query ("2.xq", "evaluate('xs:integer(\"a\")')")});
    // One evaluated text fails to parse and the other fails when it is cast at run time, and both
    // errors must appear.
    assertTrue (m_errors, m_errors.indexOf ("XPST0003: Syntax error at line 1, column 3") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("FORG0001: a cannot be cast to xs:integer") >= 0);
    // Neither failing file writes any output.
    assertEquals ("", m_output);
  }

  /**
   * An error raised inside evaluate() is reported when the call is the whole query; the run is
   * repeated, as the producer may still be ending when the output is.
   */
  public void testEvaluateErrorOfWholeQuery () throws IOException
  {
    // The array holds the option followed by eight identical query files, each reading a document
    // that does not exist.
    String [] args = new String [9];
    args [0] = "-error";
    for (int ii = 1; ii < args.length; ++ii)
    {
      args [ii] = query (ii + ".xq", "evaluate(\"doc('file:///no/such.xml')//a\")");
    }
    run (args);
    // Splitting on the code and subtracting one counts how often FODC0002 occurs, so 8 means one
    // report for each file.
    assertEquals (m_errors, 8, m_errors.split ("FODC0002").length - 1);
  }

  public void testEncodeAndDecode () throws IOException
  {
    // Files 1 and 2 cross-check the codecs: file 1 prints the hex text that file 2 decodes, and
    // file 2 prints the base64 text that file 1 decodes.
    run (new String [] {
      query ("1.xq", "tig:hex-encode(tig:base64-decode('SGVsbG8='))"),
      query ("2.xq", "tig:base64-encode(tig:hex-decode('48656C6C6F'))"),
      query ("3.xq", "tig:binary-as-string(tig:hex-decode('48C3A9'), 'UTF-8')"),
      query ("4.xq", "tig:binary-content-type(binary \"image/png\" {'abc'})"),
      query ("5.xq", "tig:hex-encode(binary {'abc'})")});
    assertEquals (m_errors, "48656C6C6F \nSGVsbG8= \nH\u00e9 \nimage/png \n616263 \n", m_output);
  }

  public void testFileDocumentHasNoTimes () throws IOException
  {
    String path = query ("d.xml", "<a/>");
    // The URI is built from the file's path, so the document is read as a file; a count of 0 means
    // neither time function returns a value.
    String doc = "doc(\"file://" + new File (path).getPath () + "\")";
    run (new String [] {
      query ("1.xq", "count((tig:creation-time(" + doc + "), tig:last-update-time(" + doc + ")))")});
    assertEquals (m_errors, "0 \n", m_output);
  }

  public void testParseDecodedBinaryAndPathOnString () throws IOException
  {
    // File 2 passes two binaries to a single call, and their b elements come out in argument
    // order.
    run (new String [] {"-error",
      query ("1.xq", "tig:parse-binary(tig:base64-decode('PGE+PGI+eDwvYj48L2E+'))//b"),
      query ("2.xq", "tig:parse-binary((tig:base64-decode('PGE+PGI+eDwvYj48L2E+'), "
        + "tig:hex-decode('3C613E3C623E793C2F623E3C2F613E')))//b"),
      query ("3.xq", "for $s in ('PGE+PGI+eDwvYj48L2E+', 'PGE+PGI+eTwvYj48L2E+') "
        + "return tig:parse-binary(tig:base64-decode($s))//b"),
      query ("4.xq", "let $x := tig:base64-decode('PGE+PGI+eDwvYj48L2E+') return tig:parse-binary($x)//b"),
      query ("5.xq", "\"<a/>\"//b")});
    assertEquals (m_errors, "<b>x</b>\n<b>x</b>\n<b>y</b>\n<b>x</b>\n<b>y</b>\n<b>x</b>\n", m_output);
    // File 5 applies a path to a string, which reports XPTY0019 and prints nothing.
    assertTrue (m_errors, m_errors.indexOf ("XPTY0019: The base <a/> of the path expression "
      + "\"<a/>\"//b does not return nodes.") >= 0);
  }

  public void testParseBinaryDocumentsInLoop () throws IOException
  {
    String a = "file://" + new File (query ("a.xml", "<a><b>1</b></a>")).getPath ();
    String b = "file://" + new File (query ("b.xml", "<a><b>2</b></a>")).getPath ();
    // Each document is read as an octet stream, and its only node is parsed back into XML.
    run (new String [] {
      query ("1.xq", "for $f in ('" + a + "', '" + b + "') "
        + "return tig:parse-binary(doc($f, 'application/octet-stream')/node())//b")});
    assertEquals (m_errors, "<b>1</b>\n<b>2</b>\n", m_output);
  }

  public void testAtomizeBinaryDocumentNode () throws IOException
  {
    String a = "file://" + new File (query ("a.xml", "<a><b>1</b></a>")).getPath ();
    // The same expression is read three times. The count of 1 shows one atomized value, which
    // equals the zero-length string and does not equal 'x'.
    String p = "doc('" + a + "', 'application/octet-stream')/node()";
    run (new String [] {
      query ("1.xq", "(count(data(" + p + ")), data(" + p + ") = '', " + p + " = 'x')")});
    assertEquals (m_errors, "1 true false \n", m_output);
  }

  public void testAtomizeDecodedBinaryIsStaticError () throws IOException
  {
    // The atomization is rejected with FOTY0012, so nothing is written to the output.
    run (new String [] {"-error", query ("1.xq", "string(tig:base64-decode('SGVsbG8='))")});
    assertEquals (m_errors, "", m_output);
    assertTrue (m_errors, m_errors.indexOf ("xq-type-00009: FOTY0012: The binary content of "
      + "tig:base64-decode('SGVsbG8=') cannot be atomized.") >= 0);
  }

  /**
   * A processing instruction stored as binary keeps the space between its target and its data.
   */
  public void testBinaryProcessingInstruction () throws IOException
  {
    run (new String [] {
      query ("1.xq", "tig:binary-as-string(binary { <a><?pi some data?></a> }, 'UTF-8')")});
    assertEquals (m_errors, "<a><?pi some data?></a> \n", m_output);
  }

  /**
   * A text node stored as binary escapes its less-than sign and ampersand, as an attribute does.
   */
  public void testBinaryTextIsEscaped () throws IOException
  {
    run (new String [] {
      query ("1.xq", "tig:binary-as-string(binary { <a b='1 &lt; 2'>x &lt; y &amp; z</a> }, 'UTF-8')")});
    // The less-than sign is escaped both in the attribute and in the text, and the ampersand is
    // escaped in the text.
    assertEquals (m_errors, "<a b=\"1 &lt; 2\">x &lt; y &amp; z</a> \n", m_output);
  }

  /**
   * A namespace URI stored as binary escapes its ampersand, as an attribute value does.
   */
  public void testBinaryNamespaceIsEscaped () throws IOException
  {
    run (new String [] {
      query ("1.xq", "tig:binary-as-string(binary { <p:a xmlns:p='u?a=1&amp;b=2'/> }, 'UTF-8')")});
    assertEquals (m_errors, "<p:a xmlns:p=\"u?a=1&amp;b=2\"/> \n", m_output);
  }

  /**
   * A processing instruction stored as binary keeps a "--" and a final '-' of its data.
   */
  public void testBinaryProcessingInstructionKeepsDashes () throws IOException
  {
    run (new String [] {
      query ("1.xq", "tig:binary-as-string(binary { <a><?pi a--b-?></a> }, 'UTF-8')")});
    assertEquals (m_errors, "<a><?pi a--b-?></a> \n", m_output);
  }

  /**
   * A binary node made of decoded binary keeps its bytes.
   */
  public void testBinaryOfDecodedBinary () throws IOException
  {
    // File 2 joins two decoded binaries, and their bytes come out in sequence order.
    run (new String [] {
      query ("1.xq", "tig:hex-encode(binary { tig:hex-decode('4142') })"),
      query ("2.xq", "tig:binary-as-string(binary { (tig:hex-decode('4142'), tig:hex-decode('43')) }, 'UTF-8')")});
    assertEquals (m_errors, "4142 \nABC \n", m_output);
  }
}
