/*
 * Simplifier for the contains-word function. When a call has more than one argument, it builds a
 * ContainsWordExpression from the call's lexical value and its operands, then returns that
 * expression's own simplification.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.fulltext.ContainsWordExpression;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Function simplifier for contains-word.
 */
public final class TIGContainsWord implements Simplifier {

	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments != null:
			"TIGContainsWord::simplify(): arguments is null.";

        int argumentCount = arguments.getCount();
        // With zero or one argument nothing is built and null is returned. With exactly two, the
        // optional third operand is passed as null, so the arguments (a, b) become (lexical, a, b,
        // null).
        if (argumentCount > 1) {
            return new ContainsWordExpression(
                    arguments.getOwner().getLexicalValue(),
                    arguments.argumentAt(0),
                    arguments.argumentAt(1),
                    argumentCount == 3 ? arguments.argumentAt(2) : null)
                    .simplify();
        }

		return null;
	}

    private static final TIGContainsWord INSTANCE = new TIGContainsWord();
    public static final TIGContainsWord getInstance() {
        return INSTANCE;
    }

    private TIGContainsWord() {
    }
}
