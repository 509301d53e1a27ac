package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * The user defined function reference step needs to prepare an 
 * input sequence, i.e., needs to count its consumers.
 */
public class UDFReference extends AbstractReference {
	
	/** Where the input sequence is stored. */
	private final int m_inputSequenceIndex;
	
	/** The local name of udf-reference used for tagging XML. */
	private static final CharArrayReference LOCAL_NAME = new CharString("udf-reference");

	/**
	 * Constructor.
	 * @param qName			the name of the reference
	 * @param parent			the delegate to the reference
	 * @param axis			the axis
	 * @param inputMode		the input mode
	 * @param included		the included meta nodes, if any
	 * @param outputOrdinal	the output ordinal
	 * @param isIndirect		the indirection option
	 */
	public UDFReference(
	CharArrayReference		qName,
	Refinable			parent,
	int					axis,
	int					inputMode,
	MetaReferenceSet	included,
	int					outputOrdinal,
	boolean				isIndirect) {
		
		this(qName, parent, axis, inputMode, included, outputOrdinal, isIndirect, false);
		
	}
	
	/**
	 * Constructor.
	 * @param qName			the name of the reference
	 * @param parent			the delegate to the reference
	 * @param axis			the axis
	 * @param inputMode		the input mode
	 * @param included		the included meta nodes, if any
	 * @param outputOrdinal	the output ordinal
	 * @param isIndirect		the indirection option
	 * @param isExactlyOne			whether exactly one item is expected
	 */
	public UDFReference(
	CharArrayReference		qName,
	Refinable			parent,
	int					axis,
	int					inputMode,
	MetaReferenceSet	included,
	int					outputOrdinal,
	boolean				isIndirect,
	boolean				isExactlyOne) {
		
		// The input mode and output ordinal are set before getOrigin(), and the origin is expected
		// to be an ArgumentProvider, or the cast fails.
		super(qName, axis, isIndirect, included, isExactlyOne);
		setInputMode(inputMode);
		m_type = outputOrdinal;
		m_parent = parent;
		ArgumentProvider argument = (ArgumentProvider) getOrigin();
	
		// Store result locally.
		m_inputSequenceIndex = argument.getNextIndex();
		
		// This reference sets its own entry point into the argument's input sequence.
		m_setsEntryPoint = true;
						
	}
	
	/** Returns the local name used for tagging XML. */
	protected CharArrayReference getLocalName() { return LOCAL_NAME; }

	/*
	 * @see PhysicalReference#getIndirect(int, int, boolean)
	 */
	public Refinable getIndirect(
	int					inputMode,
	int					outputOrdinal,
	boolean				isExactlyOne) {
		
		// An indirect reference is always built with isIndirect set to true and is registered
		// through addReference. An exactly-one one is a self-axis view of this reference's
		// current item; otherwise it walks this reference's axis again from the same parent.
		UDFReference reference =
			new UDFReference(
					getLexicalForm(), 
					isExactlyOne ? this : m_parent,
					isExactlyOne ? AxisTypes.SELF : getAxis(),
					inputMode,
					m_included,
					outputOrdinal, 
					true, 
					isExactlyOne);
			
		return addReference(reference);
		
	}

	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bout) {
		
		assert cache != null : "PhysicalReference::render(): compilerCache is null.";
		assert bout != null : "PhysicalReference::render(): byteCodeOutputStream is null.";
		
		ConstantPool constantPool = cache.getConstantPool();
		
		assert constantPool != null : "PhysicalReference::render(): constantPool is null.";
	
		m_parent.reference(bout, cache);	
			
		CodeGenerator.pushInteger(m_axis, bout, constantPool);
		CodeGenerator.pushInteger(m_inputMode,bout,constantPool); 
		
		// Whether a reset is required.
		bout.write(m_isResetRequired ? 4 : 3);
		bout.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_LOAD, cache));

		// Store it.
		bout.write(89);
		CodeGenerator.aStore(bout, getValueIndex(cache));

		// Include the meta nodes.
		includeMetaNodes(cache, bout, getIncluded());
		
		bout.write(87);
		
		return super.preamble(cache, bout);
		
	}
		
	
	protected final AbstractReference directImpl(
	CharArrayReference	qName,
	int					axis,
	int					inputMode,
	MetaReferenceSet	included,
	int					outputOrdinal) {
		
		// Direct children take this reference as their parent and use the constructor with isExactlyOne
		// set to false.
		return new UDFReference(qName, this, axis, inputMode, included, outputOrdinal, false);
	
	}
	
	public int getIndex() { return m_inputSequenceIndex; }

	/*----------------------------------------------------------------------*
	 * Java runtime.														*
	 *----------------------------------------------------------------------*/

	/** The cached UDFReference class. */
	static Class udfReferenceClass;
	
	/**
	 * Loads a class by name.
	 * @param className	the class to load.
	 * @return the class Class
	 */
	static Class loadClass(String className) {
		
		try {
			
			return Class.forName(className);
			
		} catch (ClassNotFoundException c) {
			
			throw new NoClassDefFoundError(c.getMessage());
			
		}
		
	}

}
