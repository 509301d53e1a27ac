package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * This implementation of Expression is the base class for the experimental
 * expressions included under XQuery's recommended extension mechanism.  
 * An experimental expression is reported as unsupported unless the
 * XQuery option experimental is set true.
 */
public abstract  class ExperimentalExpression extends Expression {
    protected ExperimentalExpression() {
    }

    protected ExperimentalExpression(ExperimentalExpression base) {
        super(base);
    }
    
    /**
     * Final so that the option check cannot be bypassed; subclasses supply their behaviour through
     * simplifyInternal and unsupported instead.
     */
    public final Sequence simplify() throws TLException   {
    	// run-time check of the EXPERIMENTAL option
        StaticContext sc = StaticContext.getInstance();
		CharArrayReference experimental = sc.getOption(XQueryOptions.EXPERIMENTAL);
        
        // A missing option counts as false, so the expression is unsupported unless the option is
        // present and equal to true.
        if (null == experimental || !experimental.equals(XSBoolean.TRUE)){    
        	unsupported();
        	// fall back to untyped atomic values
        	setSequenceType(new SequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, SequenceType.ZERO_OR_MORE));
        	// Returns this expression unchanged with the fallback type, rather than a simplified
        	// form.
        	return this;
        }

        return simplifyInternal();
    }
    
    protected abstract void unsupported() throws TLException;

    protected abstract Sequence simplifyInternal() throws TLException;
}
