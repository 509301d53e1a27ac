package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * A function argument that accepts any number of items.
 */
public class ArgumentZeroOrMore extends Argument
{

  /**
   * Construct a zero-or-more argument step.
   * 
   * @param argument
   *          The argument to copy.
   */
  protected ArgumentZeroOrMore(Argument argument)
  {
    super(argument);
  }

  /**
   * Render this physical step. Outputs the physical representation.
   * @param nameTable An object providing access to qualified names.
   * @param output An OutputSource object for generating the physical plan.
   * @param indentLevel The level of indentation.
   * @exception com.drabenix.error.TLException
   */
  public void render(QNameTable nameTable, OutputSequence output, int indentLevel) throws TLException
  {
    assert nameTable != null : "Branch::render(): nameTable is null.";
    assert output != null : "Branch::render(): outputSequence is null.";

    final QName name = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);

    output.storeElement(Physical.NAMESPACE_PREFIX, name, indentLevel, null, true);
  }

  public final short getStackUsage()
  {
    return 2;
  }

  /**
   * Initialisation of the expected sequence type is emitted once, in the initializer code.
   */
  public ByteCodeOutputStream preamble(CompilerCache compilerCache,
      ByteCodeOutputStream outputStream)
  {
    initSequenceType(outputStream, compilerCache);
    return outputStream;
  }

  public ByteCodeOutputStream render(CompilerCache compilerCache,
      ByteCodeOutputStream outputStream)
  {
    assert compilerCache != null : "ArgumentZeroOrMore::render(): compilerCache is null.";
    assert outputStream != null : "ArgumentZeroOrMore::render(): byteCodeOutputStream is null.";

    // Registering this step makes preamble run, which initialises the type used by
    // verifySequenceType.
    compilerCache.addInitializer(this);
    
    // Zero items is allowed, so the count on the stack is discarded without any check.
    outputStream.write(87); // POP
    
    verifySequenceType(outputStream, compilerCache);
    return outputStream;
  }

  static Class argumentZeroOrMoreClass;

  private static final CharArrayReference LOCAL_NAME = new CharString(
      "zero-or-one-argument");

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
