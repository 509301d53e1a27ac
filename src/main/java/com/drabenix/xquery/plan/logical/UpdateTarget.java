/*
 * Renders this step as an empty element named update-target in the logical-plan namespace, at the
 * given depth, and reports Logical.UPDATE_TARGET as its step type.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

public class UpdateTarget
	extends AbstractLogicalStep {
	@Override
	public final void render(
		final QNameTable nameTable,
		final OutputSequence outputSequence,
        final int depth) throws TLException {
		// The element carries no attributes or content, so the step type alone tells it apart from
		// its sibling steps.
		outputSequence.storeElement(
			Logical.NAMESPACE_PREFIX,
			nameTable.get(Logical.NAMESPACE_URI,LOCAL_NAME),
            depth,
			null,
			false);
	}

	@Override
	public final int getStepType() {
		return Logical.UPDATE_TARGET;
	}

	private static final CharArrayReference LOCAL_NAME =
		new CharString("update-target");
}
