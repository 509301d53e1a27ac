package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.PlanStep;

import java.util.ArrayList;

/**
 * A compiled plan step that appends bytecode and tracks its stack effect.
 */
public interface PhysicalStep extends PlanStep, Source {
	CharArrayReference getLexicalForm();

	/**
	 * Writes the branch target that hands control to this step; callers emit the jump opcode
	 * first.
	 */
	void takeControl(ByteCodeOutputStream out);

	void trackPosition();

	/** Append code sequence. */

	ByteCodeOutputStream install(CompilerCache compilerCache,
			ByteCodeOutputStream builder);

	/**
	 * Highest extra stack depth the step's code reaches.
	 */
	short getStackUsage();

	/**
	 * Returns the net change in stack depth.
	 */

	short getStackNetUsage();

	/**
	 * Append set up code sequence.
	 */

	ByteCodeOutputStream preamble(CompilerCache compilerCache,
			ByteCodeOutputStream builder);

	/**
	 * Append clean up code sequence.
	 */

	void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream builder);

	PhysicalStep optimize();

	int getStartIndex();

	int getEndIndex();

	ByteCodeOutputStream pushPosition(ByteCodeOutputStream codeStream);

	// Source methods

	Source getOrigin();

	void addOrigins(ArrayList sources);

	boolean isProvider();

	int getStepIndex();

	/** Sets the index of this step. */

	void setStepIndex(int stepIndex);
}
