package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.framework.InsertOutputSequenceWrapper;

/**
 * The physical step that processes the insert clause of an XQuery Update
 * expression. 
 */
public class Insert extends Redirect {
	protected Provider m_uri;

	protected boolean m_isInsert;

	protected CommitInsert m_afterInsert;

	protected short m_writeableIndex;

	protected short m_uriIndex;

	private static final CharArrayReference LOCAL_NAME_INSERT = new CharString(
			"insert");

	private static final CharArrayReference LOCAL_NAME_REPLACE = new CharString(
			"replace");

	public Insert(CharArrayReference lexicalForm, Provider uri,
			boolean isInsert) {
		super(lexicalForm);
		// The uri provider is required, because redirect() pushes it and reads its singleton flag.
		assert uri != null : "PhysicalInsert(): uri is null.";

		m_uri = uri;
		m_isInsert = isInsert;
		// The commit step is built here and keeps a reference back to this step, so each Insert
		// owns exactly one CommitInsert.
		m_afterInsert = new CommitInsert(getLexicalForm(), this);
	}

	public final char getDisposition() {
		// 'I' marks an insert and 'R' a replace. It follows the same flag that picks the rendered
		// element name and the pushed insert flag.
		return m_isInsert ? 'I' : 'R';
	}

	/***************************************************************************
	 * Renders this physical step as an element of the plan.
	 * 
	 * @param t
	 *            name table
	 * @param o
	 *            output sequence
	 * 
	 * @throws TLException
	 */
	public void render(QNameTable t, OutputSequence o, int depth)
			throws TLException {
		assert t != null : "Exists::render(): nameTable is null.";
		assert o != null : "Exists::render(): outputSequence is null.";

		QName qName = t.get(Physical.NAMESPACE_URI,
				m_isInsert ? LOCAL_NAME_INSERT : LOCAL_NAME_REPLACE);

		o.storeElement(Physical.NAMESPACE_PREFIX, qName, depth, null, true);
	}

	/***************************************************************************
	 * Renders byte code for a dynamic set up prior to code generation for this
	 * physical step.
	 * 
	 * @param compilerCache
	 *            used in code generation
	 * @param byteCodeOutputStream
	 *            where the byte code instructions are written
	 * 
	 * @return byteCodeOutputStream
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		// render() sets m_outputIndex and registers this step as an initializer, so preamble only
		// runs after render has run.
		assert (m_outputIndex > 0) : "Insert::preamble(): m_outputIndex is not initialized.";

		super.preamble(compilerCache, byteCodeOutputStream);

		// Initialize the saved output variable to null (aconst_null)
		byteCodeOutputStream.write(1);
		// Both slots are nulled up front so that every path through the method sees them as
		// definitely assigned.
		CodeGenerator.aStore(byteCodeOutputStream, m_outputIndex);

		// Initialize the writeable variable
		byteCodeOutputStream.write(1);
		CodeGenerator.aStore(byteCodeOutputStream, m_writeableIndex);

		return byteCodeOutputStream;
	}

	/***************************************************************************
	 * Renders byte code for this physical step.
	 * 
	 * @param compilerCache
	 *            used in code generation
	 * @param byteCodeOutputStream
	 *            where the byte code instructions are written
	 * 
	 * @return byteCodeOutputStream
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "Exists::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Exists::render(): byteCodeOutputStream is null.";

		// Take control of the object output sequence
		m_outputIndex = compilerCache.useFreeLocalIndex();

		// Allocate the uri slot
		m_uriIndex = compilerCache.getLocalInstance(48, true);
		// Registering here lets preamble() initialize the slots that render() and redirect() have
		// just allocated.
		compilerCache.addInitializer(this);

		// Acquire the output sequence argument
		CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
		CodeGenerator.aStore(byteCodeOutputStream, m_outputIndex);

		ConstantPool cp = compilerCache.getConstantPool();

		// redirect() must run before the wrap below, because it leaves the writeable's output
		// sequence on the stack as the wrapper's operand.
		redirect(compilerCache, byteCodeOutputStream);

		// Redirect the output sequence, which is now on the stack (swap)
		CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
		byteCodeOutputStream.write(95);
		CodeGenerator.invokeStatic(InsertOutputSequenceWrapper.CLASS_NAME,
				InsertOutputSequenceWrapper.WRAP_METHOD,
				InsertOutputSequenceWrapper.WRAP_SIG, byteCodeOutputStream, cp);
		// From here on, output that the body writes to slot 2 goes through the insert wrapper.
		CodeGenerator.aStore(byteCodeOutputStream, (short) 2);

		return byteCodeOutputStream;
	}

	/***************************************************************************
	 * Returns the delta to the method's stack usage.
	 * 
	 * @return the delta
	 */
	public short getStackUsage() {
		// This is the peak number of extra operand stack slots the code in render() and redirect()
		// uses.
		return 3;
	}

	/***************************************************************************
	 * Redirects the query result, or the body of the insert expression, to a
	 * temporary result.
	 * 
	 * @param compilerCache -
	 *            the runtime compiler cache
	 * @param byteCodeOutputStream -
	 *            where the opcodes are written
	 */
	protected void redirect(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		assert m_afterInsert != null : "PhysicalInsert::redirect(): m_afterInsert is null.";

		// Add class and method references to the constant pool
		ConstantPool cp = compilerCache.getConstantPool();
		short writeable = cp.addClass(Writeable.CLASS);
		short getOutputSequence = cp.addInterfaceMethodRef(writeable,
				Writeable.GET_OUTPUT_SEQUENCE);

		// Set up the writeable variable
		m_writeableIndex = compilerCache.useFreeLocalIndex();

		// A non-singleton uri is an iterator whose has-value flag sits on the stack, so the commit
		// step runs once per uri value and takes control when none is left.
		if (!m_uri.isSingleton()) {
			// Check that the iterator has a value (ifne)
			byteCodeOutputStream.write(-102);
			byteCodeOutputStream.leap();

			// Fetch the value and hand control to the commit step (goto)
			byteCodeOutputStream
					.write(AbstractPhysicalStep.useMethod(
							AbstractPhysicalStep.INPUT_GET_VALUE,
							compilerCache));
			byteCodeOutputStream.write(-89);
			m_afterInsert.takeControl(byteCodeOutputStream);

			byteCodeOutputStream.land();

			// Fetch the value from the provider iterator
			byteCodeOutputStream
					.write(AbstractPhysicalStep.useMethod(
							AbstractPhysicalStep.INPUT_GET_VALUE,
							compilerCache));
		}

		// Get the writeable instance (swap, then dup)
		CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
		// The dynamic-writeable call takes the uri value and slot 1. The swap puts the value on
		// top, in the order that call expects.
		byteCodeOutputStream.write(95);
		byteCodeOutputStream
				.write(AbstractPhysicalStep.useMethod(
						AbstractPhysicalStep.DYNAMIC_WRITEABLE,
						compilerCache));
		// The dup keeps one writeable on the stack for getOutputSequence and saves the other in
		// m_writeableIndex.
		byteCodeOutputStream.write(89);
		CodeGenerator.aStore(byteCodeOutputStream, m_writeableIndex);

		// Push the uri onto the stack and push the insert flag
		m_uri.reset(compilerCache, byteCodeOutputStream);
		// The first argument after the writeable is an int flag: 0 for insert and 1 for replace.
		byteCodeOutputStream.write(m_isInsert ? 3 : 4);

		// Push the uri local
		CodeGenerator.aLoad(byteCodeOutputStream, m_uriIndex);

		// Get the output sequence of the writeable
		byteCodeOutputStream.invokeInterface(getOutputSequence, 2);

		// Set the setComplete indicator to true.
		byteCodeOutputStream.write(4);
		// The setComplete flag is set to 1 so the commit step knows a redirect is active.
		CodeGenerator.iStore(byteCodeOutputStream, m_afterInsert
				.getSetCompleteIndex(compilerCache));
	}

	/***************************************************************************
	 * Calculates how much the stack grows or shrinks during the first pass of
	 * the physical step, if the method changes the stack usage.
	 * 
	 * @return the delta
	 */
	protected short getRedirectStackUsage() {
		// The net effect is one extra stack item, the redirected output sequence.
		return 1;
	}

	public final CommitInsert getCommit() {
		return m_afterInsert;
	}

}
