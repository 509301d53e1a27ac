package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The create statements of the admin language, each a call of its tig: function answered by the
 * command-line stand-in.
 */
public class AdminStatementTest extends QueryTestCase
{
  public void testCreateStatements () throws IOException
  {
    run (new String [] {
      query ("database.xq", "create database \"db\""),
      query ("collection.xq", "create collection \"c\" under db"),
      query ("group.xq", "count(create group \"g\")")});
    // Only the count query writes a line. The create database and create collection statements
    // write no result, so the output is "1 " alone.
    assertEquals ("1 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create database db\n") >= 0);
    // Without "using URI" the data source is null, and without a "with" clause the configuration
    // is logged as a stream.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create collection c, dataSource = null,"
      +" database = db, description = null, configuration is stream.\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create group (g,null)\n") >= 0);
  }

  public void testCreateGroupBeforeComma () throws IOException
  {
    run (new String [] {query ("groups.xq", "count((create group \"a\", create group \"b\", 1))")});
    // Each create group gives one item, so (group, group, 1) counts 3.
    assertEquals (m_errors, "3 \n", m_output);
    // Both groups are logged in one piece, so a must be created before b, in the order of the
    // comma.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create group (a,null)\n[admin]: create group (b,null)\n") >= 0);
  }

  /**
   * A collection's data source, what it is based on and its configuration fill the arguments of
   * the create-collection function of its kind.
   */
  public void testCollectionSources () throws IOException
  {
    run (new String [] {
      query ("schema.xq", "create collection \"c\" under d using URI \"ds\" based on schema \"s.xsd\""
             +" with root r with <config/>"),
      query ("dtd.xq", "create collection \"c\" under d based on dtd \"x.dtd\"")});
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create collection c, dataSource = ds, database = d,"
      +" description = null, configuration = <config/>, schema is file:") >= 0);
    // This is split from the line above because the directory the schema file resolves in, after
    // "schema is file:", is not fixed.
    assertTrue (m_errors, m_errors.indexOf ("s.xsd, root is r\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create collection c, dataSource = null, database = d,"
      +"description = null, configuration is stream, dtd is file:") >= 0);
  }

  public void testSchemaCollectionWithoutConfiguration () throws IOException
  {
    run (new String [] {query ("schema.xq", "create collection \"c\" under d based on schema \"s.xsd\" with root r")});
    // A schema collection without a "with" clause logs configuration = null rather than "is
    // stream".
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create collection c, dataSource = null, database = d,"
      +" description = null, configuration = null, schema is file:") >= 0);
  }

  /**
   * A data source is named by its adapter's namespace and its local name; alter statements and
   * adapter registration reach their functions.
   */
  public void testDataSourcesAndAlterStatements () throws IOException
  {
    String prolog = "declare namespace a = \"urn:adapter\"; ";
    run (new String [] {
      query ("create.xq", prolog + "create data source a:ds with <config/>"),
      query ("drop.xq", prolog + "drop data source a:ds"),
      query ("database.xq", "alter database \"d\" with \"new\""),
      query ("register.xq", "register adapter \"urn:adapter\" from \"bytes\"")});
    // Four statements give three lines, so one of them writes no result.
    assertEquals ("true \ntrue \ntrue \n", m_output);
    // Create logs the local name and the adapter namespace apart.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create-data-source name = ds, adapter = urn:adapter\n") >= 0);
    // Drop logs the same data source as one expanded name, {urn:adapter}ds.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: drop-data-source name = {urn:adapter}ds\n") >= 0);
    // The two-argument alter leaves the new name null and sets only the description.
    assertTrue (m_errors, m_errors.indexOf ("[admin]: alter database property database = d, new name = null,"
      +" description = new\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: deploy-adapter uri = urn:adapter\n") >= 0);
  }

  /**
   * "create" takes only the words of the statements it has: a user cannot be created this way,
   * and a collection needs its database.
   */
  public void testCreateOfOtherWords () throws IOException
  {
    run (new String [] {
      query ("user.xq", "create user \"u\""),
      query ("collection.xq", "create collection \"c\"")});
    assertEquals ("", m_output);
    // Both words fail at parse time, which is why no [admin] call appears below.
    assertTrue (m_errors, m_errors.indexOf ("\"user\" (CreateQName) cannot follow \"create\"") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("\"collection\" (CreateQName) cannot follow \"create\"") >= 0);
    assertEquals (-1, m_errors.indexOf ("[admin]"));
  }
}
