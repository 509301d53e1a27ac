package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Transfers control to the target step when the flag on top of the stack
 * is zero, leaving a copy of the flag on the stack.
 */
public class IgnoreEmpty extends AbstractPhysicalStep
{
	/**
	 * Step that receives control when the flag is zero.
	 */
	private PhysicalStep m_target;
	
	/**
	 * Not static, so each instance holds its own copy of the element name.
	 */
	private CharArrayReference LOCAL_NAME = new CharString("ignore-empty");
	
	private static final String TARGET = "target";
   	
   	/**
   	 * @see AbstractPhysicalStep#AbstractPhysicalStep()
   	 */
   	public IgnoreEmpty(final PhysicalStep target)
   	{
   		m_target = target;
   	}
   	
   	/**
	 * @see AbstractPhysicalStep#getStackUsage()
	 */
	public short getStackUsage()
	{
		return 1;
	}
	
	/**
	 * @see AbstractPhysicalStep#getStackNetUsage()
	 */
	public short getStackNetUsage()
	{
		return 0;
	}
	
   	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#render(CompilerCache,
	 * ByteCodeOutputStream)
	 */
	protected ByteCodeOutputStream render(final CompilerCache cache, 
			final ByteCodeOutputStream out)
               
	{
		// keep a copy of the flag
		out.write(dup);
		// ifeq consumes the duplicate, so the flag stays on the stack on both paths, and the
		// target must expect it.
		out.write(ifeq);
		// The target resolves the jump offset when it takes control.
		m_target.takeControl(out);
		return out;
	}

	/**
	 * @param nameTable the HashTable reference.
	 * @param outputSequence is the printer.
	 * @param depth is the size of the tabbing
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(
	 * 		com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void render(final QNameTable nameTable, 
			final OutputSequence outputSequence, final int depth) throws TLException
			
	{
		assert nameTable != null : "IgnoreEmpty::render(): nameTable is null.";
		assert outputSequence != null : "IgnoreEmpty::render(): outputSequence "
													+ "is null.";
		// get names
		final QName proxyName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		// note position in the tree
		final QName targetName = nameTable.get(null, TARGET);
		
		// printing
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, proxyName, 
				depth, null, false);
		// show the target
		outputSequence.storeAttribute(null, targetName, 
				new CharString(m_target.toString()), depth + 1, null, null, true);
	}
}
