package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The values of nodes read from documents: string() of the nodes of a node() step and the
 * atomized value of an empty element.
 */
public class ValuesTest extends QueryTestCase
{
  public void testStringOfEveryChildKind () throws IOException
  {
    query ("a.xml", "<a>hello<!--c--><b>x</b></a>");
    // node() yields text, comment and element children, and string() of the comment gives its
    // content: "hello", "c", "x" of lengths 5, 1, 1.
    String uri = "file:" + m_directory.getPath () + "/a.xml";
    run (new String [] {
      query ("step.xq", "doc(\"" + uri + "\")/a/node()/string()"),
      query ("for.xq", "for $n in doc(\"" + uri + "\")/a/node() return string-length($n)")});
    assertEquals (m_errors, "hello c x \n5 1 1 \n", m_output);
  }

  public void testDataOfEmptyElement () throws IOException
  {
    query ("e.xml", "<a><e/><f></f></a>");
    String uri = "file:" + m_directory.getPath () + "/e.xml";
    run (new String [] {
      query ("data.xq", "for $v in data(doc(\"" + uri + "\")/a/*)"
             + " return ($v instance of xdt:untypedAtomic, string-length($v))"),
      query ("constructed.xq", "count(data(<e/>))")});
    // Both empty forms atomize to an untypedAtomic of length 0. data of a constructed empty
    // element still gives one item.
    assertEquals (m_errors, "true 0 true 0 \n1 \n", m_output);
  }

  /**
   * Consumers of index-of read its positions, not the items of its input: a for loop, a
   * quantifier, a let binding, aggregates, an occurrence check (with and without a match) and a
   * position predicate.
   */
  public void testPositionsOfIndexOf () throws IOException
  {
    run (new String [] {
      query ("for.xq", "for $x in index-of((10,20,10),10) return $x+1"),
      query ("some.xq", "some $i in index-of((5,6,7),7) satisfies $i = 3"),
      query ("let.xq", "let $x := index-of((1,2,1),1) return $x"),
      query ("sum.xq", "sum(index-of((1,2,1),1))"),
      query ("max.xq", "max(index-of((1,2,1),1))"),
      query ("one.xq", "string(zero-or-one(index-of((1,2),2)))"),
      query ("none.xq", "string(zero-or-one(index-of((1,2),3)))"),
      query ("position.xq", "index-of((1,2,1),1)[2]")});
    // The positions 1 and 3 plus one give 2 4. 7 is at position 3. sum is 1 + 3 = 4 and max is 3.
    // No match gives an empty string, printed as a lone space. [2] gives 3.
    assertEquals (m_errors, "2 4 \ntrue \n1 3 \n4 \n3 \n2 \n \n3 \n", m_output);
  }

  /**
   * Position predicates over remove, subsequence and distinct-values count the items these give,
   * over values and over a path; count of an empty single value is 0.
   */
  public void testPositionsOverSequenceFunctions () throws IOException
  {
    query ("d.xml", "<r><a>1</a><a>2</a><a>3</a><a>4</a></r>");
    String uri = "file:" + m_directory.getPath () + "/d.xml";
    run (new String [] {
      query ("remove.xq", "remove((1,2,3),1)[2]"),
      query ("subsequence.xq", "subsequence(doc(\"" + uri + "\")//a, 2)[last()]"),
      query ("distinct.xq", "distinct-values((1,2,1,3))[1]"),
      query ("last.xq", "distinct-values(doc(\"" + uri + "\")//a)[last()]"),
      query ("count.xq", "count(index-of(5,6))")});
    // remove leaves (2, 3), so [2] is 3. From position 2 the last a is the fourth node.
    // distinct-values atomizes the nodes, so the last value is 4. index-of(5, 6) is empty, count
    // 0.
    assertEquals (m_errors, "3 \n<a>4</a>\n1 \n4 \n0 \n", m_output);
  }

  /**
   * remove and subsequence handed on as an argument give the items they keep, over values and
   * over a path's strings.
   */
  public void testSequenceFunctionsAsArguments () throws IOException
  {
    String doc = document ("m.xml", "<r><i v=\"1\"/><i v=\"2\"/><i v=\"3\"/></r>");
    run (new String [] {
      query ("remove.xq", "string-join(remove((\"A1\", \"B2\", \"C3\"), 1), \",\")"),
      query ("sum.xq", "sum(subsequence((10, 20, 30), 2))"),
      query ("path.xq", "string-join(remove(" + doc + "//i/@v/string(), 1), \",\")")});
    // Dropping the first item leaves B2,C3, and 20 + 30 gives 50. The strings "1","2","3" lose
    // "1".
    assertEquals (m_errors, "B2,C3 \n50 \n2,3 \n", m_output);
  }

  /**
   * The nodes that subsequence and remove give are read for their values by string() and
   * arithmetic.
   */
  public void testValuesOfSequenceFunctionNodes () throws IOException
  {
    String doc = document ("n.xml", "<r><n>A</n><n>B</n><n>C</n></r>");
    // Items 2 and 3 give B C. Dropping the first b leaves 2 and 3, doubled to 4 6.
    run (new String [] {query ("values.xq", "(subsequence(" + doc + "//n, 2, 2)/string(),"
      + " for $n in remove(<a><b>1</b><b>2</b><b>3</b></a>/b, 1) return $n * 2)")});
    assertEquals (m_errors, "B C 4 6 \n", m_output);
  }

  /**
   * index-of, remove and subsequence take a for variable as an argument anew on each pass at
   * -opt 0.
   */
  public void testSequenceFunctionsOfForVariable () throws IOException
  {
    run (new String [] {"-opt", "0",
      query ("index.xq", "for $u in (1, 2) return index-of((1, 2, 1), $u)"),
      query ("remove.xq", "for $u in (1, 2) return remove((7, 8, 9), $u)"),
      query ("sub.xq", "for $u in (1, 2) return subsequence((7, 8, 9), $u, 1)")});
    // $u = 1 gives 1 3 and $u = 2 gives 2. remove drops 7, then 8. subsequence of length 1 gives
    // 7, then 8.
    assertEquals (m_errors, "1 3 2 \n8 9 7 9 \n7 8 \n", m_output);
  }

  public void testIndexOfEmptySequence () throws IOException
  {
    run (new String [] {
      query ("empty.xq", "index-of((), 1), count(index-of((), \"\"))"),
      query ("next.xq", "1")});
    // The empty index-of prints nothing, and the count gives 0. The next query still prints its 1.
    assertEquals (m_errors, "0 \n1 \n", m_output);
  }
}
