package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputMode;

/**
 * Class <code>Bind</code> represents a variable reference.
 */
public
class Bind
	extends AbstractProvider
	implements Refinable
{
	protected QName							m_name;
	protected SequenceType					m_sequenceType;
	protected short							m_valueIndex;
	protected boolean						m_isSingleton;
	protected int							m_inputMode;


	private static final String BIND_SINGLE_NAME = "bindValue";

	private static final String BIND_SEQUENCE_NAME = "bindSequence";

	private static final
	CharArrayReference						BIND_SINGLE;
	private static final
	CharArrayReference						BIND_SEQUENCE;

	private static final CharArrayReference DYNAMIC_UTILITY =
		CodeGenerator
			.internalizeClassName(
				(Bind.dynamicUtilityClass == null ?
					(Bind.dynamicUtilityClass =
						classForName(
							"com.drabenix.xquery.dynamic.DynamicUtility")) :
					Bind.dynamicUtilityClass));
	private static final
	String									GET_DYNAMIC_BINDING_NAME =
		"getDynamicBinding";
	private static final
	CharArrayReference						GET_DYNAMIC_BINDING_DESCRIPTOR;

	static {
		final
		MethodDescriptor				buffer = new MethodDescriptor();
		buffer
			.add(
				AbstractPhysicalStep
					.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
		buffer
			.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
		// The buffer is reused: each returns() call ends one descriptor and the next add() starts
		// the next, so both bind methods take (runtime, String).
		BIND_SINGLE =
			buffer.returns(AbstractPhysicalStep
				.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE ]);
		buffer
			.add(AbstractPhysicalStep
				.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
		buffer
			.add(AbstractPhysicalStep
				.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
		BIND_SEQUENCE =
			buffer.returns(AbstractPhysicalStep
				.CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE]);
		// getDynamicBinding takes only the variable's integer unique id.
		buffer.add('I');
		GET_DYNAMIC_BINDING_DESCRIPTOR =
			buffer.returns(CodeGenerator
				.internalizeClassName(
					(Bind.externalVariableImplClass == null
						? (Bind.externalVariableImplClass =
							classForName(
								"com.drabenix.xquery.framework.ExternalVariableFactory"
									+ "$ExternalVariableImpl"))
						: Bind.externalVariableImplClass)));
	}


	/**
	 * Creates a new <code>Bind</code> instance.
	 * @param lexical the string representation of this provider.
	 * @param name QName lexical form of the variable.
	 * @param sequenceType the expected type of the input value sequence.
	 */
	public
	Bind(
		CharArrayReference 				lexical,
		QName							name,
		SequenceType					sequenceType)
	{
		super(lexical);
		assert name != null :
			"Bind(): name is null.";
		assert sequenceType != null :
			"Bind(): sequenceType is null.";
		m_name = name;
		m_sequenceType = sequenceType;
		// Node types and sequences that may hold several items are handled as an input sequence;
		// only a single atomic value is a singleton.
		m_isSingleton = (! sequenceType.isNode())
			&& (! sequenceType.mayBeMultiple());
		// 4 marks an undecided input mode, which the first require(0) or indirect request settles.
		m_inputMode = InputMode.NAVIGATE_CONTEXT;
	}


	/**
	 * Renders this provider as an element on an output stream as defined
	 * by the query execution plan framework rules.
	 * @param nameTable the table for interning tag names.
	 * @param outputSequence the output sequence to render this provider.
	 * @param elementDepth the depth of elements in this node subtree.
	 * @throws TLException if rendering is unsuccessful.
	 */
	public
	void
	render(
		QNameTable						nameTable,
		OutputSequence					outputSequence,
		int								elementDepth)
		throws TLException
	{
		assert nameTable != null :
			"Bind::render(): nameTable is null.";
		assert outputSequence != null :
			"Bind::render(): outputSequence is null.";

		outputSequence
			.storeElement(
				Physical.NAMESPACE_PREFIX,
				nameTable.get("http://www.xquery-vendor.example/xquery/physical-plan", "bind"),
				elementDepth,
				null,
				false);
		outputSequence
			.storeAttribute(
				null,
				nameTable.get(null, "name"),
				m_name.getClarkForm(),
				elementDepth + 1,
				null,
				null,
				true);
		outputSequence
			.storeAttribute(
				null,
				nameTable.get(null, "type"),
				new CharString(m_sequenceType.toString()),
				elementDepth + 1,
				null,
				null,
				true);
	}


	/**
	 * Queries the disposition in node space.
	 * @return Returns the disposition in node space:<br>
	 * 'e' - a single node.<br>
	 * 'd' - the root of a node subtree.<br>
	 * 's' - a sequence of either nodes or values.<br>
	 * 'f' - a fragment of node space.<br>
	 */
	public final
	char
	getDisposition()
	{
		return m_isSingleton ? 'e' : 's';
	}


	/**
	 * Queries whether bind can support ChildReferences
	 * @return Returns <code>true</code> if ChildReference
	 * is supported.
	 */
	public final
	boolean
	isRefinable()
	{
		return true;
	}


	/**
	 * The returned capabilities of ChildReference.
	 * @param feature the required access for this provider.
	 */
	public final
	void
	require(
		int								feature)
	{
		super.require(feature);
		// Only an undecided mode becomes 0; a mode already chosen is kept.
		if (feature == Provider.STORE_ALL && m_inputMode == InputMode.NAVIGATE_CONTEXT) {
			m_inputMode = InputMode.NAVIGATE_ALL;
		}
	}


	/**
	 * Queries the maximum number of operands on the stack needed
	 * to complete the byte code for this bind.
	 * @return Returns the maximum number of operands on the stack needed
	 * to complete the byte code for this bind.
	 */
	public final
	short
	getStackUsage()
	{
		return 2;
	}


	/**
	 * Queries the net usage of the stack; i.e., the number of operands
	 * on the stack when all of the byte code of this bind executes.
	 * @return Returns the net usage of the stack; i.e., the number of operands
	 * on the stack when all of the byte code of this bind executes.
	 */
	public final
	short
	getStackNetUsage()
	{
		return 0;
	}


	/**
	 * Generates byte code to implement the preamble.
	 * It obtains the bound value and stores it in a local variable.
	 * A sequence is first prepared as an input.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 * @return Returns a reference to the byte code output stream.
	 */
	public
	ByteCodeOutputStream
	preamble(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		assert compilerCache != null :
			"Bind::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"Bind::preamble(): byteCodeOutputStream is null.";
		assert m_valueIndex >= 0 :
			"Bind::preamble(): value index is negative.";
		final
		ConstantPool					constantPool = compilerCache.getConstantPool();
		assert constantPool != null :
			"Bind::preamble(): constantPool is null.";
		final short						dynamicContext =
			constantPool.addClass(DynamicContext.CLASS);
		final short						getBinding =
			constantPool.addMethodRef(
				dynamicContext,
				GET_DYNAMIC_BINDING_NAME,
				GET_DYNAMIC_BINDING_DESCRIPTOR);
		// Both branches fetch the binding from the dynamic context (local 1) by unique id, then
		// bind it against the declared type string.
		if (m_isSingleton) {
			CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
			// Push unique identifier to lookup dynamic bindings.
			CodeGenerator.pushInteger(m_name.getUniqueId(), byteCodeOutputStream, constantPool);
			byteCodeOutputStream.write(-74);	// invokevirtual
			byteCodeOutputStream.appendShort(getBinding);
			final short					bindVariable =
				constantPool.addClass(ExternalVariableFactory.ExternalVariableImpl.CLASS_NAME);
			final short					methodIndex =
				constantPool
					.addMethodRef(
						bindVariable,
						BIND_SINGLE_NAME,
						BIND_SINGLE);
			// STACK = ..., externalVariable
			CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
			// STACK = ..., externalVariable, dynamicContext
			CodeGenerator
				.pushConstant(
					constantPool.addString(m_sequenceType.toString()),
					byteCodeOutputStream);
			// STACK = ..., externalVariable, dynamicContext, declaration
			byteCodeOutputStream.write(-74);	// invokevirtual
			byteCodeOutputStream.appendShort(methodIndex);
			// STACK = ..., typedValue
			CodeGenerator.aStore(byteCodeOutputStream, m_valueIndex);
		}
		else {
			CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
			// Push unique identifier to lookup dynamic bindings.
			CodeGenerator.pushInteger(m_name.getUniqueId(), byteCodeOutputStream, constantPool);
			byteCodeOutputStream.write(-74);	// invokevirtual
			byteCodeOutputStream.appendShort(getBinding);
			final short					bindVariable =
				constantPool
					.addClass(ExternalVariableFactory.ExternalVariableImpl.CLASS_NAME);
			final short					methodIndex =
				constantPool
					.addMethodRef(
						bindVariable,
						BIND_SEQUENCE_NAME,
						BIND_SEQUENCE);
			// STACK = ..., externalVariable
			CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
			// STACK = ..., externalVariable, dynamicContext
			CodeGenerator
				.pushConstant(
					constantPool.addString(m_sequenceType.toString()),
					byteCodeOutputStream);
			// STACK = ..., externalVariable, dynamicContext, declaration
			byteCodeOutputStream.write(-74);	// invokevirtual
			byteCodeOutputStream.appendShort(methodIndex);
			// STACK = ..., inputSequence
			CodeGenerator.aStore(byteCodeOutputStream, m_valueIndex);
			// The sequence is stored and reloaded so the local holds it before it is wrapped as an
			// input; the wrapped input then replaces it in the same local.
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
			if (isNodeIterationRequired()) {
				useIterable(compilerCache, byteCodeOutputStream);
			}
			// *** Prepare the input
			// STACK = ..., inputSequence
			byteCodeOutputStream.write(89);		// dup
			// STACK = ..., inputSequence, inputSequence
			CodeGenerator
				.pushInteger(AxisTypes.CHILD, byteCodeOutputStream, constantPool);
			// STACK = ..., inputSequence, inputSequence, 3
			CodeGenerator.pushInteger(InputMode.NAVIGATE_ALL, byteCodeOutputStream, constantPool);
			// STACK = ..., inputSequence, inputSequence, 3, 0
			byteCodeOutputStream
				.write(isResetRequired()
					? 4		// iconst_1
					: 3);	// iconst_0
			byteCodeOutputStream.write(
					AbstractPhysicalStep.useMethod(
						AbstractPhysicalStep.INPUT_CREATE,
						compilerCache));
			includeMetaNodes(
				compilerCache,
				byteCodeOutputStream,
				null);

			CodeGenerator.aStore(byteCodeOutputStream, m_valueIndex);
		}
		return byteCodeOutputStream;
	}


	/**
	 * Renders this provider and generates the corresponding byte code.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 * @return Returns a reference to the byte code output stream.
	 */
	protected
	ByteCodeOutputStream
	render(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		assert compilerCache != null :
			"Bind::render(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"Bind::render(): byteCodeOutputStream is null.";
		final
		ConstantPool					constantPool = compilerCache.getConstantPool();
		assert constantPool != null :
			"Bind::render(): constantPool is null.";

		// Add initialization byte code.
		compilerCache.addInitializer(this);

		// Allocate a local variable for the value.
		m_valueIndex = compilerCache.useFreeLocalIndex();
		// A sequence input is started at the point of use; a singleton value needs no start.
		if (! m_isSingleton) {
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
			// STACK = ..., inputSequence
			byteCodeOutputStream
				.write(AbstractPhysicalStep
					.useMethod(AbstractPhysicalStep.INPUT_START, compilerCache));
		}
		return byteCodeOutputStream;
	}


	/**
	 * Cleans up a previously rendered provider at the end of the flow.
	 * The interface method of a base class is overwritten.
	 * It ends the bound input sequence.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	public final
	void
	cleanUp(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		assert compilerCache != null :
			"Bind::cleanUp(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"Bind::cleanUp(): byteCodeOutputStream is null.";
		// Only a sequence input holds state that must be ended at the end of the flow.
		if (! m_isSingleton) {
			final
			ConstantPool				constantPool = compilerCache.getConstantPool();
			final short					dynamicUtility =
				constantPool.addClass(DynamicUtility.CLASS);
			final short					safeEnd =
				constantPool
					.addMethodRef(dynamicUtility, DynamicUtility.SAFE_END);
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
			byteCodeOutputStream.invokeStatic(safeEnd);
		}
	}


	/**
	 * Queries the disposition of the provider.
	 * The interface method of a base class is overwritten.
	 * @return Returns <code>true</code> if the data type is a singleton;
	 * <code>false</code> otherwise.
	 */
	public final
	boolean
	isSingleton()
	{
		return m_isSingleton;
	}


	/**
	 * Generates byte code for this provider to be dynamically pushed onto
	 * the evaluation stack. It pushes the provider if it is not
	 * a singleton. If it is a singleton, only the corresponding
	 * object is pushed on the stack.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	public final
	void
	push(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		// STACK = ...
		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		// STACK = ..., value
		if (! m_isSingleton) {
			// STACK = ..., value
			byteCodeOutputStream.write(4);		// iconst_1
		}
	}


	/**
	 * Reset stores the local value index that determines
	 * whether the provider has been exhausted or not.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	public final
	void
	resetProvider(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		if (! m_isSingleton) {
			CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
			// STACK = ..., value
			byteCodeOutputStream
				.write(AbstractPhysicalStep
					.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
		}
	}


	/**
	 * Completes a group.
	 * @param compilerCache a reference to the compiler cache.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 */
	public
	void
	doFnLast(
		CompilerCache					compilerCache,
		ByteCodeOutputStream			byteCodeOutputStream)
	{
		// nothing to do
	}


	/**
	 * Queries the data type of this provider.
	 * @return Returns an integer value that corresponds to one of the primitive
	 * data types as defined by the query plan framework rules.
	 */
	public final
	int
	getType()
	{
		return m_sequenceType.getItemType().getBasicType();
	}


	/**
	 * Indirects this provider. It is used during selection minimization
	 * to reduce the required output mode of selections only if
	 * the underlying provider allows it. 
	 * @param inputMode output mode required from the provider.
	 * @param type data type required from the provider.
	 * @param isExactlyOne whether exactly one item is required.
	 * @return Returns a provider that complies with its request.
	 */
	public final
	Provider
	indirect(
		int								inputMode,
		int								type,
		boolean							isExactlyOne)
	{
		// Mode 0 serves requests for 0 or the undecided mode directly; mode 1 serves only 1; any
		// other request falls back to an out of line reference.
		switch (m_inputMode) {
		case InputMode.NAVIGATE_ALL:
			if (inputMode == InputMode.NAVIGATE_CONTEXT || inputMode == InputMode.NAVIGATE_ALL) {
				return new Indirect(this, isExactlyOne);
			}
			break;
		case InputMode.NAVIGATE_CONTENT:
			if (inputMode == InputMode.NAVIGATE_CONTENT) {
				return new Indirect(this, isExactlyOne);
			}
			break;
		case InputMode.NAVIGATE_CONTEXT:
			if (inputMode == InputMode.NAVIGATE_CONTEXT) {
				return new Indirect(this, isExactlyOne);
			}
			// The first request fixes the input mode.
			m_inputMode = inputMode;
			return new Indirect(this, isExactlyOne);
		default:
			if (inputMode == m_inputMode) {
				return new Indirect(this, isExactlyOne);
			}
		}
		// Out of line reference: an indirect one, since this bind's value is set once by the
		// preamble and no step of the plan iterates it.
		return
			new Reference(
				getLexicalForm(),
				AxisTypes.SELF,
				Refinable.INCLUDE_ALL,
				this,
				m_sequenceType.getItemType().getBasicType(),
				inputMode,
				true);
	}


	/**
	 * Queries all meta XML nodes.
	 * @return Returns all meta XML nodes under the current context.
	 */
	public final
	MetaReferenceSet
	getIncluded()
	{
		return Refinable.INCLUDE_ALL;
	}


	/**
	 * Obtains a direct reference to a line-item of this node subtree.
	 * @param lexical the original lexical form of this provider.
	 * @param axis the requested axis for this reference.
	 * @param inputMode the required input reference data type.
	 * @param included the meta-node type inclusion criteria.
	 * @param type the data type of the child reference for filtering.
	 * @return Returns the direct reference providing the requested
	 * access into this buffered node subtree.
	 */
	public final
	ChildReference
	direct(
		CharArrayReference				lexical,
		int								axis,
		int								inputMode,
		MetaReferenceSet				included,
		int								type)
	{
		// Direct references and handlers exist only for node sequences; singletons have no input
		// to refine.
		assert ! m_isSingleton && m_sequenceType.isNode() :
			"Bind::direct(): not nodes!";
		return
			new Reference(
				lexical,
				axis,
				included,
				this,
				type,
				inputMode,
				false);
	}


	/**
	 * Generates byte code to place the handler of this provider
	 * on top of the stack.
	 * @param byteCodeOutputStream a reference to the output stream
	 * to generate the byte code into.
	 * @param compilerCache a reference to the compiler cache.
	 */
	public final
	void
	reference(
		ByteCodeOutputStream			byteCodeOutputStream,
		CompilerCache					compilerCache)
	{
		assert ! m_isSingleton && m_sequenceType.isNode() :
			"Bind::direct(): not nodes!";
		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		// STACK = ..., inputSequence
	}


	/**
	 * It indicates a bind to a single <code>AtomicValue</code>.
	 * @return the default is <code>false</code>.
	 */
	public
	boolean
	isSingleBinding()
	{
		return false;
	}


	/**
	 * It indicates a bind to an input sequence.
	 * @return the default is <code>false</code>.
	 */
	public
	boolean
	isChildReference()
	{
		return false;
	}


	/**
	 * Queries this binding.
	 * @return Returns the name of this binding.
	 */
	public final
	QName
	getName()
	{
		return m_name;
	}


	/**
	 * Queries the index for the corresponding input reference parameter.
	 * @return Returns the index for the corresponding input reference parameter.
	 */
	public final
	short
	getValueIndex()
	{
		return m_valueIndex;
	}


	/**
	 * Returns a reference to a class.
	 * @param name the fully qualified name of the class.
	 * @return Returns the reference to the class.
	 * @throws NoClassDefFoundError if the class cannot be found.
	 */
	static
	Class
	classForName(
		String							name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}


	static Class
	bindClass;

	static Class
	dynamicUtilityClass;

	static Class
	externalVariableImplClass;
}
