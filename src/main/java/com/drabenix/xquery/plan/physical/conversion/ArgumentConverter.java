package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A physical step that marshals one XQuery argument into the form expected by a Java call.
 */
public interface ArgumentConverter extends PhysicalStep {
	//  returns the descriptor to be passed to computation class
	CharArrayReference getDescriptor();
	//  returns the number of dimensions returned
	int getReturnDimension();
	//  returns the argument source
	Provider getProvider();
	//  generates the conversion code
	ByteCodeOutputStream render(CompilerCache compilerCache,
	                            ByteCodeOutputStream byteCodeOutputStream);
	/**
	 * Emits code that refers to the converted value after render.
	 */
	void reference(CompilerCache compilerCache, ByteCodeOutputStream byteCode);
}
