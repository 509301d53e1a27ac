package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Faults of the language found while running ordinary queries: quantifiers over empty sequences
 * the scope of namespace declarations in direct constructors, attribute values, comments and
 * processing instructions joined with spaces, castable over a path and typed for and quantifier
 * variables.
 */
public class LanguageFaultsTest extends QueryTestCase
{
  public void testQuantifiersOverEmptySequences () throws IOException
  {
    run (new String [] {
      query ("q.xq", "declare variable $e := (1,2)[. > 5];\n"
        + "(every $x in $e satisfies $x = 0, every $x in $e satisfies false(), some $x in $e satisfies true(),\n"
        + " for $n in (0, 2) return every $x in (1 to $n) satisfies $x > 1,\n"
        + " every $x in () satisfies false(), some $x in () satisfies true())")});
    assertEquals (m_errors, "true true false true false true false \n", m_output);
  }

  /**
   * A namespace declaration holds for its element and its content only, and its namespace node is
   * no child.
   */
  public void testNamespaceDeclarationsInDirectConstructors () throws IOException
  {
    run (new String [] {
      query ("ns.xq", "declare namespace x = \"urn:prolog\";\n"
        + "(string-join(for $e in (<a/>, <d xmlns=\"urn:d\"><e/></d>, <b/>) return namespace-uri($e), \",\"),\n"
        + " let $r := <a xmlns=\"urn:1\"><b xmlns=\"urn:2\"/><c/></a>\n"
        + " return (namespace-uri($r), for $e in $r/* return namespace-uri($e)),\n"
        + " namespace-uri(<x:a xmlns:x=\"urn:x\"/>), namespace-uri(<x:b/>), count(<a xmlns=\"urn:1\">t</a>/node()))")});
    assertEquals (m_errors, ",urn:d, urn:1 urn:2 urn:1 urn:x urn:prolog 1 \n", m_output);
  }

  /**
   * A computed namespace whose URI comes from a loop of one item is stored once, with no error.
   */
  public void testComputedNamespaceFromALoop () throws IOException
  {
    run (new String [] {
      query ("ns.xq", "for $j in (\"1\", \"2\") return <a>{ namespace p { for $i in ($j) return concat(\"urn:x\", $i) } }</a>")});
    assertEquals (m_errors, "<a xmlns:p=\"urn:x1\"/>\n<a xmlns:p=\"urn:x2\"/>\n", m_output);
  }

  public void testAttributeValuesFromSequencesJoinedWithSpaces () throws IOException
  {
    run (new String [] {
      query ("attr.xq", "(<a b=\"{ (1, 2, 3) }\"/>, element z { attribute c { (4, 5) } })")});
    assertEquals (m_errors, "<a b=\"1 2 3\"/>\n<z c=\"4 5\"/>\n", m_output);
  }

  public void testCommentAndProcessingInstructionJoinedWithSpaces () throws IOException
  {
    run (new String [] {query ("pi.xq", "(processing-instruction pi { \"data\", 1 }, comment { \"c\", 2 })")});
    assertEquals (m_errors, "<?pi data 1?>\n<!--c 2-->\n", m_output);
  }

  public void testCastableOverPathAtomizesItsNodes () throws IOException
  {
    String doc = document ("f.xml", "<catalog><product sku=\"p1\"/></catalog>");
    run (new String [] {
      query ("castable.xq", "<a b=\"p1\"/>/@b castable as xs:integer, <a><b>p1</b></a>/b castable as xs:date,"
        + " <a b=\"12\"/>/@b castable as xs:integer, " + doc + "//product/@sku castable as xs:integer")});
    assertEquals (m_errors, "false false true false \n", m_output);
  }

  public void testTypedForVariableTakesEachItem () throws IOException
  {
    String doc = document ("f.xml", "<catalog><product sku=\"p1\"/><product sku=\"p2\"/></catalog>");
    run (new String [] {
      query ("for.xq", "for $x as xs:integer in (1, 2, 3) return $x * 2,"
        + " for $b as element() in " + doc + "//product return string($b/@sku)")});
    assertEquals (m_errors, "2 4 6 p1 p2 \n", m_output);
  }

  public void testTypedQuantifierVariableTakesEachItem () throws IOException
  {
    run (new String [] {query ("some.xq", "some $x as xs:integer in (1, 2) satisfies $x = 2,"
                               + " every $x as xs:integer in (1, 2) satisfies $x > 1")});
    assertEquals (m_errors, "true false \n", m_output);
  }

  /**
   * A computed comment or processing instruction after an atomic value in element content keeps
   * its own content and ends the value's text.
   */
  public void testCommentAndProcessingInstructionAfterValue () throws IOException
  {
    run (new String [] {query ("after.xq", "let $g := <g>{\"t\", comment {\"c\"}, \"u\", processing-instruction p {\"d\"}}</g>"
                               + " return (count($g/node()), $g)")});
    assertEquals (m_errors, "4 \n<g>t<!--c-->u<?p d?></g>\n", m_output);
  }

  /**
   * A position test after a filter on a // step ends, with != as with > and >=, though no later
   * item passes the test.
   */
  public void testPositionTestAfterFilterOnDescendants () throws IOException
  {
    String doc = document ("s.xml", "<s><sale r=\"n\" id=\"s1\"/><sale r=\"s\" id=\"s2\"/><sale r=\"n\" id=\"s3\"/></s>");
    String sales = doc + "//sale[@r = \"n\"]";
    run (new String [] {query ("position.xq", sales + "[position() > 1]/@id/string(), count(" + sales
                               + "[position() >= 2]), " + sales + "[position() != 1]/@id/string()")});
    assertEquals (m_errors, "s3 1 s3 \n", m_output);
  }

  public void testOrderedForInElementContentSpacesItsValues () throws IOException
  {
    run (new String [] {query ("order.xq", "<r>{for $i in (3, 1, 2) order by $i return $i}</r>")});
    assertEquals (m_errors, "<r>1 2 3</r>\n", m_output);
  }

  /**
   * castable as in a where clause, a predicate or satisfies judges each item after one that
   * cannot be cast on its own.
   */
  public void testCastableAfterItemThatCannotBeCast () throws IOException
  {
    run (new String [] {
      query ("castable.xq", "(for $p in (\"4\", \"x\", \"99\") where $p castable as xs:integer return $p,"
        + " <r><l p=\"1.5\"/><l p=\"4\"/><l p=\"x\"/><l p=\"7\"/></r>/l[@p castable as xs:integer]/@p/string(),"
        + " some $p in (\"x\", \"99\") satisfies $p castable as xs:integer)")});
    assertEquals (m_errors, "4 99 4 7 true \n", m_output);
  }

  /**
   * An empty operand is castable to an optional type only.
   */
  public void testCastableOfEmptyOperand () throws IOException
  {
    run (new String [] {
      query ("castable.xq", "declare function local:f($x as xs:integer) as xs:string? { if ($x > 1) then \"7\" else () };\n"
        + "(() castable as xs:integer, () castable as xs:integer?, \"5\" castable as xs:integer,"
        + " for $i in (1, 2) return (local:f($i) castable as xs:integer, local:f($i) castable as xs:integer?))")});
    assertEquals (m_errors, "false true true false true true true \n", m_output);
  }

  /**
   * fn:not of a castable over an empty operand gives the negation of its castability.
   */
  public void testNotOfCastableOfEmptyOperand () throws IOException
  {
    run (new String [] {
      query ("notcastable.xq", "declare function local:f($x as xs:integer) as xs:string? { if ($x > 1) then \"5\" else () };\n"
        + "(not(() castable as xs:integer?), not(local:f(1) castable as xs:integer?),"
        + " not(local:f(2) castable as xs:integer), not(() castable as xs:integer))")});
    assertEquals (m_errors, "false false false true \n", m_output);
  }

  /**
   * A comparison whose side mixes integers and decimals compares them as decimals.
   */
  public void testComparisonOfIntegersAndDecimals () throws IOException
  {
    run (new String [] {
      query ("compare.xq", "((1, 2.5) = 2.5, for $x in (1, 2.5) return $x < 2)")});
    assertEquals (m_errors, "true true false \n", m_output);
  }

  /**
   * An order by key that mixes integers and decimals is ordered as decimals.
   */
  public void testOrderByOverIntegersAndDecimals () throws IOException
  {
    run (new String [] {query ("order.xq", "(for $x in (1, 2.5) order by $x return $x,"
      + " for $x in (3, 1, 2.5) order by $x descending return $x)")});
    assertEquals (m_errors, "1 2.5 3 2.5 1 \n", m_output);
  }

  /**
   * A side that mixes integers and doubles, from a sequence or a conditional, is compared,
   * negated and ordered as doubles.
   */
  public void testIntegersMixedWithDoubles () throws IOException
  {
    run (new String [] {query ("mixed.xq", "(for $x in (1, 2.5e0) return ($x = 2.5e0, $x = 2, -$x),"
      + " for $x in (2.5e0, 1, 2) order by $x return $x,"
      + " for $n in (1, 2) return ((if ($n > 1) then 2.5e0 else 1) = 2.5e0, -(if ($n > 1) then 2.5e0 else 1)))")});
    assertEquals (m_errors, "false false -1 true false -2.5 1 2 2.5 false -1 true -2.5 \n", m_output);
  }

  /**
   * An order by in the content of a computed element still sorts.
   */
  public void testOrderByInComputedElement () throws IOException
  {
    run (new String [] {query ("order.xq", "string(element a {for $x in (3, 1, 2) order by $x return $x})")});
    assertEquals (m_errors, "1 2 3 \n", m_output);
  }

  /**
   * A constant key after the first one leaves the order by on the first key.
   */
  public void testOrderByWithConstantSecondKey () throws IOException
  {
    run (new String [] {query ("order.xq", "for $x in (3, 1, 2) order by $x, 1 return $x")});
    assertEquals (m_errors, "1 2 3 \n", m_output);
  }

  /**
   * A literal untyped value compared with a number that is known only at run time compares as a
   * double.
   */
  public void testUntypedLiteralComparedWithNumber () throws IOException
  {
    run (new String [] {
      query ("untyped.xq", "for $x in (1, 2, 3) return xdt:untypedAtomic(\"2\") = $x")});
    assertEquals (m_errors, "false true false \n", m_output);
  }

  /**
   * A comparison of a node that may be absent with a zero-length string is false where the node
   * is absent.
   */
  public void testComparisonOfAbsentNodeWithZeroLengthString () throws IOException
  {
    run (new String [] {
      query ("empty.xq", "for $x in (<a><c>b</c></a>, <a/>) return ($x/c >= \"\", \"\" <= $x/c)")});
    assertEquals (m_errors, "true true false false \n", m_output);
  }
}
