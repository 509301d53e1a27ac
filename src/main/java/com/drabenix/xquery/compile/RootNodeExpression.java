package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.IgnoreEmpty;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.verify.EmptyOrSingleCheck;

import java.util.Iterator;

/**
 * RootNodeExpression Selects the root node of the tree containing its argument.
 *
 */
public class RootNodeExpression extends Expression {
	//A unique class identifier for this kind of instance.
	public final static int CLASS_ID= getUniqueClassId();
	/**
	 * The argument is owned by this node; copies take a deep copy of it.
	 */
	protected Sequence	m_argument;
	//Default sequence type: a document node.
	private final static SequenceType DOCUMENT_NODE= new SequenceType(Document.DOCUMENT_NODE, SequenceType.ZERO_OR_MORE);
	//Error code raised when the argument holds more than one item...
	private final static String BAD_ARGUMENT_CODE= "xq-dynamic-00013";

	
	/**
	 * Construct a RootNodeExpression from the supplied argument and mustBeDoc flag.
	 * @param argument			The base for this expression.
	 * @param mustBeDoc        If true, log a warning if the root is not a document node (see extractSequenceType())...
	 * @throws TLException
	 */
	public RootNodeExpression(Sequence argument, boolean mustBeDoc) throws TLException {
		super();
		// Null is only caught when assertions are enabled; later methods dereference it
		// unconditionally.
		assert( argument != null ) : "RootNodeExpression(): argument is null.";
		m_argument= argument;
		// The type is derived from the argument's schema root, so the argument must be set first.
		extractSequenceType(mustBeDoc);
		// The meta info is that of setBase, which an expression built in simplify, as fn:root's,
		// does not get.
		if( m_argument.getMetaInfo() != null )
			extractMetaInfo();
	}
	

	/** 
	 * Private copy constructor, the fastest way to replicate a Primary Expression (single step) is to have the concrete
	 * classes implement a copy constructor that uses the copy() method of their argument.
	 * @param rootNodeExpression  The RootNodeExpression to copy from.
	 */
	private RootNodeExpression(RootNodeExpression rootNodeExpression) {
		super(rootNodeExpression);
		// The argument is copied so that later simplify or inline calls on one tree do not alter
		// the other.
		m_argument= rootNodeExpression.m_argument != null ? rootNodeExpression.m_argument.copy() : null;
	}


	/**
	 * Set the unordered flag of this expression and the unordered flag of its argument.
	 * @param  isUnordered The new value of the unordered flag.
	 */
	public void setIsUnordered( boolean isUnordered ) {
		super.setIsUnordered( isUnordered );
		// The flag is forwarded so the argument's plan follows the same ordering rule.
		m_argument.setIsUnordered( isUnordered );
	}


	/**
	 * A RootNodeExpression is never static.
	 * @return Always false
	 */
	public final boolean isStatic() { 
		return false; 
	}

	
	/**
	 * Simplify (i.e. provide some semantic analysis) to this expression and it arguments.
	 * Warnings are reported through the StaticContext.
	 * @return  The simplified RootExpression.
	 * @throws TLException
	 */
	public final Sequence simplify() throws TLException{
		// For a non-node or empty-meta argument only a warning is logged; analysis continues.
		m_argument = m_argument.simplify();
		//Warn if the context item is not a node
		if( !m_argument.getSequenceType().isNode() || m_argument.getMetaInfo().isEmpty())
			StaticContext.getInstance().log(2, StaticException.contextItemIsNotANode(""));
		else if (m_argument.getCount() == 0)
			return EMPTY;
		
		MetaReferenceSet metaReferenceSet = m_argument.getMetaInfo();
		SchemaDefinition schemaDefinition = metaReferenceSet.getSchemaDefinition();
		// The expression is dropped only when every meta reference already points at the schema
		// root; an empty reference set counts as already root.
		boolean isAlreadyRoot = true;
		Iterator iterator = metaReferenceSet.iterator();
		
		while( isAlreadyRoot && iterator.hasNext() ) {
			MetaReference reference = (MetaReference)iterator.next();
			isAlreadyRoot = ( reference.getMetaNode() == schemaDefinition.getRoot() );
		}
		
		return( isAlreadyRoot ? m_argument : this );
	}

	/**
	 * Translate this expression to plan that the Execution engine can process on.
	 * The argument's provider chain is walked up to its topmost parent, from which the root is selected.
	 * 
	 * @param executionPlan The entire chain of processing. If this and any derived expression
	 *                      object adds a new provider to the returned chain, be sure to add it 
	 *                      to the executionPlan immediately after it gets created.
	 * @param contextStep   A refinable item that forms the beginning of the chain for processing.
	 * @return Return the reference to the last node added that is now the last provider in the
	 *         chain of processing steps (top of the chain).
	 * @throws TLException
	 */
	public final Provider translate(
		ExecutionPlan executionPlan, 
		Provider      contextStep
	) throws TLException {
		
		Provider arg= m_argument.translate(executionPlan, contextStep);
		// The root is sought from the argument itself, not from the check added over it.
		Provider argument= arg;
		SequenceType argumentType= m_argument.getSequenceType();
		
		// The runtime check is added only when neither the provider nor the static type guarantees
		// at most one item.
		if( (!arg.isSingleton())
			&& (!argumentType.isSingle())
		) {
			
			//Verify at run time that the argument holds at most one item.
			arg= (Provider) executionPlan.add( 	
				new EmptyOrSingleCheck(getLexicalValue(), arg, BAD_ARGUMENT_CODE));
				
		}
		
		assert arg.isRefinable() : "RootNodeExpression::translate(): provider is not refinable. Shouldn't have passed static analysis.";
		int inputMode= inputMode(false);
		SequenceType sequenceType= m_argument.getSequenceType();
		NOP nop= new NOP();

		// For an optional argument, IgnoreEmpty wraps the following steps up to the NOP, which is
		// added last as the end marker.
		if( sequenceType.isOptional() )
			executionPlan.add( new IgnoreEmpty(nop) );
			
		executionPlan.add( new Consume(arg, false) );
		// The topmost refinable's indirect provider selects the root.
		Refinable top= topOf( (Refinable) argument );
		CacheReference cached= top instanceof CacheReference ? (CacheReference) top : null;

		// A cache holds copies of its items, not their trees: the root is taken from the top of the
		// provider that fills the cache, and is cached beside each item.
		if( cached != null )
			top= topOf( (Refinable) cached.getCached(false, null) );
		Provider root= top.indirect(inputMode, 1, true);

		if( cached != null )
			root= cached.getOriginator().reference(cached, root, inputMode, 1, false, true);
		executionPlan.add(root);

		if( sequenceType.isOptional() )
			executionPlan.add(nop);
			
		return root;			
	}

	/**
	 * Walks up the parent chain of a refinable to the topmost one.
	 * @param refinable where the walk starts.
	 * @return the topmost refinable.
	 */
	private static Refinable topOf( Refinable refinable ) {
		Refinable top= refinable;
		for( Refinable parent= top.getParent(); parent != null; parent= top.getParent() )
			top= parent;
		return top;
	}

	
	/** 
	 * See Expression.getClassId() for the contract of this method.
	 */
	public final int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Set the sequenceType for this instance.
	 * @param mustBeDoc           If true, log a warning when the root of the argument is not a document node.
	 * @throws TLException
	 */
	protected void extractSequenceType( boolean mustBeDoc) throws TLException {
		if( m_argument != null ) {
			MetaReferenceSet metaInfo= m_argument.getMetaInfo();
			
			if( metaInfo != null ) {
				SchemaDefinition schemaDefinition= metaInfo.getSchemaDefinition();
				
				if( schemaDefinition != null ) {
					MetaNode root= schemaDefinition.getRoot();
					assert root != null: "RootNodeExpression::extractSequenceType(): root is null.";
					int nodeType = root.getNodeType();
					
					//Node type 9 is a document node.
					if( mustBeDoc ) {
						// Only a warning is logged; compilation continues with whatever type the
						// root has.
						if( nodeType != 9 )
							StaticContext.getInstance().log(2
								,StaticException.unexpectedType("/", "document"));
					}
					
					//The nodeType must match the item type.
					setSequenceType(new SequenceType(ItemTypeFactory.getItemType(nodeType, 
						root.getDataType(), root.getName() ), SequenceType.ZERO_OR_MORE));
				}
				
			}
			
		}
		
		// Runs on every path, so the final type is always DOCUMENT_NODE.
		setSequenceType(DOCUMENT_NODE);
	}


	/** 
	 * Return a copy of this expression with a copy of its argument.
	 * @return A RootNodeExpression.
	 */
	public Sequence copy() {
		return new RootNodeExpression(this);
	}
	
	public Sequence inline() throws TLException {
		// Only the argument is inlined; this node is never replaced here.
		m_argument = m_argument.inline();
		return this;
	}


	/** 
	 * Set bases and update any meta reference that needs it.
	 * @param baseReferences   The new base refernces to apply.
	 * @param invalidate       Invalidate the meta info.
	 * @param schemaDefinition The SchemaDefinition needed to find MetaNodes as required.
	 * @param trail            The scope stack passed to the argument.
	 * @throws TLException
	 */
	public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schemaDefinition, Stack trail)
			throws TLException {
		//Pass the bases down to the argument...
		m_argument.setBase( baseReferences, invalidate, schemaDefinition, trail );		
		extractMetaInfo();
	}

	/**
	 * Set the Meta Info reference to root node.
	 */
	private void extractMetaInfo() {
		MetaReferenceSet argRefSet = m_argument.getMetaInfo();
		// The new set starts from the argument's references and adds the schema root;
		// getSchemaDefinition() must not return null here.
		m_metaReferenceSet = new MetaReferenceSet( argRefSet );
		m_metaReferenceSet.add(new MetaReference(argRefSet.getSchemaDefinition().getRoot()) );
	}
}
