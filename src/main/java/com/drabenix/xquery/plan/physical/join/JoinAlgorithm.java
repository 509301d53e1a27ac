/*
 * Declares the code-generation steps of a join strategy. Each method writes bytecode for one part
 * of the join into the given stream, and pushHashJoin emits code that pushes the hash join onto
 * the operand stack.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public interface JoinAlgorithm 
{
	void pushHashJoin(ByteCodeOutputStream byteCodeOutputStream);

	ByteCodeOutputStream joinRender(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);
	
	ByteCodeOutputStream joinPreamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);

	void joinCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);
	
}
