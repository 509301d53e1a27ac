package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.plan.logical.Logical;

/**
 * The first of a pair of steps that implement <code>validate</code> functionality.
 *
 * @see     ValidateEnd
 */
public class ValidateBegin
extends Redirect
{
  /**
   * Pointer to the end step in this redirection.
   */
  protected ValidateEnd m_validateEnd;

  /**
   * Local variable that holds the output sequence to
   * which the redirection writes the validation structure.
   */
  protected short m_sequenceIndex;

  /**
   * Current processing mode.
   */
  private final int m_processingModel;

  /**
   * Flag indicating whether the parser uses implicit validation.
   */
  private final boolean  m_isImplicit;

  /**
   * If <code>!= null</code> the validating parser operates in context path
   * mode, using the referenced schema component as context.
   */
  private SchemaComponent m_refinement;

  // Cached class objects, resolved on first use.
  static Class validateBeginClass;
  /**
   * Class objects are resolved lazily through classForName, so a missing class surfaces as
   * NoClassDefFoundError during class initialization rather than at code generation time.
   */
  static Class validatingOutputSequenceClass;
  static Class implicitValidationSequenceClass;
  static Class validationDocumentClass;
  static Class parserContextClass;

  // CONSTANT DATA
  /**
   * The name of the XML element representing this step in a query plan.
   */
  private static final CharArrayReference LOCAL_NAME
  = new CharString("validate-begin");

  /**
   * Internal class name of the validating output sequence, suitable for
   * byte code generation.
   */
  protected static final CharArrayReference VALIDATING_OUTPUT_SEQUENCE
  = CodeGenerator.internalizeClassName(validatingOutputSequenceClass
                  == null ? (validatingOutputSequenceClass
               = classForName("com.drabenix.xml.io.ValidatingOutputSequence"))
              : validatingOutputSequenceClass);

  /**
   * Internal class name of an output sequence suitable for implicit
   * validation byte code generation.
   */
  protected static final CharArrayReference IMPLICIT_VALIDATING_OUTPUT_SEQUENCE
  = CodeGenerator.internalizeClassName(implicitValidationSequenceClass
                  == null ? (implicitValidationSequenceClass = classForName(
   "com.drabenix.validation.implicit.ImplicitValidationSequence"))
              : implicitValidationSequenceClass);

  /**
   * Signature needed to instantiate a <code>ValidatingOutputSequence</code>
   * in byte code.
   */
  protected static final CharArrayReference VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR;

  /**
   * Signature needed to instantiate an
   * <code>ImplicitValidationSequence</code> in byte code.
   */
  protected static final CharArrayReference IMPLICIT_VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR;

  /**
   * Name of the <code>setOutputSequence</code> method of the validating
   * output sequence.
   */
  protected static final String SET_OUTPUT_SEQUENCE_NAME
  = "setOutputSequence";

  /**
   * Descriptor of the <code>setOutputSequence</code> method.
   */
  protected static final  CharArrayReference SET_OUTPUT_SEQUENCE_DESCRIPTOR;

  /**
   * Name of the refinement method.
   */
  private static final String REFINE_NAME
  = "refine";

  /**
   * Descriptor of the refinement method.
   */
  private static final CharArrayReference REFINE_DESCRIPTOR;
  
  /**
   * Name of the <code>getInScopeSchemas</code> method.
   * @see #GET_IN_SCOPE_SCHEMAS_DESCRIPTOR
   */
  private static final String GET_IN_SCOPE_SCHEMAS_NAME
  = "getInScopeSchemas";
  
  /**
   * Descriptor of the <code>getInScopeSchemas</code> method.
   */
  private static final CharArrayReference GET_IN_SCOPE_SCHEMAS_DESCRIPTOR;

  // LIFECYCLE
  /**
   * Creates a new ValidateBegin.
   *
   * @param lexical          the lexical form of this step.
   * @param processingModel  The processing model.
   * @param isImplicit       Whether this is an implicitly induced step.
   */
  public ValidateBegin(CharArrayReference lexical, int processingModel,
                       boolean isImplicit)
  {
    super(lexical);
    // Only processing models 0, 1 and 2 are accepted; the value is pushed unchanged as the last
    // int argument of the validating sequence constructor.
    assert processingModel == 0
        || processingModel == 1
        || processingModel == 2
        : "ValidateBegin(): unknown processing model.";
    // Every begin step owns exactly one end step, created here and tied back to this instance, so
    // the pair always shares the same lexical form.
    m_validateEnd = new ValidateEnd(lexical, this);
    m_processingModel = processingModel;
    m_isImplicit = isImplicit;
  }

  // PUBLIC
  /**
   * Renders this step into an output sequence as an XML element of an
   * intermediate query plan structure.
   *
   * @param  nameTable       the current name table in use.
   * @param outputSequence   the output sequence to render to.
   * @param depth            the current nesting level.
   *
   * @throws TLException     when any rendering error occurs.
   */
  public void render(QNameTable nameTable, OutputSequence outputSequence,
                     int depth)
  throws TLException
  {
    // The assertion messages name Bind, but they guard this step's render method.
    assert nameTable != null : "Bind::render(): nameTable is null.";
    assert outputSequence != null : "Bind::render(): outputSequence is null.";

    // Only the element is written; processing model, implicit flag and refinement are not rendered
    // into the plan.
    outputSequence.storeElement(Physical.NAMESPACE_PREFIX,
                                nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
                                depth, null, false);
  }

  /**
   * Emits code to instantiate a validating <code>OutputSequence</code>
   * instance. The instance is stored in a local variable and later
   * referenced by the code emitted in
   * {@link #redirect(CompilerCache, ByteCodeOutputStream)}.
   * <br>
   * If a refinement component is set, the instance is refined to it.
   *
   * @param compilerCache          Persistent data during code generation.
   * @param byteCodeOutputStream   the byte code stream to append to.
   * @return the appended byte code stream, to allow chaining calls.
   */
  public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                       ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null
        : "ValidateBegin::preamble(): compilerCache is null.";
    assert byteCodeOutputStream != null
        : "ValidateBegin::preamble(): byteCodeOutputStream is null.";
    // The sequence index is assigned by redirect, which also registers this step as an
    // initializer, so preamble must only run after redirect has been generated.
    assert m_sequenceIndex > 0
        : "ValidateBegin::preamble(): m_sequenceIndex not initialized.";

    ConstantPool constantPool = compilerCache.getConstantPool();
    assert constantPool != null
        : "ValidateBegin::preamble(): constantPool not initialized.";

    CharArrayReference validator;
    CharArrayReference validatorConstructor;
    // Implicit and explicit validation use different sequence classes and constructors; the class
    // chosen here must match the one redirect and the refinement call reference, or the method
    // refs will not resolve.
    if (m_isImplicit)
    {
      validator = IMPLICIT_VALIDATING_OUTPUT_SEQUENCE;
      validatorConstructor
      = IMPLICIT_VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR;
    }
    else
    {
      validator = VALIDATING_OUTPUT_SEQUENCE;
      validatorConstructor = VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR;
    }

    // Adding the class and method ref to the constant pool is expected to reuse existing entries,
    // so calling this for every step keeps one pool entry per name.
    short validatingOutputSequence = constantPool.addClass(validator);
    short constructor = constantPool.addMethodRef(validatingOutputSequence,
                                                  ByteCode.INIT,
                                                  validatorConstructor);

    // NEW
    byteCodeOutputStream.write(-69);
    // The new object is duplicated so that one copy is consumed by the constructor call and the
    // other stays as the result to be stored.
    byteCodeOutputStream.appendShort(validatingOutputSequence);
    // ..obj
    // DUP
    byteCodeOutputStream.write(89);
    // ..obj, obj
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
    // ..obj, obj, queryRuntime
    if (!m_isImplicit)
    {
      // Only the explicit constructor takes a ValidationDocument, obtained here from the query
      // runtime in local 1; the implicit constructor skips this argument.
      short queryRuntime = constantPool.addClass(
          AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
      short getInScopeSchemas
         = constantPool.addInterfaceMethodRef(queryRuntime,
                                              GET_IN_SCOPE_SCHEMAS_NAME,
                                              GET_IN_SCOPE_SCHEMAS_DESCRIPTOR);
      // DUP
      byteCodeOutputStream.write(89);
      // The runtime reference is duplicated first so it still sits below the schemas result,
      // matching the parserContext, ValidationDocument order of the constructor descriptor.
      byteCodeOutputStream.invokeInterface(getInScopeSchemas, 0);
      // ..obj, obj, queryRuntime, validationDocument
    }

    // Local 2 holds the current output sequence, which becomes the target the validating sequence
    // initially writes to.
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
    // ..obj, obj, queryRuntime[, validationDocument], outputSequence
    CodeGenerator.pushInteger(m_processingModel, byteCodeOutputStream,
                              constantPool);
    // ..obj, obj, queryRuntime[, validationDocument], outputSequence, mode
    // INVOKESPECIAL
    byteCodeOutputStream.write(-73);
    // After the constructor, only the initialized instance remains, ready for optional refinement
    // and the final store.
    byteCodeOutputStream.appendShort(constructor);
    // ..obj
    if (m_refinement != null)
    {
      // Refinement exists only for the explicit sequence, because the refine method ref is built
      // against whichever class was chosen above.
      assert !m_isImplicit
             : "ValidateBegin::preamble(): context path cannot be "
             + "specified for implicit validation.";
      // DUP
      byteCodeOutputStream.write(89);
      // ..obj, obj
      short refine = constantPool.addMethodRef(validatingOutputSequence,
                                               REFINE_NAME,
                                               REFINE_DESCRIPTOR);
      // Class ids 3 and 4 mark type components.
      boolean isType = m_refinement.getClassId() == SchemaComponent.SIMPLE_TYPE
                    || m_refinement.getClassId() == SchemaComponent.COMPLEX_TYPE;
      // The refinement is passed by the unique id of the component's name plus a flag telling
      // whether it is a type, rather than as an object reference.
      CodeGenerator.pushInteger(m_refinement.getName().getUniqueId(),
                                byteCodeOutputStream, constantPool);
      // ..obj, obj, nameId
      // ICONST_1 or ICONST_0
      byteCodeOutputStream.write(isType ? 4 : 3);
      // ..obj, obj, nameId, isType
      byteCodeOutputStream.invokeVirtual(refine);
      // ..obj, BOOL
      // POP
      byteCodeOutputStream.write(87);
      // ..obj
    }
    
    // Storing in m_sequenceIndex leaves the stack as it was before preamble, and is what redirect
    // and the end step later load.
    CodeGenerator.aStore(byteCodeOutputStream, m_sequenceIndex);

    return byteCodeOutputStream;
  }

  /**
   * Redirects the output into the validating output sequence.
   * A new local index is allocated for the validating sequence, which is
   * instructed to write to the current output sequence. The set-complete
   * flag of the end step is raised, and the validating sequence is left
   * on the stack.
   *
   * @param  compilerCache         provides constant pool access.
   * @param byteCodeOutputStream   appends the generated code.
   */
  @Override
  protected final void redirect(CompilerCache compilerCache,
                                ByteCodeOutputStream byteCodeOutputStream)
  {
    assert byteCodeOutputStream != null
        : "ValidateBegin::redirect(): byteCodeOutputStream is null.";
    assert compilerCache != null
        : "ValidateBegin::redirect(): compilerCache is null.";

    // A fresh local slot is reserved per redirection, so nested validate pairs never share a
    // validating sequence.
    m_sequenceIndex = compilerCache.useFreeLocalIndex();
    // Registration ensures preamble runs later and initializes the slot allocated just above.
    compilerCache.addInitializer(this);
    ConstantPool constantPool = compilerCache.getConstantPool();
    assert constantPool != null
        : "ValidateBegin::redirect(): constantPool is null.";
    short validatingOutputSequence
    = constantPool.addClass(m_isImplicit
                            ? IMPLICIT_VALIDATING_OUTPUT_SEQUENCE
                            : VALIDATING_OUTPUT_SEQUENCE);
    short setOutputSequence
    = constantPool.addMethodRef(validatingOutputSequence,
                                SET_OUTPUT_SEQUENCE_NAME,
                                SET_OUTPUT_SEQUENCE_DESCRIPTOR);

    // The instance created in preamble is reloaded; it is kept on the stack after
    // setOutputSequence so subsequent steps write into it.
    CodeGenerator.aLoad(byteCodeOutputStream, m_sequenceIndex);
    // ..validator
    // DUP
    byteCodeOutputStream.write(89);
    // ..validator, validator
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
    // ..validator, validator, outputSequence
    // INVOKEVIRTUAL
    byteCodeOutputStream.write(-74);
    // setOutputSequence returns void, so only the duplicated validator remains.
    byteCodeOutputStream.appendShort(setOutputSequence);
    // ..validator
    // ICONST_1
    byteCodeOutputStream.write(4);
    // ..validator, true
    CodeGenerator.iStore(byteCodeOutputStream,
                         m_validateEnd.getSetCompleteIndex(compilerCache));
    // ..validator
  }

  /**
   * Returns the extra stack used by the redirection.
   *
   * @return 0.
   */
  @Override
  protected final short getRedirectStackUsage()
  {
    // No net stack change beyond what the parent accounts for.
    return 0;
  }

  /**
   * Returns the end step that pairs this one.
   *
   * @return {@link #m_validateEnd}.
   */
  public final ValidateEnd getEnd()
  {
    return m_validateEnd;
  }
  
  /**
   * Sets the refinement schema component.
   * 
   * @param schemaComponent The component.
   */
  public final void refine(SchemaComponent schemaComponent)
  {
    // Refinement can be set only with a non-null component; once set it cannot be cleared through
    // this class.
    assert schemaComponent != null
        : "ValidateBegin::refine(): schemaComponent is null.";
    m_refinement = schemaComponent;
  }

  // STATIC DATA
  static
  {
    // A single descriptor builder is reused; each returns call is assumed to close one descriptor
    // and start the next, so the order of add calls below defines each signature.
    MethodDescriptor methodDescriptor = new MethodDescriptor();

    CharArrayReference validationDocument
    = CodeGenerator.internalizeClassName(validationDocumentClass
                           == null
                           ? (validationDocumentClass
                              = classForName(
                                   "com.drabenix.validation.ValidationDocument"))
                           : validationDocumentClass);

    // Constructor taking
    // <code>parserContext, ValidationDocument, OutputSequence, processingModel</code>.
    methodDescriptor.add(CodeGenerator.internalizeClassName(parserContextClass
                                           == null
                                           ? (parserContextClass
                                              = classForName(
                                                   "com.drabenix.parser.ParserContext"))
                                           : parserContextClass));
    // The ValidationDocument parameter sits between the parser context and the output sequence,
    // matching the stack order built in preamble.
    methodDescriptor.add(validationDocument);
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.OUTPUT_SEQUENCE]);
    methodDescriptor.add('I');
    VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR
    = methodDescriptor.returns('V');

    // Insert the signature of a constructor that takes
    // <code>parserContext, OutputSequence, processingModel</code>
    // as parameters.
    methodDescriptor.add(CodeGenerator.internalizeClassName(parserContextClass
                                             == null
                                             ? (parserContextClass
                                                = classForName(
                                                     "com.drabenix.parser.ParserContext"))
                                             : parserContextClass));
    // The implicit constructor has the same parameters except that the ValidationDocument is left
    // out.
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.OUTPUT_SEQUENCE]);
    methodDescriptor.add('I');
    IMPLICIT_VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR
    = methodDescriptor.returns('V');

    // Insert the internal class name of the
    // OutputSequence, suitable for byte code generation.
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.OUTPUT_SEQUENCE]);
    // Resulting signature takes one output sequence and returns void.
    SET_OUTPUT_SEQUENCE_DESCRIPTOR
    = methodDescriptor.returns('V');
    
    // refine takes the name id as int and the type flag as boolean and returns a boolean, which
    // preamble pops.
    methodDescriptor.add('I');
    methodDescriptor.add('Z');
    REFINE_DESCRIPTOR
    = methodDescriptor.returns('Z');
    
    // getInScopeSchemas takes no arguments, as nothing is added before returns.
    GET_IN_SCOPE_SCHEMAS_DESCRIPTOR
    = methodDescriptor.returns(validationDocument);
  }

  /**
   * Checked lookup failure is rethrown as an error, since it occurs in static initializers that
   * cannot throw checked exceptions.
   */
  static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
