package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;

import java.io.IOException;
import java.io.StringWriter;

/**
 * A physical step that contains a provider output stream that must be tested
 * for a type match.
 */
public class InstanceOf extends AbstractProvider {
	protected Provider m_provider;

	protected SequenceType m_sequenceType;

	/**
	 * Index of the type that represents the SequenceType argument.
	 */
	protected short m_typeIndex;

	/**
	 * Keep track of whether the first pass has been made through this step.
	 */
	protected short m_passIndex;

	/**
	 * Negate the result if true.
	 */
	protected boolean m_isNegated;

	/**
	 * True if the fn:data conversion rules should be applied
	 */
	private final boolean m_isFNDataApplied;

	/**
	 * Index of the local boolean variable.
	 */
	protected short m_resultIndex;

	/**
	 * Local name for the instance-of construct.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString(
			"instance-of");

	/**
	 * Name of the match method.
	 */
	protected static final String MATCH_NAME = "match";

	protected static final CharArrayReference MATCH_SEQUENCE;

	protected static final CharArrayReference MATCH_ATOMIC;

	protected static final CharArrayReference MATCH_SEQUENCE_ITEM;

	protected static final CharArrayReference MATCH_ATOMIC_ITEM;

	static Class sequenceTypeParserClass;

	static Class sequenceTypeClass;

	static Class itemTypeClass;

	static {
		MethodDescriptor d = new MethodDescriptor();

		CharArrayReference sequenceType = null, itemType = null;

		// The class literals are loaded lazily by name and cached in statics that are shared with
		// preamble().
		itemType = CodeGenerator
				.internalizeClassName((itemTypeClass == null) ? itemTypeClass = loadClass("com.drabenix.xquery.compile.types.ItemType")
						: itemTypeClass);
		sequenceType = CodeGenerator
				.internalizeClassName((sequenceTypeClass == null) ? sequenceTypeClass = loadClass("com.drabenix.xquery.compile.types.SequenceType")
						: sequenceTypeClass);

		// Each add/returns group builds one descriptor that must match the parameters of one
		// static match overload below, in order. If an overload's parameters change, its
		// descriptor must change with it.
		d.add(sequenceType);
		d.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE]);
		d.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
		d.add('Z');
		d.add('Z');
		// All four descriptors return the type stored at CLASS_NAMES[12], the same entry render()
		// uses for the XSBoolean class.
		MATCH_SEQUENCE = d.returns(AbstractPhysicalStep.CLASS_NAMES[12]);

		d.add(sequenceType);
		d.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
		d.add('Z');
		MATCH_ATOMIC = d.returns(AbstractPhysicalStep.CLASS_NAMES[12]);

		d.add(itemType);
		d.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE]);
		d.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
		d.add('Z');
		d.add('Z');
		MATCH_SEQUENCE_ITEM = d.returns(AbstractPhysicalStep.CLASS_NAMES[12]);

		d.add(itemType);
		d.add('I');
		d.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
		d.add('Z');
		MATCH_ATOMIC_ITEM = d.returns(AbstractPhysicalStep.CLASS_NAMES[12]);
	}

	public InstanceOf(CharArrayReference lexicalForm, Provider operand,
			SequenceType sequenceType, boolean isNegated, boolean isFNDataApplied) {
		super(lexicalForm);

		assert operand != null : "InstanceOf(): provider is null.";
		assert sequenceType != null : "InstanceOf(): sequenceType is null.";

		m_provider = operand;
		m_sequenceType = sequenceType;
		m_isNegated = isNegated;
		m_isFNDataApplied = isFNDataApplied;

		// render() ends with setEntryPoint, so the iteration loop re-enters this step there.
		m_setsEntryPoint = true; // Control is returned via the entry point
		// set in render()
	}

	public void render(QNameTable t, OutputSequence o, int depth)
			throws TLException {
		assert t != null : "Bind::render(): nameTable is null.";
		assert o != null : "Bind::render(): outputSequence is null.";

		o.storeElement(Physical.NAMESPACE_PREFIX, t.get(
				Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public final short getStackUsage() {
		return 2;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public final short getStackNetUsage() {
		// A singleton operand's value is consumed and replaced by the result, giving a net of -1.
		// An iterated operand's flag is replaced by the result, giving a net of 0.
		return (m_provider.isSingleton()) ? (short) -1 : (short) 0;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "InstanceOf::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null : "InstanceOf::preamble(): byteCodeOutputStream is null.";
		// m_typeIndex is assigned in render(), and render() registers this step as an initializer,
		// so render() must run first.
		assert m_typeIndex > 0 : "InstanceOf::preamble(): m_typeIndex not initialized.";

		ConstantPool cp = compilerCache.getConstantPool();
		assert cp != null : "InstanceOf::preamble(): constantPool is null.";
		short className = cp.addClass(CodeGenerator
				.internalizeClassName((sequenceTypeParserClass == null) ? sequenceTypeParserClass = loadClass("com.drabenix.xquery.language.SequenceTypeParser")
						: sequenceTypeParserClass));

		short parseMethod = cp.addMethodRef(className, "parse",
				"(Lcom/drabenix/xquery/QueryRuntime;Ljava/lang/String;)"
						+ "Lcom/drabenix/xquery/compile/types/SequenceType;");

		CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);

		// The SequenceType is rebuilt at run time by parsing its lexical form, so
		// typeLexicalForm() must give text that SequenceTypeParser can parse.
		CodeGenerator.pushConstant(cp.addString(typeLexicalForm()),
				byteCodeOutputStream);

		byteCodeOutputStream.invokeStatic(parseMethod);
		CodeGenerator.aStore(byteCodeOutputStream, m_typeIndex);

		// aconst_null
		byteCodeOutputStream.write(1);
		CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

		// m_passIndex is only allocated for a non-singleton operand. Otherwise it stays 0 and no
		// pass flag exists.
		if (m_passIndex > 0) {
			// iconst_0
			byteCodeOutputStream.write(3);
			CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
		}

		return byteCodeOutputStream;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "InstanceOf::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "InstanceOf::render(): byteCodeOutputStream is null.";

		m_typeIndex = compilerCache.useFreeLocalIndex();
		m_resultIndex = compilerCache.useFreeLocalIndex();
		compilerCache.addInitializer(this);

		ConstantPool cp = compilerCache.getConstantPool();
		boolean isSingleton = m_provider.isSingleton();

		CharArrayReference className = CodeGenerator
				.internalizeClassName(getClass());

		short classIndex = cp.addClass(className);
		short matchMethod = cp.addMethodRef(classIndex, MATCH_NAME,
				(isSingleton) ? MATCH_ATOMIC : MATCH_SEQUENCE);

		// For a sequence, the provider leaves a has-item flag and the item on the stack. The code
		// below loops back through takeControl once per item.
		if (!isSingleton) {
			// Class constant pool indices
			short xsBooleanClass = cp
					.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
			// Constant pool indexes for TRUE and FALSE
			short trueField = cp.addFieldRef(xsBooleanClass, XMLTypes.TRUE);
			short falseField = cp.addFieldRef(xsBooleanClass, XMLTypes.FALSE);

			// Constant pool index for XSBoolean.getBooleanValue()
			short getBooleanValueMethod = cp.addMethodRef(xsBooleanClass,
					XMLTypes.GET_BOOLEAN_VALUE);

			m_passIndex = compilerCache.useFreeLocalIndex();
			CodeGenerator.iLoad(byteCodeOutputStream, m_passIndex);
			// ifne
			byteCodeOutputStream.write(-102);

			// Jump to the second pass test once the first pass is done
			int secondPass = byteCodeOutputStream.leap();
			int badUse1 = -1;
			int badUse2 = -1;

			// Mark the first pass as done
			byteCodeOutputStream.write(4);
			CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);

			// Branch out for an empty sequence (ifeq)
			byteCodeOutputStream.write(-103);
			badUse1 = byteCodeOutputStream.leap();

			// Match the first item left on the stack (swap)
			CodeGenerator.aLoad(byteCodeOutputStream, m_typeIndex);
			byteCodeOutputStream.write(95);
			// Push the lexical form and fn:data argument
			CodeGenerator.pushConstant(cp.addString(m_provider
					.getLexicalForm()), byteCodeOutputStream);
			byteCodeOutputStream.write(m_isNegated ? 4 : 3);
			byteCodeOutputStream.write(m_isFNDataApplied ? 4 : 3);

			byteCodeOutputStream.invokeStatic(matchMethod);
			byteCodeOutputStream.invokeVirtual(getBooleanValueMethod);

			// Branch to the false result if the match fails (ifeq)
			byteCodeOutputStream.write(-103);
			badUse2 = byteCodeOutputStream.leap();

			// Hand control back to the provider for the next item (goto)
			byteCodeOutputStream.write(-89);
			m_provider.takeControl(byteCodeOutputStream);

			// Jump here for second pass tests
			byteCodeOutputStream.land(secondPass);

			// Branch out when the sequence is exhausted (ifeq)
			byteCodeOutputStream.write(-103);
			int iterationComplete = byteCodeOutputStream.leap();
			int oneTooMany = -1;

			// When the type allows at most one item, reaching a second item jumps straight to the
			// false result.
			if (!m_sequenceType.mayBeMultiple()) {
				// A second item is one too many (goto)
				byteCodeOutputStream.write(-89);
				oneTooMany = byteCodeOutputStream.leap();
			}

			// Match the next item left on the stack (swap)
			CodeGenerator.aLoad(byteCodeOutputStream, m_typeIndex);
			// Push the lexical form and fn:data argument
			byteCodeOutputStream.write(95);
			CodeGenerator.pushConstant(cp.addString(m_provider
					.getLexicalForm()), byteCodeOutputStream);
			byteCodeOutputStream.write(m_isNegated ? 4 : 3);
			byteCodeOutputStream.write(m_isFNDataApplied ? 4 : 3);
			byteCodeOutputStream.invokeStatic(matchMethod);
			byteCodeOutputStream.invokeVirtual(getBooleanValueMethod);

			// Branch to the false result if the match fails (ifeq)
			byteCodeOutputStream.write(-103);
			int badUse3 = byteCodeOutputStream.leap();

			// goto
			byteCodeOutputStream.write(-89);
			m_provider.takeControl(byteCodeOutputStream);

			// An empty sequence or too many items fail a required type; empty() takes an empty sequence
			boolean isOptionalType = m_sequenceType.isOptional() || m_sequenceType.isEmpty();
			// The empty path of a required type and the too-many path of any type still hold a
			// leftover value, which is popped before falling into the false result.
			if (!isOptionalType || oneTooMany != -1) {
				if (!isOptionalType) {
					byteCodeOutputStream.land(badUse1);
				}
				if (oneTooMany != -1) {
					byteCodeOutputStream.land(oneTooMany);
				}
				// pop
				byteCodeOutputStream.write(87);
			}
			// Land here when a match fails
			byteCodeOutputStream.land(badUse2);
			byteCodeOutputStream.land(badUse3);

			// Prepare result for False (goto)
			byteCodeOutputStream.getStatic(falseField);
			byteCodeOutputStream.write(-89);
			int end = byteCodeOutputStream.leap();

			// An empty sequence passes an optional type
			if (isOptionalType) {
				byteCodeOutputStream.land(badUse1);
			}
			// Land here when the sequence is exhausted after the first pass
			byteCodeOutputStream.land(iterationComplete);

			// Pop and prepare result for True
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.getStatic(trueField);

			// Land here to end the branch
			byteCodeOutputStream.land(end);
		} else {
			// A singleton operand takes the MATCH_ATOMIC overload, which takes its value with no
			// lexical form or fn:data flag.
			CodeGenerator.aLoad(byteCodeOutputStream, m_typeIndex);
			// swap
			byteCodeOutputStream.write(95);
			byteCodeOutputStream.write(m_isNegated ? 4 : 3);
			byteCodeOutputStream.invokeStatic(matchMethod);
		}

		// Clean up the old type
		resetProvider(compilerCache, byteCodeOutputStream);

		// Store the boolean result in a local index for retrieval to free the
		// stack
		CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

		// Test for entry point
		setEntryPoint(byteCodeOutputStream, compilerCache);
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

		return byteCodeOutputStream;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public final boolean isSingleton() {
		// The result is always a single xs:boolean, whatever the operand's cardinality.
		return true;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public final void push(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
	}

	/***************************************************************************
	 * {@inheritDoc}
	 */
	public final void resetProvider(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		m_provider.reset(compilerCache, byteCodeOutputStream);
		if (!m_provider.isSingleton()) {
			// iconst_0
			byteCodeOutputStream.write(3);
			// This clears the first-pass flag so the next evaluation starts over.
			CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
		}
	}

	/***************************************************************************
	 * Gets the type enumeration of the result, which is xs:boolean.
	 * 
	 * @return the enumeration
	 */
	public final int getType() {
		return 12;
	}

	/***************************************************************************
	 * Returns the underlying provider.
	 * 
	 * @return the provider
	 */
	public Source getOrigin() {
		return m_provider;
	}

	/***************************************************************************
	 * Checks the item type of the sequence at runtime.
	 * 
	 * @param type
	 *            the run time type
	 * @param input
	 *            the actual sequence
	 * @param lexicalForm
	 *            the original query text
	 * @param isNegated
	 *            if the test result should be negated
	 * @param fnData
	 *            if fn:data should be applied
	 * 
	 * @return result of the test
	 * @throws TLException
	 */
	public static final XSBoolean match(SequenceType type,
			InputSequence input, String lexicalForm, boolean isNegated,
			boolean fnData) throws TLException {
		assert type != null : "InstanceOf::match(): sequenceType is null.";

		// empty() has no item type, and an item is there to test, so it does not match.
		if (type.isEmpty()) {
			return isNegated ? XSBoolean.TRUE : XSBoolean.FALSE;
		}
		return match(type.getItemType(), input, lexicalForm, isNegated, fnData);
	}

	/***************************************************************************
	 * Checks the type and occurrence indicator of the item at runtime.
	 * 
	 * @param type
	 *            the run time type
	 * @param item
	 *            the actual item
	 * @param isNegated
	 *            if the test result should be negated
	 * @return result of the test
	 */
	public static final XSBoolean match(SequenceType type, TypedValue item,
			boolean isNegated) {
		assert type != null : "InstanceOf::match(): sequenceType is null.";

		// empty() has no item type; only an empty value matches it.
		if (type.isEmpty()) {
			return (item.isEmpty() ^ isNegated) ? XSBoolean.TRUE : XSBoolean.FALSE;
		}
		return match(type.getItemType(), type.getOccurrenceIndicator(), item,
				isNegated);
	}

	/***************************************************************************
	 * Checks the item type of the sequence at runtime.
	 * 
	 * @param type
	 *            the run time type
	 * @param input
	 *            the actual sequence
	 * @param lexicalForm
	 *            the original query text
	 * @param isNegated
	 *            if the test result should be negated
	 * @param fnData
	 *            if fn:data should be applied
	 * 
	 * @return result of the test
	 * @throws TLException
	 */
	public static final XSBoolean match(ItemType type, InputSequence input,
			String lexicalForm, boolean isNegated, boolean fnData)
			throws TLException {
		assert type != null : "InstanceOf::match(): itemType is null.";
		assert input != null : "Instanceof::match(): inputSequence is null.";

		ItemType testType = input.getItemType();

		// With fn:data, the sequence's item type is first converted by the fn:data rules, and the
		// converted type is what gets tested.
		if (fnData) {
			testType = testType.fnDataItemType(DynamicContext.getInstance(),
					lexicalForm);
		}

		// XOR with isNegated flips the outcome. For example, a match with isNegated=true gives
		// FALSE.
		return (testType.matches(type) ^ isNegated) ? XSBoolean.TRUE
				: XSBoolean.FALSE;
	}

	/***************************************************************************
	 * Checks the type and occurrence indicator of the item at runtime.
	 * 
	 * @param type
	 *            the run time type
	 * @param occurrenceIndicator
	 *            the run time occurrenceIndicator
	 * @param item
	 *            the actual item
	 * @param isNegated
	 *            if the test result should be negated
	 * @return result of the test
	 */
	public static final XSBoolean match(ItemType type, int occurrenceIndicator,
			TypedValue item, boolean isNegated) {
		assert type != null : "InstanceOf::match(): itemType is null.";
		assert item != null : "Instanceof::match(): typedValue is null.";

		// An empty value fails when the occurrence indicator is -4 or -2. This is negated like any
		// other result.
		if (item.isEmpty()
				&& ((occurrenceIndicator == SequenceType.EXACTLY_ONE) || (occurrenceIndicator == SequenceType.ONE_OR_MORE))) {
			return isNegated ? XSBoolean.TRUE : XSBoolean.FALSE;
		}

		// An atomic value never matches a node type other than item(), so the type lookup is
		// skipped.
		if (type.isNode() && type != Item.ITEM) {
			return isNegated ? XSBoolean.TRUE : XSBoolean.FALSE;
		}

		ItemType testType = ItemTypeFactory.getItemType(DynamicContext
				.getInstance(), item);

		return (testType.matches(type) ^ isNegated) ? XSBoolean.TRUE
				: XSBoolean.FALSE;
	}

	/***************************************************************************
	 * Returns the string representation of the SequenceType.
	 * 
	 * @return the string
	 */
	protected String typeLexicalForm() {
		StringWriter writer = new StringWriter();

		// StringWriter does not throw IOException, so the catch is only there for the signature.
		try {
			m_sequenceType.writeLexicalForm(writer);
		} catch (IOException ignored) {
		}

		return writer.toString();
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exception) {
			// This is rethrown as an Error, so a missing class fails during static initialization
			// rather than as a checked exception.
			throw new java.lang.NoClassDefFoundError(exception.getMessage());
		}
	}
}
