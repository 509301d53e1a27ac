package com.drabenix.xquery.language;

import java.lang.reflect.Field;

import junit.framework.TestCase;

/**
 * The grammar's terminals, numbered by CUP in the order the grammar declares them, keep the codes
 * that the lexer gives its tokens.
 */
public class GrammarSymbolsTest extends TestCase
{
  public void testTerminalCodesMatchTheLexer () throws IllegalAccessException
  {
    Field [] fields = XQuerySymbols.class.getFields ();
    for (int ii = 0; ii < fields.length; ++ii)
    {
      Field grammar;
      try
      {
        grammar = XQueryGrammarSymbols.class.getField (fields [ii].getName ());
      }
      catch (NoSuchFieldException x)
      {
        // fail throws. The return only lets the compiler see that grammar is assigned below.
        fail ("The grammar does not declare "+fields [ii].getName ());
        return;
      }
      // getInt(null) reads the static constants. Every lexer code must equal the grammar's code of
      // the same name.
      assertEquals (fields [ii].getName (), fields [ii].getInt (null), grammar.getInt (null));
    }
  }
}
