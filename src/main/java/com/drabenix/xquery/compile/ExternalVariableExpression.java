/*
 * Stands for an external variable that is at once the variable, its own binding and its bound
 * value, so let-binding accepts only itself and reference counting does nothing and reports a
 * fixed maximum. Translation adds a Bind step, named by the Clark-form name and typed by the
 * sequence type, inside its own scope, and keeps that step as the provider. distribute hands out a
 * VariableExpression over this object with the same sequence type.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Bind;
import com.drabenix.xquery.plan.physical.Provider;

public class ExternalVariableExpression extends Expression 
	implements Variable, Distributable, VariableReference {

	private Provider    m_provider;
	private QName 		m_name;
	private boolean     m_exactlyOne;
	/**
	 * Holds the default data model in the one-name constructor and the given index in the other;
	 * getIndex returns it as is.
	 */
	private int			m_index;	
	
	/**
	 * Drawn once when the class initializes, so all instances share one id and compare equal under
	 * Expression.equals.
	 */
	public static final int CLASS_ID = getUniqueClassId();
	
	public ExternalVariableExpression(QName name, int defaultDataModel) {
	    super(ImmutableSequenceType.ITEM_STAR);
	    m_name = name;
	    m_index = defaultDataModel;
	    setLexicalValue(name.getClarkForm());             
	}

	public ExternalVariableExpression(QName name, SequenceType sequenceType,
			int index) {
		super(sequenceType);
		m_name = name;
		m_index = index;
		setLexicalValue(name.getClarkForm());
	}
    
    private ExternalVariableExpression(ExternalVariableExpression vref) {
        super(vref);
	    m_exactlyOne = vref.m_exactlyOne;
	    m_name = vref.m_name;
	    m_provider = vref.m_provider;
	    m_index = vref.m_index;
    }

	public final int getIndex() { return m_index; }
	
	public final Variable getBinding() { return this; }
	
	public final boolean isExternal() { return true; }
	
	public Variable copyVariable() { 
		return new ExternalVariableExpression(this);
	}
	
	/**
	 * When assertions are enabled, binding to anything but this object fails the assert; otherwise
	 * the call has no effect.
	 */
	public void letBind(Sequence toBind) {     
        assert toBind == this : "ExternalVariableExpression::setBoundSequence: "
                + "Attempt to set bound sequence to a new value.";
    }
    
    public Sequence getBoundSequence() { return this; }

	public void setProvider(Provider toBind) {
		assert toBind instanceof Provider : 
			"ExternalVariableExpression::setProvider(): toBind is not a provider.";
		m_provider = toBind;
	}

	/**
	 * Marks the variable as bound to exactly one item, then applies the same self-only rule as
	 * letBind.
	 */
	public void forBind(Sequence toBind) { m_exactlyOne = true; letBind(toBind); }
    
    public boolean isExactlyOne() { return m_exactlyOne; }

	public Provider getProvider() { return m_provider; }

	public final void reference() {}
	
	public final void dereference() {}
	
	/**
	 * Constant, since reference and dereference do nothing.
	 */
	public final int getReferenceCount() { return java.lang.Integer.MAX_VALUE; }

	public final Variable getForCurrentScope() { return this; }

    public void connectRestriction(ExecutionPlan plan) {}
           
	public boolean is(int condition) { return condition == SequenceProperties.IS_VARIABLE; }
    
    public final Sequence inline() throws TLException { return this; }
	
	public int getClassId() { return CLASS_ID; }

	public boolean isStatic() { return false; }

	/**
	 * A missing type defaults to item()*, and a present one is resolved first; node types also
	 * make sure a meta reference set exists, taking the virtual base if none is set.
	 */
	public void setBase(MetaReferenceSet virtualBase, boolean invalidate,
			SchemaDefinition model, Stack scope) throws TLException {
        // Absence of type information indicates that the type is item()*
        if(m_sequenceType == null) {
            m_sequenceType = ImmutableSequenceType.ITEM_STAR;
        } else {
        	m_sequenceType.resolve();
        }
	    if(m_sequenceType.isNode()) {
	        verifyGenericallyDecorated();
	    }
	}

	public final Sequence simplify() {
	   	return this;
	}
	
	public final Provider translate(ExecutionPlan plan, Provider context) 
		throws TLException {
		assert plan != null : 
		    "ExternalVariableExpression::translate(): executionPlan is null.";
		// Each call adds a new Bind step in its own scope, and setProvider keeps it so that
		// getProvider returns it afterwards.
		plan.addBind();
		plan.increaseScope();
		Bind bind = (Bind) plan.add(
				new Bind(m_name.getClarkForm(), m_name, m_sequenceType));
		plan.decreaseScope();		
		setProvider(bind);
		return bind;		
	}
	
	public final QName getName() { return m_name; }
	
	public String toString() {
		return new StringBuffer().append("external $")
			.append(m_name.toString()).append(" ")
			.append(getSequenceType().toString()).toString();
	}

	/**
	 * The copy shares the name, provider, type and lexical value objects with this one.
	 */
	public Sequence copy() { return new ExternalVariableExpression(this); }
   
	/**
	 * Sets the type explicitly, so the new variable reports this variable's current sequence type.
	 */
	public Distributable distribute() {
		VariableExpression ret = new VariableExpression(this, true);
		ret.setSequenceType(m_sequenceType);
		return ret;
	}

	public boolean isOr() { return false; }

	public boolean isInlineable() { return false; }
}
