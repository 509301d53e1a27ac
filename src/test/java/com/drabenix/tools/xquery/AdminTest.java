/*
 * Tests that each run one or more XQuery files through the inherited run method. They then check
 * the serialized results collected in m_output, where each query writes one line of
 * space-separated items, and the diagnostics collected in m_errors, where each admin call reached
 * writes an "[admin]: " line. Leading options such as "-warning", "-error" or "-trace" go before
 * the queries, and the expected error text depends on them. The test-mode test checks that the
 * general option sends calls to a path that logs "[debug]" lines instead of "[admin]" ones.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Database administration through the tig: functions and statements, answered by the
 * command-line stand-in (or the stub in test mode), and the admin listings read as collections.
 */
public class AdminTest extends QueryTestCase
{
  /**
   * Namespace declaration that the serializer puts on the root element of each listing, so
   * expected listing output is built with it.
   */
  private static final String TIG = "xmlns:tig=\"http://www.rainingdata.com/TigerLogic/namespaces/tig\"";

  public void testAdminFunctionsReachTheHost () throws IOException
  {
    // One query holding a sequence of three calls, so all three results land on a single output
    // line.
    run (new String [] {
      query ("admin.xq", "(tig:kill-session(\"s1\"), tig:drop-user(\"bob\"),"
             +" tig:alter-database(\"db\", \"db2\", \"d\"))")});
    assertEquals ("true true true \n", m_output);
    // The log lines must appear in this order and next to each other, which follows the order of
    // the calls in the sequence.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: kill session s1\n"
      +"[admin]: drop user bob\n"
      +"[admin]: alter database property database = db, new name = db2, description = d\n") >= 0);
  }

  public void testAdminStatements () throws IOException
  {
    // Six separate queries give six output lines, the last being the serialized session listing.
    run (new String [] {
      query ("kill.xq", "kill session \"s1\""), query ("drop.xq", "drop user bob"),
      query ("abort.xq", "abort transaction t1"),
      query ("server.xq", "alter server set tig:max-sessions := 10"),
      query ("groups.xq", "alter user \"bob\" add groups(\"a\", \"b\")"),
      query ("list.xq", "list active sessions")});
    // The five statements each print true, then the listing prints as an indented element with one
    // child per session.
    assertEquals ("true \ntrue \ntrue \ntrue \ntrue \n<tig:sessions "+TIG+">\n"
      +"  <tig:session id=\"1238908213\" timeStamp=\"04:05:06\">administrator</tig:session>\n"
      +"  <tig:session id=\"43242423\" timeStamp=\"11:06:06\">anonymous</tig:session>\n"
      +"</tig:sessions>\n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: kill session s1\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: drop user bob\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: abort-transaction transaction-id = t1\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: alter-server-property property = tig:max-sessions, value = 10\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: add groups to user bob\n") >= 0);
  }

  /**
   * Permissions, validation, data sources and adapters are reached through their tig: functions.
   */
  public void testFacadeFunctions () throws IOException
  {
    run (new String [] {
      query ("facade.xq", "(tig:grant-permission(\"c\", (\"read\", \"write\"), \"g\"),"
             +" tig:alter-group(\"g\", \"new\"), tig:remove-validation-document(\"c\", 2),"
             +" tig:drop-data-source(\"urn:x\", \"ds\"), tig:undeploy-adapter(\"a\"))")});
    // The second item, from tig:alter-group, is expected to be false while the other four calls
    // give true.
    assertEquals ("true false true true true \n", m_output);
    // The relative collection name "c" is logged as a file URI under the working directory, so the
    // expected text is built from the user.dir property.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: remove-validation-document: collection = file://"
      +System.getProperty ("user.dir")+"/c, version = 2\n"
      +"[admin]: drop-data-source name = {urn:x}ds\n[admin]: undeploy-adapter uri = a\n") >= 0);
  }

  /**
   * The facade's permission, validation-document and data-source logging calls are bound.
   */
  public void testSetFunctions () throws IOException
  {
    run (new String [] {
      query ("set.xq", "(tig:set-permission(\"c\", (\"read\", \"write\"), \"g\"),"
             +" tig:set-validation-xsd(\"file:///db/c\", \"s.xsd\", 2),"
             +" tig:set-validation-dtd(\"file:///db/c\", \"d.dtd\", ()),"
             +" tig:alter-data-source-logging(\"urn:x\", \"ds\", true(), \"debug\", \"/logs\","
             +" xs:positiveInteger(10), ()))")});
    // Five calls are made, but only two items are expected in the output. The m_errors text is
    // passed as the failure message to show what was logged.
    assertEquals (m_errors, "true true \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: set-permission resource = c, actions = [read, write], group = g\n"
      +"[admin]: set schema s.xsd for file:///db/c\n[admin]: set dtd d.dtd for file:///db/c\n"
      +"[admin]: alter-data-source-logging name = {urn:x}ds, isEnabled = true, logging-level = debug,"
      +" location = /logs, maxLogSize = 10, max-rollover = null\n") >= 0);
  }

  /**
   * Each listing serves its own data; those the stand-in has no data for are empty.
   */
  public void testListingsReadTheirOwnCollections () throws IOException
  {
    run (new String [] {
      query ("groups.xq", "tig:list-groups()"),
      query ("transactions.xq", "tig:list-transactions()/*/tig:status/string()"),
      query ("empty.xq", "count((tig:list-collections(), tig:list-data-sources(),"
             +" tig:list-adapters(), tig:get-server-configuration()))")});
    // The group listing prints as an empty descriptor, the transaction status reads "open", and
    // the four remaining listings together count 0 items.
    assertEquals ("<tig:group-descriptor "+TIG+"/>\nopen \n0 \n", m_output);
  }

  /**
   * A child step over a listing takes its descriptors, once each, and a listing read again in a
   * loop keeps its document id.
   */
  public void testListingSteps () throws IOException
  {
    run (new String [] {
      query ("steps.xq", "(for $i in (1, 2) return count(tig:list-databases()//tig:name),"
             +" count(tig:list-databases()/*), for $d in tig:list-databases()/* return name($d),"
             +" for $a in tig:list-path-aliases()/* return string($a/@alias))")});
    // The loop gives 2 on both passes, then the child step counts 2 descriptors and names each
    // one, and the path aliases give their alias attributes.
    assertEquals (m_errors, "2 2 2 tig:database-descriptor tig:database-descriptor tmp backup \n",
                  m_output);
  }

  /**
   * A listing of several descriptors counts and numbers each of its documents.
   */
  public void testListingCountsItsDocuments () throws IOException
  {
    run (new String [] {
      query ("count.xq", "(count(tig:list-databases()),"
             +" for $a at $i in tig:list-path-aliases() return $i)")});
    // Expects two documents from the database listing, then positions 1 and 2 for the path-alias
    // listing.
    assertEquals (m_errors, "2 1 2 \n", m_output);
  }

  /**
   * A path over the document that tig:create-group returns takes the nodes it names.
   */
  public void testPathOverCreatedGroup () throws IOException
  {
    run (new String [] {
      query ("created.xq", "tig:create-group(\"g\", \"c\")//book[price > 50]/@year/string()")});
    // Only the three books priced above 50 contribute their year attributes, in document order.
    assertEquals (m_errors, "1994 1992 1999 \n", m_output);
  }

  /**
   * An empty argument means "leave unchanged" (or is a warned no-op), not a type error.
   */
  public void testEmptyArguments () throws IOException
  {
    // "-warning" makes the no-op warning from the empty drop-user argument show up in m_errors.
    run (new String [] {"-warning",
      query ("alter.xq", "tig:alter-collection(\"c\", (), \"new\", ())"),
      query ("drop.xq", "tig:drop-user(())")});
    assertEquals ("true \nfalse \n", m_output);
    assertTrue (m_errors, m_errors.indexOf (", name = null, description = new\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[warning]: xq-admin-00017: drop-user names no user.") >= 0);
  }

  public void testErrorPaths () throws IOException
  {
    run (new String [] {"-error",
      query ("zero.xq", "tig:drop-user(\"\")"),
      query ("info.xq", "count(tig:collection-info(\"c\"))"),
      query ("locale.xq", "tig:alter-user(\"bob\", (), (), (), (), \"en\")")});
    // Only two output lines are expected, because the locale query fails with XPTY0004 and prints
    // nothing.
    assertEquals ("false \n0 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[error]: xq-admin-00028: A user id cannot be the zero-length string.") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("XPTY0004") >= 0);
  }

  public void testTestModeUsesTheStub () throws IOException
  {
    // "-trace" makes the "[debug]" line visible, and the tig-namespace general option switches on
    // test mode before the call runs.
    run (new String [] {"-trace",
      query ("stub.xq", "declare general-option"
             +" \"{http://www.rainingdata.com/TigerLogic/namespaces/tig}test-mode=true\";"
             +" tig:create-group(\"g\", \"c\")")});
    assertEquals ("<tig:group-descriptor "+TIG+"/>\n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[debug]: create-group: name = g, comment = c\n") >= 0);
    // No "[admin]" line may appear at all.
    assertEquals (-1, m_errors.indexOf ("[admin]"));
  }
}
