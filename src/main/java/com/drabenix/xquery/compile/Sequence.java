package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.io.IOException;
import java.io.Writer;

/**
 * All constructs in the XQuery grammar can evaluate to sequences or empty sequences. Specific classes that implement this interface will provide more specific
 * implementations of a particular type of sequence resulting from a specific thing in an XQuery.
 * 
 */
public interface   Sequence  
extends Cloneable { 

    /**
     * The class Id is a unique Integer that identifies each class that implements Sequence.
     * @return A unique Int that defines a class that implements Sequence.
     */
	int getClassId() ; 

	/**
	 * Marks the sequence as having fn:data applied; see isFNDataApplied().
	 */
	void callFnData() throws TLException;
	
	//Item availability
    Sequence itemAt( int which ) ; 
    /**
     * Callers treat 0 as empty; range folding relies on a count above 0 for non-empty literals.
     */
    int getCount() ; 
	
    //Structural properties
    /**
     * Get the sequenceType of this Sequence.
     * @return The static SequenceType for this expression.
     */
    SequenceType getSequenceType() ;
    
    /**
     * Is this sequence a static (i.e. constant) or dynamic (i.e. system dependent) sequence.
     * @return True if the Sequence is constant else false
     */
    boolean isStatic() ;  
    
    //SCHEMA processing
    /**
     * Get meta information from the schema 
     * 
     * @return a set of MetaReference objects.
     */
    MetaReferenceSet getMetaInfo() ; 
    
    /**
     * Set the base references of this sequence.
     *  
     * @param	baseReferences     The references to the active MetaDefinitions.
     * @param	invalidate         Whether the meta information should be invalidated.
     * @param	schemaDefinition   The SchemaDefinition used during traversals.
     * @param	scope              The scope stack used during traversal.
     * 
     * @throws TLException 
     */
    void setBase( MetaReferenceSet baseReferences,  boolean invalidate, SchemaDefinition schemaDefinition, Stack scope) throws TLException ; 

    /**
     * Interpose a normalizing step, if required or desired.
     * 
     * @param element
     * @return      True if an expression is added.  
     * @throws TLException 
     */
    boolean normalize(ElementExpression element) throws TLException; 
    
    /**
     * Reduce expressions to the fewest possible operations
     * @throws TLException 
     */
    Sequence simplify() throws TLException; 
	
    /* Get the effective-boolean-value of supported expressions */
    LiteralExpression effectiveBooleanValue();
    
    /* Mark expression set as to whether or not has positional dependencies */
	void setIsUnordered(boolean isUnordered);
    
	/**
	 * This method returns the lexicalValue for this expression/sequence.
	 * @return  The lexicalValue of this expression/sequence.
	 */
	public CharArrayReference getLexicalValue();

	/**
	 * This method sets the lexicalValue for this this expression/sequence.
	 */
	public void setLexicalValue (CharArrayReference lexicalValue);

	/**
	 * A simple test for the presence of a position test.
     * @return True if the expression contains a position test, else false.
	 */
	boolean containsPositionTest();
    
	
	/**
	 * Only the property argument is given; what it is compared against is up to each implementor.
	 */
	boolean is(int property);
	void tell(int property);

    
    
    /**
     * Translate
     * Produce a canonicalized plan for service
     * 
     * @param	executionPlan	The plan being constructed
     * @param	contextStep		The current point in the plan
     * @return	Producer
     * @throws TLException 
     */
    Provider translate( ExecutionPlan  executionPlan,  Provider contextStep) throws TLException ;   		

    /**
     * Compose
     * Produce a rewritten or reordered plan for service
     * 
     * @param	executionPlan	The plan being constructed
     * @param	contextStep		The current point in the plan
     * @return	Producer
     * @throws TLException 
     */
    Provider compose( ExecutionPlan  executionPlan,  Provider contextStep) throws TLException ;   		

    /**
     * Select
     * Produce a subset of the plan to analyze
     * 
     * @param	executionPlan	The plan being constructed
     * @param	contextStep		The current point in the plan
     * @return	Refinable
     * @throws TLException 
     */
    Provider select( ExecutionPlan  executionPlan,  Provider contextStep) throws TLException ;  

    /**
     * Restrict
     * Modify an existing plan
     * 
     * @param	executionPlan	The plan being constructed
     * @param	contextStep		The current point in the plan
     * @param	positional    	The operation is positional
     * @return	RefinableBranch
     * @throws TLException 
     */
    Provider restrict( ExecutionPlan  executionPlan,  Provider contextStep,  boolean positional) throws TLException ;  
   
    /**
     * Determine the input mode for this sequence.
     * 
     * @param	attribute		modifier
     * @return	int				the input mode
     */
    int   inputMode( boolean attribute) ; 
    
	/**
	 * This returns the basic type enumeration for the value of this object.
	 */
    int getBasicType();
    
    
    /**
	 * Inline
	 * expand variable references where possible
	 */
    Sequence inline() throws TLException;
    
    /**
     * Used by copy constructors; the result must not share mutable subtrees with the source.
     */
    Sequence copy();
    
    /**
     * Reports whether callFnData() has been applied.
     */
    boolean isFNDataApplied();

    void rewrite(Writer out) throws IOException; 
    
    long estimateTotalSize();

}
