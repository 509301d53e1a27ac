package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

/**
 * Creates a deep copy of a value.
 */
public class DeepCopy extends AbstractPhysicalStep {
	// the type to return
	private int m_dataType;

	/**
	 * Constructor
	 * @param  dataType  the data type index of the type to return
	 */
	public DeepCopy(int dataType) {
		// Index into CLASS_NAMES that is used as the checkcast target after the copy.
		m_dataType = dataType;
	}

	/**
	 * Render this step into a ByteCodeOutputStream
	 * @param  compilerCache  The cache that maintains class and runtime specific state information
	 * @param  out  the output stream to render into
	 * @return the ByteCodeOutputStream
	 */
	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream out) {
		// Expects a TypedValue on the stack and replaces it with a deep copy cast to m_dataType.
		ConstantPool cp = compilerCache.getConstantPool();
		short classWrapper = useClass(compilerCache, TYPED_VALUE);
		// The TypedValue class is loaded once on first use and cached in typedValueClass for later
		// signature lookups.
		short deepCopyMethod =
			cp.addInterfaceMethodRef(
				classWrapper,
				"copyValue",
				MethodDescriptor.getSignature(
							(typedValueClass == null)
								? (typedValueClass =
									loadClass("com.drabenix.xml.types.TypedValue"))
								: typedValueClass, "copyValue", new Class[] { boolean.class } ));
		// iconst_1 passes true as the boolean argument of copyValue.
		out.write(4); // push 1
		out.invokeInterface(deepCopyMethod, 1);
		// -64 is checkcast. The copy comes back as the interface type and must be narrowed for
		// later steps.
		out.write(-64); // put into type
		out.appendShort(useClass(compilerCache, m_dataType));
		return out;
	}

	/**
	 * Render this step into an OutputSequence
	 * <p>It doesn't participate in this representation</p>
	 * @param  nameTable  name table to convert q-names to integer representations
	 * @param  sequence  the sequence to render into
	 * @param  elementLevel  the intended level of the element
	 * @exception TLException
	 */
	public void render(QNameTable nameTable, OutputSequence sequence, int elementLevel)
		throws TLException {
	}

	/**
	 * Gets the estimated stack usage of this step
	 * @return  how much
	 */
	public short getStackUsage() {
		// Peak depth is 1 because the boolean is pushed on top of the value.
		return 1;
	}

	/**
	 * Gets the estimated stack usage change of this step
	 * @return  how much
	 */
	public short getStackNetUsage() {
		// The value is consumed and its copy is pushed, so the net change is zero.
		return 0;
	}

	/**
	 * Cached lazily with no synchronization; a concurrent first use may load the class twice, and
	 * both loads give the same Class.
	 */
	static Class typedValueClass;
	// helper function for non-exception class loading
	static Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
};
