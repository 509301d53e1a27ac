/*
 * Checks, in generated bytecode, that a function argument has the expected type, and raises an
 * argument error when it does not. verifyTypeSingle and verifyTypeSequence emit a DUP of the
 * value, push the function's and this expression's lexical forms and the expected ItemType, then
 * invoke one of the two static match overloads. The class's own internal name and the method
 * descriptors built in the static block identify those overloads to the constant pool. errorTooFew
 * and errorTooMany emit code that raises cardinality errors. render writes this step's node into a
 * rendered plan.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Treat;

/**
 * Checks the type of a function argument.
 */
public class ArgumentCheck extends Treat
{
  
  /**
   * Lexical form of the called function; it is the function name passed to match at run time and
   * to both cardinality errors.
   */
  private final CharArrayReference m_functionLexical;

  /**
   * Both overloads share this name, so the method reference is told apart only by the
   * MATCH_SEQUENCE_ITEM or MATCH_ATOMIC_ITEM descriptor.
   */
  protected static final String MATCH_NAME = "match";

  protected static final CharArrayReference MATCH_SEQUENCE_ITEM;

  protected static final CharArrayReference MATCH_ATOMIC_ITEM;

  /**
   * Construct an argument check step.
   * 
   * @param functionLexical
   *          The lexical representation of the called function.
   * @param lexical
   *          The lexical representation of this expression.
   */
  public ArgumentCheck(CharArrayReference functionLexical, CharArrayReference lexical, Provider provider, SequenceType typeCheck, boolean isFNDataApplied)
  {
    super(lexical, provider, typeCheck, isFNDataApplied);

    assert functionLexical != null : "ArgumentCheck(): functionLexical is null.";

    m_functionLexical = functionLexical;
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
    assert nameTable != null : "Bind::render(): nameTable is null.";
    assert output != null : "Bind::render(): outputSequence is null.";

    // The element carries only an id, which is the provider's hashCode, so two steps with the same
    // provider render the same id.
    output.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(
        Physical.NAMESPACE_URI, LOCAL_NAME), indentLevel, null, false);

    output.storeAttribute(null, nameTable.get(null, "id"),
        new XSInteger(m_provider.hashCode()), indentLevel + 1, null, null, true);
  }

  public static final void match(InputSequence source, String function, String variable, ItemType type, boolean isFNDataApplied)
      throws TLException
  {
    assert type != null : "ArgumentCheck::match(): itemType is null.";
    assert source != null : "ArgumentCheck::match(): inputSequence is null.";

    ItemType itemType = source.getItemType();
    
    if (isFNDataApplied)
    {
      // When the flag is set, the type checked is the one returned by fnDataItemType for the
      // variable, not the source's own item type.
      itemType = itemType.fnDataItemType(DynamicContext.getInstance(), variable);
    }
    
    // An untyped or promotable value is accepted for any non-node expected type, as is any type
    // that matches; && binds tighter than ||, so the untyped and promotion rules only apply when
    // the expected type is not a node.
    if (!type.isNode() && (AnalysisTools.isUntyped(itemType.getBasicType())
        || !itemType.isNode() && itemType.isPromotableTo(type)) || itemType.matches(type))
    {
      return;
    }

    // Both the found and the expected type are reported by their toString forms, together with the
    // argument and function names.
    throw DynamicException.argumentError(variable, function, itemType
        .toString(), type.toString());
  }

  public static final void match(TypedValue typedValue, String function, String arg, ItemType type)
      throws TLException
  {
    assert type != null : "Treat::match(): itemType is null.";
    assert typedValue != null : "Treat::match(): typedValue is null.";
    assert !typedValue.isEmpty() : "Treat::match(): typedValue is empty.";

    // The runtime type is looked up from the value's type id, so this overload checks a single
    // non-empty value rather than a sequence.
    ItemType itemType = ItemTypeFactory.getFromUniqueId(DynamicContext
        .getInstance(), typedValue.getTypeId());

    // A node type other than item() can never be met by an atomic value, so it fails before the
    // type comparison is made; a value promotable to the type passes, as it is cast to it.
    if (type.isNode() && type != Item.ITEM || !itemType.matches(type) && !itemType.isPromotableTo(type))
    {
      throw DynamicException.argumentError(arg, function, itemType.toString(),
          type.toString());
    }
  }

  protected void errorTooFew(CompilerCache compilerCache,
      ByteCodeOutputStream outputStream)
  {
    // The error is emitted as bytecode, not thrown now, and carries both this argument's and the
    // function's lexical forms.
    AbstractPhysicalStep.exception("xq-dynamic-00012", compilerCache, outputStream, getLexicalForm(), m_functionLexical);
  }

  protected void errorTooMany(CompilerCache compilerCache,
      ByteCodeOutputStream outputStream)
  {
    AbstractPhysicalStep.exception("xq-dynamic-00013", compilerCache, outputStream, getLexicalForm(), m_functionLexical);
  }

  protected void verifyTypeSingle(CompilerCache compilerCache,
      ByteCodeOutputStream outputStream)
  {
    final ConstantPool pool = compilerCache.getConstantPool();
    // ARGUMENT_CHECK is this class's own internal name, so the generated code calls back into the
    // static match methods below.
    final short classIndex = pool.addClass(ARGUMENT_CHECK);
    final short methodRef = pool.addMethodRef(classIndex, MATCH_NAME,
        MATCH_ATOMIC_ITEM);

    // Arguments
    outputStream.write(0x59); // DUP
    CodeGenerator.pushConstant(pool.addString(m_functionLexical), outputStream);
    CodeGenerator.pushConstant(pool.addString(getLexicalForm()), outputStream);
    // The expected ItemType must already be stored in local slot m_typeIndex before this code
    // runs.
    CodeGenerator.aLoad(outputStream, m_typeIndex);

    // Check the argument type.
    outputStream.invokeStatic(methodRef);
  }

  protected void verifyTypeSequence(CompilerCache compilerCache,
      ByteCodeOutputStream outputStream)
  {
    final ConstantPool pool = compilerCache.getConstantPool();
    final short classIndex = pool.addClass(ARGUMENT_CHECK);
    final short methodRef = pool.addMethodRef(classIndex, MATCH_NAME,
        MATCH_SEQUENCE_ITEM);

    // Arguments
    outputStream.write(0x59); // DUP
    CodeGenerator.pushConstant(pool.addString(m_functionLexical), outputStream);
    CodeGenerator.pushConstant(pool.addString(getLexicalForm()), outputStream);
    CodeGenerator.aLoad(outputStream, m_typeIndex);
    // The boolean becomes the trailing 'Z' parameter of MATCH_SEQUENCE_ITEM, so the push order
    // here must match the descriptor order exactly.
    outputStream.write(m_isFNDataApplied ? 4 : 3); // ICONST_1 : ICONST_0

    // Check the argument type.
    outputStream.invokeStatic(methodRef);
  }
  
  public boolean isChildReference()
  {
    return false;
  }
  
  /**
   * A checked ClassNotFoundException is turned into an error, because static field initializers
   * cannot throw checked exceptions.
   */
  private static Class loadClass(String name)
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
  
  static Class argumentCheckClass;

  private static final CharArrayReference LOCAL_NAME = new CharString(
      "argument-check");

  /**
   * The Class is cached in argumentCheckClass, so Class.forName runs only when the field is still
   * null.
   */
  private static final CharArrayReference ARGUMENT_CHECK = CodeGenerator
      .internalizeClassName(argumentCheckClass == null ? argumentCheckClass = loadClass("com.drabenix.xquery.plan.physical.functions.ArgumentCheck")
          : argumentCheckClass);

  static Class itemTypeClass;

  static
  {
    final MethodDescriptor descriptor = new MethodDescriptor();
    final CharArrayReference itemTypeName = CodeGenerator
    .internalizeClassName(itemTypeClass == null ? itemTypeClass = loadClass("com.drabenix.xquery.compile.types.ItemType")
        : itemTypeClass);
    
    // Parameter order mirrors match(InputSequence, String, String, ItemType, boolean) and the push
    // order in verifyTypeSequence; any mismatch makes the generated invokestatic refer to a method
    // that does not exist.
    descriptor.add(AbstractPhysicalStep.CLASS_NAMES[INPUT_SEQUENCE]);
    descriptor.add(AbstractPhysicalStep.CLASS_NAMES[JAVA_STRING]);
    descriptor.add(AbstractPhysicalStep.CLASS_NAMES[JAVA_STRING]);
    descriptor.add(itemTypeName);
    descriptor.add('Z');

    MATCH_SEQUENCE_ITEM = descriptor.returns('V');
    
    // This descriptor is for the TypedValue overload, which takes no boolean, matching
    // verifyTypeSingle.
    descriptor.add(AbstractPhysicalStep.CLASS_NAMES[TYPED_VALUE]);
    descriptor.add(AbstractPhysicalStep.CLASS_NAMES[JAVA_STRING]);
    descriptor.add(AbstractPhysicalStep.CLASS_NAMES[JAVA_STRING]);
    descriptor.add(itemTypeName);

    MATCH_ATOMIC_ITEM = descriptor.returns('V');
  }
}
