package com.drabenix.xquery.compile.functions.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.binary.ParseBinary;
import com.drabenix.xquery.plan.physical.functions.AbstractCall;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.SequenceEnd;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

/**
 * Singleton for parsing binary data: the first argument is the data, the optional second is the
 * content type.
 */
public class BINParse implements Decorator, Simplifier, Transformer {
	private BINParse() { }
	
    public final MetaReferenceSet getBase(ArgumentList arguments)
        throws TLException {
       return StaticContext.getVirtualBase();
    }

    /**
     * Folds a statically empty data argument to the empty sequence: it parses to nothing, and
     * translate could only hand it to ParseBinary as a constant, which is no node provider.
     */
    public final Sequence simplify(ArgumentList arguments) throws TLException {
        return arguments.argumentAt(0).getCount() == 0 ? Expression.EMPTY : null;
    }

    /**
     * Returns two providers in fixed order: index 0 is the content type and index 1 is the data.
     * translate depends on this order.
     */
    public final Provider[] translateArgs(ExecutionPlan plan,
    			ArgumentList arguments,
                SequenceType[] expectedTypes, SequenceType newType,
                Provider contextStep) throws TLException {
    	Sequence owner = arguments.getOwner();
    	
        Sequence data = arguments.argumentAt(0);
        Sequence type = arguments.getCount() > 1 ? arguments.argumentAt(1) : null;

        Provider[] returnValue = new Provider[2];
        
        if (type != null) {
            returnValue[0] = type.translate(plan, contextStep);
            
            // A non-static type goes through an Argument check against zero-or-one string and is
            // then saved by a SaveAtomic placed directly after it; translate reaches that saver
            // through next().
            if (!type.isStatic()) {
                returnValue[0] = new Argument(owner.getLexicalValue(),
                			type.getLexicalValue(), returnValue[0],
                            ZERO_OR_ONE_STRING, InputMode.NAVIGATE_ATOMIZE);

                plan.add(returnValue[0]);
                plan.add(new SaveAtomic(returnValue[0]));
            }
        } else {
            // The default content type.
        	returnValue[0] = (Provider) plan.add(new Constant(
        			new XSString("text/xml")));
        }
        
        returnValue[1] = data.translate(plan, contextStep);

        return returnValue;
    }

    public final Provider translate(ExecutionPlan plan, ArgumentList arguments,
    			Provider[] translatedArguments, SequenceType newType,
    			Provider contextStep) throws TLException {
        Provider contentType = translatedArguments[0];
        Provider data = translatedArguments[1];
        
        CharArrayReference staticType = null;
        
        // A constant content type is passed statically.
        if (contentType.getDisposition() == Disposition.CONSTANT) {
            plan.delete(contentType);
            staticType = ((Constant) contentType).getValue();
            contentType = null;
        }

    	// Valid only because translateArgs adds the SaveAtomic right after every non-constant type
    	// provider.
    	SaveAtomic saveType = contentType != null ?
    					(SaveAtomic) contentType.next() : null;

    	boolean optimized = false;

    	int queriableIndex = data.getQueriableIndex();
    	
    	// When the data comes from a known queriable, optimization depends on its node-iteration
    	// support. Otherwise any data provider that is not a sequence end, a virtual reference or
    	// a call (whose result is no Iterable, and is set only when the call runs) is optimized;
    	// an indirect (a variable bound without a cache) is judged by the provider it reads.
    	if (queriableIndex >= 0) {
    		Queriable queriable =
    			StaticContext.getInstance().getQueriable(queriableIndex);
    		optimized = queriable.isFeatureSupported(
    			XQueryFeatures.NODE_ITERATION, null, null);
    	}
    	else {
    		Provider actual = data instanceof Indirect ? ((Indirect) data).getProvider() : data;
    		optimized = !(actual instanceof SequenceEnd) &&
    						!(actual instanceof VirtualReference) && !(actual instanceof AbstractCall);
    	}
    	
    	Provider xml = new ParseBinary(
    			arguments.getOwner().getLexicalValue(), data, saveType,
    			staticType, InputMode.NAVIGATE_ALL, optimized);

    	return (Provider) plan.add(xml);
    }
	
	public static final BINParse getInstance() {
		return INSTANCE;
	}
	
	private static final BINParse INSTANCE = new BINParse();
	
    private static final SequenceType ZERO_OR_ONE_STRING =
    		new ImmutableSequenceType(BaseAtomicType.XS_STRING, SequenceType.ZERO_OR_ONE);
}
