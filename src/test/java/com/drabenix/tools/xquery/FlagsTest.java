package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * The level flags stop a query at a compile stage, -opt chooses the optimizer, and the message
 * flags choose which messages print.
 */
public class FlagsTest extends QueryTestCase
{
  /**
   * Parsing alone does not look functions up; static analysis does.
   */
  public void testLevelFlags () throws IOException
  {
    String file = query ("undefined.xq", "undefined-function(1)");
    // With -pa the query is only parsed, so the unknown function is neither reported nor run.
    run (new String [] {"-pa", "-error", file});
    assertEquals ("", m_output);
    assertEquals (-1, m_errors.indexOf ("[error]"));
    // With -sa the lookup fails with XPST0017, and the query still does not run.
    run (new String [] {"-sa", "-error", file});
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[error]: xq-static-00039: XPST0017:") >= 0);
    // With -da the query runs to the end and prints its result.
    run (new String [] {"-da", query ("run.xq", "1 + 2")});
    assertEquals ("3 \n", m_output);
  }

  public void testSecondLevelFlagStopsTheRun () throws IOException
  {
    // A second level flag is rejected before any query runs.
    run (new String [] {"-pa", "-sa", query ("run.xq", "1 + 2")});
    assertEquals ("", m_output);
    assertEquals ("\nerror: Query Level can only be set once.\n\n", m_errors);
  }

  /**
   * Level 0 compares every pair, levels 2 and 3 join through a hash cache and schedule the
   * restriction; all give one result.
   */
  public void testOptimizerLevels () throws IOException
  {
    String doc = "test://xmp/bib.xml";
    // Each book joins at least to itself on its title. Only years after 1995 are kept, so every
    // level must print 2000 and 1999.
    String file = query ("join.xq", "for $a in doc(\""+doc+"\")//book, $b in doc(\""+doc+"\")//book"
      +" where $a/title = $b/title and $a/@year > 1995 return string($a/@year)");
    String [] levels = {"0", "1", "2", "3"};
    for (int ii = 0; ii < levels.length; ++ii)
    {
      run (new String [] {"-opt", levels [ii], file});
      assertEquals (levels [ii], "2000 1999 \n", m_output);
    }
    // A level that is not a digit prints the message and the usage text, and no query runs.
    run (new String [] {"-opt", "two", file});
    assertEquals ("", m_output);
    assertTrue (m_errors, m_errors.startsWith ("Optimization level must be a digit.\nusage: "));
  }

  /**
   * A let-bound sequence read twice, through the same path or whole and atomized, gives the same
   * items at each optimizer level, and a constructed document with two elements is one node.
   */
  public void testBoundSequenceReadTwice () throws IOException
  {
    // The two loops over $x give 1 2 1 2. The let gives 3 and 1-2-3. The document holding two r
    // elements is a single node with 2 children.
    String file = query ("twice.xq", "(let $x := (<a v=\"1\"/>, <b v=\"2\"/>)"
      + " return (for $i in $x return string($i/@v), for $i in $x return string($i/@v)),"
      + " let $s := for $i in (1 to 3) return <v>{$i}</v> return (count($s), string-join($s, \"-\")),"
      + " for $a in document { <r a=\"1\"><c/></r>, <r a=\"2\"/> } return count($a/*))");
    String [] levels = {"0", "2", "3"};
    for (int ii = 0; ii < levels.length; ++ii)
    {
      run (new String [] {"-opt", levels [ii], file});
      // The level and the messages go into the failure text, so a mismatch shows which level
      // broke.
      assertEquals (levels [ii] + m_errors, "1 2 1 2 3 1-2-3 2 \n", m_output);
    }
  }

  /**
   * Static errors are reported, also where the optimizer reads the faulty expression.
   */
  public void testStaticErrors () throws IOException
  {
    run (new String [] {"-error", query ("unbound.xq", "$undeclared + 1"),
      query ("undefined.xq", "let $x := undefined-function(1) return ($x, $x)")});
    assertTrue (m_errors, m_errors.indexOf ("[error]: xq-static-00037: XPST0008: ") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[error]: xq-static-00039: XPST0017: ") >= 0);
    // Exception text would mean the optimizer threw instead of reporting the error.
    assertEquals (m_errors, -1, m_errors.indexOf ("exception"));
  }

  /**
   * A newline inside a string literal is part of the string.
   */
  public void testNewlineInLiteral () throws IOException
  {
    // The Java escape puts a real newline into the query, so a, newline and b make 3 characters.
    run (new String [] {query ("newline.xq", "string-length(\"a\nb\")")});
    assertEquals ("3 \n", m_output);
  }

  public void testMessageFlags () throws IOException
  {
    String warning = query ("warning.xq", "count(doc(\"test://xmp/bib.xml\")/bib/nothing)");
    String fatal = query ("fatal.xq", "//book");
    String message = "The path doc(\"test://xmp/bib.xml\")/bib/nothing does not select any node";
    run (new String [] {"-warning", warning});
    assertEquals ("0 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[warning]: xq-static-00018: "+message) >= 0);
    // With -error and -fatal the warning is not shown, while //book with no context item is fatal.
    run (new String [] {"-error", "-fatal", warning, fatal});
    assertEquals (-1, m_errors.indexOf (message));
    assertTrue (m_errors, m_errors.indexOf ("[fatal]: xq-static-00024: XPDY0002: The path //book has no context item.") >= 0);
    String doc = new File (query ("t.xml", "<a><t>1</t><t>2</t></a>")).toURI ().toString ();
    // The track-optimization option makes the hash join report an info message.
    String info = query ("info.xq", "declare general-option \"track-optimization=true\";"
      +" for $a in doc(\""+doc+"\")//t, $b in doc(\""+doc+"\")//t where $a = $b return string($a)");
    // -all prints every level, both [INFO] and [info] as well as [warning].
    run (new String [] {"-all", warning, info});
    assertEquals ("0 \n1 2 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[INFO]: ") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[warning]: ") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[info]: hash-join: optimization applied to $a = $b") >= 0);
    // Without a message flag no bracketed level appears at all.
    run (new String [] {warning});
    assertEquals (-1, m_errors.indexOf ("["));
  }
}
