/*
 * Holds the shared state and default behaviour of a compiled XQuery expression: its sequence type,
 * its lexical text for messages, the unordered flag, the fn:data() flags and the meta reference
 * set. Subclasses supply setBase, getClassId and the translate step that compose, select and
 * restrict build on. compose wraps a translated provider in a store step chosen by singleton
 * status, node type, plan depth and output kind. restrict wraps a provider in an EBV step.
 * callFnData rewrites the sequence type in place and fixes the mode that inputMode later reports,
 * and class ids come from one synchronized static counter that also decides equality.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.store.StoreText;

import java.io.IOException;
import java.io.Writer;

/**
 * The abstract base class for all XQuery expressions.
 */
public abstract class Expression implements Sequence {
    /**
     * Null until setMetaInfo, the copy constructor or verifyGenericallyDecorated sets it; while it
     * is null, estimateTotalSize falls back to getCount.
     */
    protected MetaReferenceSet  m_metaReferenceSet = null;
    /**
     * Must be non-null before getSequenceType, getBasicType, callFnData or inputMode run; the
     * asserts in the constructor and setter guard this.
     */
    protected SequenceType      m_sequenceType = null;
	protected boolean           m_isUnordered = false;
    protected CharArrayReference m_lexicalValue = null;    // for error messages
    /**
     * Once callFnData has run, getBasicType reports the lowest common ancestor of the type and
     * inputMode picks a content or atomizing mode.
     */
    protected boolean m_fnData = false;    
    
    /**
     * Set when fn:data() is applied over a document node or an element
     * of basic type 1, so that its input has to be atomized.
     */
    private boolean m_needsAtomization = false;

    /* The constant to capture the empty sequence */
    public static final Expression EMPTY = new Expression(new CharString("()")) {
        public final void setBase(MetaReferenceSet base, boolean invalidate,
                SchemaDefinition schemaDefinition, Stack scope) { }
    	public final Sequence simplify() {
        	return this;
       	}
      	public final boolean isStatic() {
        	return true; 
        }
    	public int getClassId() { return 0; }
       	public Sequence copy() { return this; }
       	public void callFnData() {}
    	public final Provider translate(ExecutionPlan plan, Provider context)
    	   throws TLException {
    		 // The empty sequence still translates to a plan constant, which holds a new
    		 // xs:untypedAtomic value rather than leaving no provider.
    		 return (Provider) plan.add(new Constant(new XSUntypedAtomic()));
    	}
        public final long getSource() { return 0L; }
		// The empty sequence's effective boolean value is statically false.
		public final LiteralExpression effectiveBooleanValue() {
			return FNFalse.FALSE;
		}
        // estimateTotalSize on EMPTY yields 0, because its m_metaReferenceSet field stays null and
        // this count is 0.
        public int getCount() { return 0; }
        public SequenceType getSequenceType() { 
        	return SequenceType.EMPTY;
        }
        public final void setLexicalValue(CharArrayReference lexicalValue) { }
		public MetaReferenceSet getMetaInfo() {	   
			return MetaReferenceSet.EMPTY;
		}
		public Sequence inline() throws TLException {
     		return this;
		}

    };

    /**
     * This is the fallback for untyped expressions: xs:untypedAtomic with
     * star cardinality.
     */
    protected static final SequenceType FALLBACK_TYPE = 
    	new SequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, SequenceType.ZERO_OR_MORE);

    protected Expression() {
    }

     /**
      * Used only by EMPTY; it leaves m_sequenceType null, which EMPTY covers by overriding
      * getSequenceType.
      */
     private Expression(CharArrayReference lexicalValue) {
         m_lexicalValue = lexicalValue;
     }
     
    /**
     * Copies every field, so the copy shares the same SequenceType, lexical value and meta
     * reference set objects with base, and in-place changes to those objects show in both.
     */
    protected Expression(Expression base) {
        m_isUnordered = base.m_isUnordered;                
        m_sequenceType = base.m_sequenceType;
        m_lexicalValue = base.m_lexicalValue;
        m_fnData = base.m_fnData;
        m_needsAtomization = base.m_needsAtomization;
        m_metaReferenceSet = base.m_metaReferenceSet;
    }

    protected Expression(SequenceType sequenceType) {
       	assert sequenceType != null : "Expression::<init>: sequenceType is null.";
    	
        m_sequenceType = sequenceType;
        m_isUnordered = false;
        m_lexicalValue = null;
   }
    
    /**
     * Returns the unique id of the expression's class.
     */
    public abstract int getClassId();
    
    /**
     * Writes the lexical text back verbatim; m_lexicalValue must be non-null, or the call throws
     * NullPointerException.
     */
    public void rewrite(Writer out) throws IOException {
    	out.write(m_lexicalValue.getArray(), m_lexicalValue.getOffset(), m_lexicalValue.getLength());
    }
  	    
    public int getBasicType() {
    	return m_fnData 
    		? m_sequenceType.lowestCommonAncestor().getBasicType() : m_sequenceType.getBasicType();
    }
    
    public boolean is(int property) {
        return false;
    }
    
    public void tell(int property) {}
    
    public final boolean isFNDataApplied() { return m_fnData; }
    
    public final boolean isUnordered() {return m_isUnordered;}

    public void setSequenceType(SequenceType sequenceType) {
    	assert sequenceType != null : "Expression::setSequenceType: sequenceType is null.";
    	
    	m_sequenceType = sequenceType;
    }
    
    public void setParentElement(ElementExpression parentElement) {}

    /**
     * Bracketed by increaseScope and decreaseScope so the store step sits one scope deeper; the
     * provider is asked for STORE_ALL before any store step consumes it.
     */
    public Provider compose(ExecutionPlan plan, Provider context)
    	throws TLException {
        plan.addComposition();
        plan.increaseScope();
        Provider provider = translate(plan, context);
        provider.require(Provider.STORE_ALL);

        // A singleton at depth zero or below with non-text output is stored as an atomic value; at
        // any deeper level, or with text output, it is written as text.
        if(provider.isSingleton()) {
        	if(plan.getDepth() <= 0 && !plan.isTextOutput()) {
                plan.add(new StoreAtomic(provider, m_lexicalValue));  	
        	} else {
        		plan.add(new StoreText(m_lexicalValue, provider, plan.getDepth()));  	     		
        	}
 
        } else {
        	// Node sequences go to StoreContent whatever the depth, while atomic sequences get the
        	// same atomic-or-text choice as singletons.
        	SequenceType sequenceType = this.getSequenceType();	
        	if (sequenceType.isNode()) {
        		// node type 15 marks a heterogenous sequence of nodes
        		boolean hetrogenous = sequenceType.getNodeType() == 15;
                plan.add(new StoreContent(provider, plan.getDepth(), plan.isBinaryOutput(), hetrogenous,
                		plan.isUniqueIdRequired(), m_lexicalValue));                      
        	} else if (plan.getDepth() <= 0 && !plan.isTextOutput()) {
                    plan.add(new StoreAtomic(provider, m_lexicalValue));                    
    		} else {
    		   	plan.add(new StoreText(m_lexicalValue, provider, plan.getDepth()));  	     		
    		}
        }    
        
        // Balances the increaseScope above; the translated provider is returned, not the store
        // step.
        plan.decreaseScope();
        return provider;
    }

    public Provider select(ExecutionPlan plan, Provider context) throws TLException {
        // The default implementation:  translate the expression.
        return translate(plan, context);
    }

    /**
     * Returns the translated provider directly only when it is a singleton whose type is a
     * subclass of type 12; anything else is wrapped in an EBV step, which then becomes the result.
     */
    public Provider restrict(ExecutionPlan plan, Provider context, boolean positional) 
    	throws TLException {
        Provider provider = translate(plan, context);
        int type = provider.getType();
        if(!provider.isSingleton() ||
        		!AnalysisTools.subClassOf(type, 12)) {
            
            // untyped or numeric values may be position tests
            boolean untyped = AnalysisTools.isUntyped(type) || AnalysisTools.isNumeric(type);
            EBV ebv = new EBV(getLexicalValue(), provider, true); 
            plan.add(ebv);
            // Only a positional call over untyped or numeric input makes the context track
            // positions and the EBV look for position tests.
            if(positional && untyped) {
                context.trackPosition();
                ebv.checkForPositionTests(context);
            }
            provider = ebv;
        }

        return provider;
    }

    /**
     * The starting -1 is replaced on every path: fn:data input navigates atomizing or content,
     * nodes navigate all for attributes and the context otherwise, and other types navigate
     * content.
     */
    public int inputMode(boolean attribute) {
    	int mode = -1;
        if(m_fnData) {
            // we have an fn:data() applied
        	mode = m_needsAtomization ? InputMode.NAVIGATE_ATOMIZE : InputMode.NAVIGATE_CONTENT;
        } else if(getSequenceType().isNode()) {
            mode = attribute ? InputMode.NAVIGATE_ALL 
            		: InputMode.NAVIGATE_CONTEXT;
        } else {
        	mode = InputMode.NAVIGATE_CONTENT;       	
                	
        }
        return mode;
    }
    
    /**
     * Logs at level 1 through the shared StaticContext; like the error and warning variants, it
     * may throw.
     */
    final static void logStaticFatal(TLException te) throws TLException

    {
        StaticContext.getInstance().log(1, te);
    }
    
    
    final static void logStaticError(TLException te) throws TLException
    {
        StaticContext.getInstance().error(te);
    }
    
    
    final static void logStaticWarning(TLException te) throws TLException 
    {
        StaticContext.getInstance().warning(te);
    } 
    
	public MetaReferenceSet getMetaInfo() { return m_metaReferenceSet; }
    
    /**
     * The atomization check reads the node type before m_sequenceType is replaced, since the
     * replacement is already the atomized type; e.g. node type 1 with basic type 1 sets
     * m_needsAtomization, while node type 1 with another basic type does not.
     */
    public void callFnData() throws TLException {
        m_fnData = true;
	    if(m_sequenceType.isNode()) {
	    	int nodeType = m_sequenceType.getNodeType();
	    	// A node() item, or an item() that may also be an atomic value, may be a document, so it
	    	// is atomized like one.
	    	if((nodeType ==  9) || nodeType == 17 || nodeType == 15 || (nodeType == 1 && 
	    			(m_sequenceType.getBasicType() == 1)))
	    			m_needsAtomization = true;
	    }
        // The sequence type becomes the atomized type of fn:data().
        m_sequenceType = m_sequenceType.fnDataSequenceType(
        		StaticContext.getInstance(), getLexicalValue());
    }
    
    /**
     * An expression counts as a one-item sequence of itself: index 0 returns this, and any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    public Sequence itemAt(int index) {
        if(index != 0) throw new ArrayIndexOutOfBoundsException(index);
        return this;
    }

    public int getCount() { return 1; }
	
    public SequenceType getSequenceType() {
    		assert m_sequenceType != null : "Expression::getSequenceType: sequenceType is null.";
    		return m_sequenceType;
    }
    
    public final CharArrayReference getLexicalValue() {
        return m_lexicalValue;
    }
    
    public void setLexicalValue(CharArrayReference lexicalValue) {
    	m_lexicalValue = lexicalValue;
	}
    
    public LiteralExpression effectiveBooleanValue() { return null; }

    public void setIsUnordered(boolean isUnordered){
        m_isUnordered = isUnordered;
    }

	public abstract  void setBase(MetaReferenceSet virtualBase, boolean invalidate,
			SchemaDefinition model, Stack scope) throws TLException;

	public boolean normalize(ElementExpression elementDefinition) 
		throws TLException {
		return false;
	}

    /**
     * Returns true if the expression contains a position test.
     */
	public boolean containsPositionTest() {
		return false;
	}
	
	/**
	 * E.g. with no meta reference set, a plain expression estimates 1, the value of getCount.
	 */
	public long estimateTotalSize() { 
		return m_metaReferenceSet != null ?
			m_metaReferenceSet.estimateTotalSize() : getCount(); }

    /**
     * Usually being overriden by a derived class. 
     */
    public String toString() {
    	return m_lexicalValue != null ? m_lexicalValue.toString() : super.toString();
    }

     /**
     * This implementation takes care of the common case of passing an
     * instance of another expression, in which case, the class id's are
     * compared.
     */
    public final boolean equals(Object object) {
        // Any argument that is not an Expression, including null, compares unequal; expressions go
        // to the overload below.
        return (object instanceof Expression) ? equals((Expression) object) : false;
    }
    
    /**
     * Two expressions are equal when their classes share one class id, whatever their content.
     */
    public boolean equals(Expression rhs) {
    	return getClassId() == rhs.getClassId();
    }

    /**
     * Takes the static context's virtual base the first time and keeps it, so later calls return
     * that same set.
     */
    protected final MetaReferenceSet verifyGenericallyDecorated() {
    	if(m_metaReferenceSet == null)
    		m_metaReferenceSet = StaticContext.getInstance().getVirtualBase();
    	return m_metaReferenceSet;
    }

    /**
     * Synchronized so that concurrent class initializations get distinct ids; ids start at 1, and
     * EMPTY reports 0 itself.
     */
    protected static synchronized int getUniqueClassId() {
    	return ++classId;
    }
    
    protected final void setMetaInfo(MetaReferenceSet metaInfo) { 
        m_metaReferenceSet = metaInfo; 
    }
    
    private static int classId = 0;
}
