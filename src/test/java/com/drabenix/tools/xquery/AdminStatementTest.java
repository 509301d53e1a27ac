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
    assertEquals ("1 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create database db\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create collection c, dataSource = null,"
      +" database = db, description = null, configuration is stream.\n") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("[admin]: create group (g,null)\n") >= 0);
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
    assertTrue (m_errors, m_errors.indexOf ("\"user\" (CreateQName) cannot follow \"create\"") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("\"collection\" (CreateQName) cannot follow \"create\"") >= 0);
    assertEquals (-1, m_errors.indexOf ("[admin]"));
  }
}
