package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * Stored procedures are created, listed, called as tlsp:NAME and dropped, and the -store flag
 * stores a query file; the procedure files live under xmlquery/test/data/procedures in the
 * working directory, which each test points at its own folder.
 */
public class StoredProcedureTest extends QueryTestCase
{
  private String m_workingDirectory;
  private File m_procedures;

  protected void setUp () throws IOException
  {
    super.setUp ();
    // user.dir is saved here and restored in tearDown. Pointing it at m_directory keeps procedure
    // files out of the real working directory.
    m_workingDirectory = System.getProperty ("user.dir");
    System.setProperty ("user.dir", m_directory.getPath ());
    m_procedures = new File (m_directory, "xmlquery/test/data/procedures");
    // mkdirs creates the whole xmlquery/test/data/procedures chain.
    m_procedures.mkdirs ();
  }

  protected void tearDown ()
  {
    System.setProperty ("user.dir", m_workingDirectory);
    // Files go first, since File.delete removes only empty directories.
    File [] files = m_procedures.listFiles ();
    for (int ii = 0; ii < files.length; ++ii)
    {
      files [ii].delete ();
    }
    // This walks up from procedures to xmlquery, deleting each one, and stops before m_directory,
    // which it leaves.
    for (File dir = m_procedures; !dir.equals (m_directory); dir = dir.getParentFile ())
    {
      dir.delete ();
    }
    super.tearDown ();
  }

  public void testCreateCallListAndDrop () throws IOException
  {
    // The one call file runs twice, before and after the drop.
    String call = query ("call.xq", "tlsp:add(2)");
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"add\", "+
             "\"declare variable $a as xs:integer external; $a + 1\")"),
      call,
      query ("list.xq", "tig:list-stored-procedures()"),
      query ("drop.xq", "tig:drop-stored-procedure(\"add\")"),
      call});
    // Create gives true and add(2) gives 3. The listing shows the signature taken from the
    // external variable. Drop gives true, and the last call prints nothing.
    assertEquals ("true \n3 \n"+
                  "<functions xmlns:tlsp="+
                  "\"http://www.rainingdata.com/TigerLogic/namespaces/stored-procedures\">\n"+
                  "  <function name=\"tlsp:add\" support=\"full\">\n"+
                  "    <description>declare variable $a as xs:integer external; $a + 1"+
                  "</description>\n"+
                  "    <arguments returns=\"xs:integer\">\n"+
                  "      <argument name=\"a\" type=\"xs:integer\"/>\n"+
                  "    </arguments>\n"+
                  "  </function>\n"+
                  "</functions>\n"+
                  "true \n", m_output);
    // The dropped procedure is unknown to the last call.
    assertTrue (m_errors, m_errors.indexOf ("xq-dynamic-40003") >= 0);
    // Dropping must also remove the procedure's file.
    assertEquals (0, m_procedures.list ().length);
  }

  public void testCallFromLaterRun () throws IOException
  {
    query ("data.xml", "<r><i>1</i><i>5</i><i>7</i></r>");
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"big\", "+
             "'declare variable $min as xs:integer external; doc(\"data.xml\")//i[. > $min]')")});
    assertEquals ("true \n", m_output);
    // The procedure comes from an earlier run, so it must be read back from its stored file.
    // big(4) keeps 5 and 7. The string "4" does not match xs:integer.
    run (new String [] {
      "-error", query ("call.xq", "tlsp:big(4)"), query ("wrong.xq", "tlsp:big(\"4\")")});
    assertEquals ("<i>5</i>\n<i>7</i>\n", m_output);
    // The stored signature types the arguments.
    assertTrue (m_errors, m_errors.indexOf ("xq-type-00017") >= 0);
  }

  public void testSequenceArgument () throws IOException
  {
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"cnt\", "+
             "'declare variable $s as xs:integer* external; (count($s), sum($s))')"),
      query ("call.xq", "tlsp:cnt((1, 2, 3))")});
    assertEquals (m_errors, "true \n3 6 \n", m_output);
  }

  /**
   * A computed sequence handed to a procedure, a range or a for, is bound with all its items.
   */
  public void testComputedSequenceArgument () throws IOException
  {
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"sumsq\", "+
             "'declare variable $xs as xs:integer* external; sum(for $x in $xs return $x * $x)')"),
      query ("call.xq", "tlsp:sumsq(1 to 4), tlsp:sumsq(for $i in 1 to 3 return $i)")});
    // 1 + 4 + 9 + 16 = 30, and 1 + 4 + 9 = 14.
    assertEquals (m_errors, "true \n30 14 \n", m_output);
  }

  /**
   * A procedure with an argument called in a loop binds and evaluates the argument of each pass.
   */
  public void testCallInLoop () throws IOException
  {
    run (new String [] {
      "-opt", "0",
      query ("create.xq", "tig:create-stored-procedure(\"after\", "+
             "'declare variable $y as xs:integer external; (1994, 2000, 2002)[. > $y]')"),
      query ("call.xq", "for $y in (1995, 2000) return count(tlsp:after($y))")});
    // Years after 1995 are 2000 and 2002, which gives 2. After 2000 only 2002 remains, which gives
    // 1.
    assertEquals (m_errors, "true \n2 1 \n", m_output);
  }

  /**
   * A procedure's atomic results bound by a for or a let give each item.
   */
  public void testAtomicResultsBound () throws IOException
  {
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"nums\", "+
             "\"declare variable $n as xs:integer external; 1 to $n\")"),
      query ("for.xq", "for $i in tlsp:nums(3) return $i * 2"),
      query ("let.xq", "let $t := tlsp:nums(3) return string-join(for $i in $t return string($i), \",\")")});
    assertEquals (m_errors, "true \n2 4 6 \n1,2,3 \n", m_output);
  }

  /**
   * A query that does not compile is stored neither by tig:create-stored-procedure nor by -store.
   */
  public void testNotCompiled () throws IOException
  {
    // This query does not compile here, so create gives false. -store fails with xq-query-00004,
    // and neither leaves a file.
    run (new String [] {query ("create.xq", "tig:create-stored-procedure(\"bad\", 'concat(\"n=\", 1)')")});
    assertEquals (m_errors, "false \n", m_output);
    run (new String [] {"-store", "bad", query ("bad.xq", "concat(\"n=\", 1)")});
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00004") >= 0);
    assertEquals (0, m_procedures.list ().length);
  }

  public void testStoreFlag () throws IOException
  {
    // The base-uri declaration must not stop -store. The stored call gives 6 * 2 = 12.
    String sum = query ("sum.xq", "declare base-uri \"file:///unused/\"; sum((1, 2, 3))");
    run (new String [] {"-store", "sum", sum});
    assertEquals ("6 \n", m_output);
    assertTrue (new File (m_procedures, "sum.xml").exists ());
    run (new String [] {query ("call.xq", "tlsp:sum() * 2")});
    assertEquals ("12 \n", m_output);
  }

  /**
   * -store at the parse stage stores the query without a return type and runs it no further.
   */
  public void testStoreFlagParsed () throws IOException
  {
    run (new String [] {"-store", "parsed", "-pa", query ("sum.xq", "sum((1, 2, 3))")});
    assertTrue (m_errors, m_errors.indexOf ("Exception") < 0);
    String stored = read ("xmlquery/test/data/procedures/parsed.xml");
    assertTrue (stored, stored.startsWith ("<procedure name=\"parsed\"><query>"));
  }

  /**
   * -store over several files stores and runs each in turn under the one name.
   */
  public void testStoreFlagOverFiles () throws IOException
  {
    // Both files run under the name "two", each on its own line.
    run (new String [] {"-store", "two", query ("a.xq", "1 + 1"), query ("b.xq", "\"b\", 3 * 3")});
    assertEquals (m_errors, "2 \nb 9 \n", m_output);
  }

  /**
   * A stored query whose path step is reached twice (the attribute step of the predicate and of
   * the return) reloads its schema state, from -store and from a procedure with a parameter.
   */
  public void testRepeatedStep () throws IOException
  {
    query ("items.xml", "<items><i n=\"a\" qty=\"3\">10</i><i n=\"b\" qty=\"5\">80</i>"+
           "<i n=\"c\" qty=\"7\">50</i></items>");
    // Items other than "a" are b (qty 5) and c (qty 7). big(4) keeps qty > 4, which gives 5 and 7.
    run (new String [] {"-store", "rep", query ("rep.xq", "for $i in doc(\"items.xml\")//i[@n != \"a\"]"+
         " return concat(string($i/@n), \"=\", string($i/@qty))")});
    assertEquals (m_errors, "b=5 c=7 \n", m_output);
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"big\", 'declare variable $min as xs:integer"+
             " external; for $i in doc(\"items.xml\")//i[@qty > $min] return string($i/@qty)')"),
      query ("call.xq", "(tlsp:rep(), tlsp:big(4))")});
    assertEquals (m_errors, "true \nb=5 c=7 5 7 \n", m_output);
  }

  /**
   * A document's element given to a procedure or to a Java function of the DOM binding arrives
   * whole, with its attribute and children.
   */
  public void testDocumentElementArgument () throws IOException
  {
    String data = document ("d.xml", "<r><a v=\"x\"><b/>t</a></r>");
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"echo\", "+
             "\"declare variable $e as element() external; $e\")"),
      query ("register.xq", "tig:register-java-functions(\"own\", <java-functions>"+
             "<function name=\"t:describe\" namespace=\"urn:t\" class=\""+
             JavaFunctionTest.class.getName ()+"\" method=\"describe\">"+
             "<argument type=\"element()\" binding=\"dom\"/><returns type=\"xs:string\"/>"+
             "</function></java-functions>)"),
      query ("call.xq", "tlsp:echo("+data+"/r/a)"),
      query ("java.xq", "declare namespace t = \"urn:t\"; t:describe("+data+"/r/a)")});
    // The expected strings need the element to arrive with its attribute and both children.
    assertEquals (m_errors, "true \nown \n<a v=\"x\">\n  <b/>t</a>\na=x/2 \n", m_output);
  }

  public void testRefusedNames () throws IOException
  {
    // The first run stores "one". A second create of that name fails with xq-io-00004, "1st" is
    // refused with xq-query-00014, and "one" still returns 1.
    run (new String [] {query ("create.xq", "tig:create-stored-procedure(\"one\", \"1\")")});
    run (new String [] {
      "-error",
      query ("again.xq", "tig:create-stored-procedure(\"one\", \"2\")"),
      query ("invalid.xq", "tig:create-stored-procedure(\"1st\", \"1\")")});
    assertEquals (m_errors, "false \nfalse \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("xq-io-00004") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00014") >= 0);
    run (new String [] {query ("call.xq", "tlsp:one()")});
    assertEquals ("1 \n", m_output);
  }

  public void testAtomicSequenceArgumentOfNodesIsCast () throws IOException
  {
    String bib = document ("b.xml", "<bib><book year=\"1994\"><price>65.95</price></book>"
      + "<book year=\"2000\"><price>39.95</price></book></bib>");
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"total\", \"declare variable $ys as xs:integer* external; sum($ys)\")"),
      query ("call.xq", "tlsp:total(" + bib + "//@year)"),
      query ("sum.xq", "declare function local:s($p as xs:decimal*) { sum($p) }; local:s(" + bib + "//price)")});
    // The years cast to integers sum to 1994 + 2000 = 3994. The prices sum to 105.90, printed as
    // 105.9.
    assertEquals (m_errors, "true \n3994 \n105.9 \n", m_output);
  }

  /**
   * An attribute given to a procedure's parameter of no declared type is atomized to its value.
   */
  public void testUntypedParameterGivenAttribute () throws IOException
  {
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"value\", \"declare variable $q external; "+
             "declare variable $p as xs:decimal external; $q * $p\")"),
      query ("call.xq", "for $l in (<l q='3'><p>0.25</p></l>, <l q='10'><p>0.10</p></l>) "+
             "return tlsp:value($l/@q, $l/p)")});
    // 3 * 0.25 = 0.75 and 10 * 0.10 = 1.00, printed as 1.
    assertEquals (m_errors, "true \n0.75 1 \n", m_output);
  }

  /**
   * A for over a procedure's parameter of no declared type binds each of its items in turn.
   */
  public void testForOverUntypedParameter () throws IOException
  {
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"each\", "+
             "\"declare variable $x external; for $i in $x return string($i)\")"),
      query ("call.xq", "tlsp:each((<a>7</a>, <b>8</b>))")});
    assertEquals (m_errors, "true \n7 8 \n", m_output);
  }

  /**
   * A procedure's parameter of no declared type is read twice, by count and by a for.
   */
  public void testUntypedParameterReadTwice () throws IOException
  {
    run (new String [] {
      query ("create.xq", "tig:create-stored-procedure(\"echo\", "+
             "\"declare variable $x external; (count($x), for $i in $x return string($i))\")"),
      query ("call.xq", "tlsp:echo(<a n='6'/>/@n), tlsp:echo(<a>7</a>), tlsp:echo((1, 2))")});
    // Each call gives its count followed by its items: 1 6, 1 7, and 2 1 2.
    assertEquals (m_errors, "true \n1 6 1 7 2 1 2 \n", m_output);
  }

  /**
   * -store stores and runs a query that declares a default function namespace.
   */
  public void testStoreFlagWithDefaultFunctionNamespace () throws IOException
  {
    // fn:sum keeps its prefix, so it still resolves once the default function namespace is
    // changed. 1 + 2 = 3.
    run (new String [] {"-store", "fns", query ("fns.xq",
      "declare default function namespace \"urn:f\"; fn:sum((1, 2))")});
    assertEquals (m_errors, "3 \n", m_output);
  }
}
