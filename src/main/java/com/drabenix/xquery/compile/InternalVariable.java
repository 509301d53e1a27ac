package com.drabenix.xquery.compile;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Represents an internal variable, usually used in the context of mapping
 * ForExpressions and LetExpressions to Providers. An internal variable
 * may be simple enough to be substituted during compilation.
 */
public class InternalVariable extends AbstractVariable implements Variable {
    private QName        m_name;
    private Sequence     m_boundSequence;
    private Provider     m_provider;
    private boolean	     m_exactlyOne;
    private boolean      m_inline;
    private BitVector    m_properties;
    
    /**
     * Constructor specifying the name and sequence to which the
     * variable is bound.
     * 
     * @param name QName for the variable to create.      
     * @param boundSequence the sequence to be bound to this variable.
     */
    public InternalVariable(QName name,
    	                    Sequence boundSequence) {
        this(name, boundSequence, false, 0);
    }
    
    /**
     * Constructor specifying the name and sequence to which the
     * variable is bound, as well as if the variable is bound to
     * exactly one item.
     *
     * @param name QName for the variable to create.      
     * @param boundSequence the sequence to be bound to this variable.
     * @param exactlyOne - flag to indicate that this variable will be bound to a single item.
     */
    public InternalVariable(QName name,
            Sequence boundSequence,
            boolean exactlyOne) {
    	this(name, boundSequence, exactlyOne, 0);
    }
    
    public InternalVariable(QName name,
            Sequence boundSequence,
            boolean exactlyOne, int referenceCount) {
    	super(referenceCount);
    	m_name = name;
    	m_boundSequence = boundSequence;
    	m_exactlyOne = exactlyOne;
    }
    
  /**
   * If this variable is an alias of another variable that can be inlined,
   * takes over that variable's bound sequence.
   * @return this variable.
   */
  public final Variable getForCurrentScope(){
    // For an alias, the binding it points to is resolved first. That binding's sequence is adopted
    // only if it can be inlined, and this variable is returned either way.
    if(m_boundSequence.getClassId()==VariableExpression.CLASS_ID){ //this is an alias
      Variable realBinding = ((VariableExpression)m_boundSequence).getBinding().getForCurrentScope();
      if(realBinding.isInlineable())
        m_boundSequence = realBinding.getBoundSequence();
    }
    return(this);
  }
  
    public final boolean isExternal() {return false;}
    
    /**
     * Binds the sequence as a let variable.
     */
    public void letBind(Sequence seq){
    	//force the flag method to indicate multiple bindings are required.
    	m_exactlyOne = false;
    	m_boundSequence = seq;
    }

    /**
     * Copying returns the same instance, so bindings are shared between copies.
     */
    public Variable copyVariable(){return(this);}
  
    
	public Sequence getBoundSequence() {
		return(m_boundSequence);
	}


	public void setProvider(Provider p) {
		m_provider = p;
	}


    /**
     * Binds the sequence as a for variable, which holds exactly one item
     * per iteration.
     */
    public void forBind(Sequence boundTo){
    	m_exactlyOne = true;
    	m_boundSequence = boundTo;
    }
    
    public boolean isExactlyOne() {return m_exactlyOne;}
    
    public Provider getProvider() {
    	assert(m_provider!=null) : "InternalVariable::getProvider(): m_provider is null.";
    	return m_provider;
    }
    
    public QName getName() {
        return m_name;
    }

    public boolean isInlineable() {
 	    boolean result = false;

 	    // A sequence that is kind 8 is never inlined. Otherwise the variable inlines when forced,
 	    // or when it is used fewer than twice and is not a for variable.
 	    if (m_boundSequence != null && !m_boundSequence.is(SequenceProperties.AVOID_INLINING))
 	        result = m_inline || (getReferenceCount() < 2 && !m_exactlyOne);

 	    return result;
    }
    
    public void tell(int message) {

        // The bit vector is created on first use, so every property test treats null as false.
        if (m_properties == null)
            m_properties = new BitVector();
        
        m_properties.set(message);
    }
    
    public final void inline() {m_inline = true;}
    
    public final boolean isDirectlyRestricted()       { return m_properties != null && m_properties.test(SequenceProperties.IS_RESTRICTED); }

    public final boolean isBaseOfPath()               { return m_properties != null && m_properties.test(SequenceProperties.IS_PATHED); }

    public final boolean isBaseOfRestrictedPath()     { return m_properties != null && m_properties.test(SequenceProperties.IS_PATH_RESTRICTED); }

    public final boolean isForIterated()              { return m_properties != null && m_properties.test(SequenceProperties.IS_ITERATED); }

    static Class cachedInternalVariableClass;

    static Class classForName(String className) {

        try {

            return Class.forName(className);

        } catch(ClassNotFoundException cnfe) {

            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
  }
