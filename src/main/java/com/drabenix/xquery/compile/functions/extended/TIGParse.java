/*
 * Compiles parse for text data, where the first argument holds the data and an optional second
 * holds the content type. simplify folds a statically empty data argument to the empty sequence.
 * translateArgs reuses BINParse's argument translation, then routes the data through a
 * BinaryFunctions.textDecode call. translate passes that pair to BINParse.translate, so the call
 * ends in the same ParseBinary step as tig:parse-binary. translateArgs must run first, since
 * translate reads the array it returns.
 */
package com.drabenix.xquery.compile.functions.extended;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.binary.BINParse;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.BinaryFunctions;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

/**
 * Decorator, simplifier and transformer for parse; its base is the virtual base.
 */
public class TIGParse implements Decorator, Simplifier, Transformer {
	/**
	 * Returns the virtual base.
	 */
	public final MetaReferenceSet getBase(ArgumentList arguments)
		throws TLException {
		return StaticContext.getVirtualBase();
	}

	/*
	 * Overrides Simplifier.simplify().
	 */
	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments != null : "TIGParse::simplify(): arguments is null.";
		assert arguments.getCount() > 0 : "TIGParse::simplify(): no arguments.";
	
		if (arguments.argumentAt(0).getCount() == 0) {
			return Expression.EMPTY;
		}
		
		return null;
	}

	/**
	 * Translates the content type as tig:parse-binary does, and the data as a string whose text
	 * BinaryFunctions.textDecode gives as binary.
	 */
	public final Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
			SequenceType[] expectedTypes, SequenceType newType,
			Provider contextStep) throws TLException {
		// Slot 0 is the content type, a constant text/xml when only the data is given. Slot 1 is
		// the data's plain translation; only slot 1 is replaced below.
		Provider[] translated = BINParse.getInstance().translateArgs(plan, arguments, expectedTypes, newType, contextStep);
		CharArrayReference lexical = arguments.getOwner().getLexicalValue();
		Sequence data = arguments.argumentAt(0);
		// The data is wrapped as an argument of zero or one xs:string, read in the input mode that
		// argInputMode picks for that expression, before decoding.
		Provider[] text = { (Provider) plan.add(new Argument(lexical, data.getLexicalValue(), translated[1],
			BaseAtomicType.XS_STRING, SequenceType.ZERO_OR_ONE, FunctionCallExpression.argInputMode(data))) };
		// The decoded result, typed as newType, takes the data's place, so BINParse.translate
		// parses the decoded binary rather than the text.
		translated[1] = (Provider) plan.add(new Call(lexical, BinaryFunctions.class, "textDecode", text, newType));
		return translated;
	}

	/**
	 * Builds the same ParseBinary step as tig:parse-binary.
	 */
	public final Provider translate(ExecutionPlan plan, ArgumentList arguments,
			Provider[] translated, SequenceType newType, Provider contextStep)
			throws TLException {
		return BINParse.getInstance().translate(plan, arguments, translated, newType, contextStep);
	}
}
