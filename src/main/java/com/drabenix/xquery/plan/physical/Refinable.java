package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * The providers implementing this interface are those for which it is possible to add additional steps like direct child and attribute lookups.
 *
 */
public interface Refinable extends Provider {
	
	/** Includes all */
	public static final MetaReferenceSet INCLUDE_ALL = new MetaReferenceSet().addRoot();
	
	/**
	 * Way to simulate a child look up.
	 * 
	 * @param characters The step's name as expressed in the query.
	 * @param axis The unique identifier of the axis to be explored.
	 * @param inputMode Input mode used by the referenced step.
	 * @param included The meta nodes to include.
	 * @param type What type of values the referenced step generates.
	 * @return A direct child lookup based on the specified parameters.
	 */
	public ChildReference direct(CharArrayReference characters, int axis, int inputMode, MetaReferenceSet included, int type);
	
	/**
	 * Generates code to set the current context used by the child of this one. Also used to navigate at different levels of the references.
	 * 
	 * @param byteCodeOutputStream The currently populating stream.
	 * @param compilerCache To maintain the context and for useMethod.
	 */
	public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);
	
	/**
	 * @return True if this reference's input has only a single value
	 * 		   defined at the time when the reference is created. 
	 * 		   The isChildReference() method returns false if isSingleBinding() is true.
	 * 		   isChildReference() indicates when one tuple stream
	 * 		   is spawned from a parent tuple stream
	 */
	public boolean isSingleBinding();

	/**
	 * Getter for the axis.
	 * 
	 * @return The connection's axis identifier.
	 */
	public int getAxis();
	
	/**
	 * @return the meta reference included by this refinable if provided
	 */
	public MetaReferenceSet getIncluded();
	
	/**
	 * @return the parent of this Refinable or null if no such exist.
	 */
	public Refinable getParent();
	
	/**
	 * @return a boolean to inform if this is a ChildReference or not.
	 * 		   Note that this should return false if isSingleBinding() is
	 *         true.
	 * 		
	 */
	public boolean isChildReference();

	/**
	 * Creates an indirection step away from this reference.
	 * 
	 * @param inputMode The input mode for the resulting step.
	 * @param type What type of values the resulting step generates.
	 * @param isExactlyOne True if the resulting step produces exactly one value.
	 * @return The dynamic indirection.
	 */
	public Refinable getIndirect(int inputMode, int type, boolean isExactlyOne);

}
