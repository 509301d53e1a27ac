package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeTest;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.conditional.EqualExpression;
import com.drabenix.xquery.compile.functions.FNName;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;

/**
 * This <code>Step</code> has an implicit <code>NodeTest</code> (via an 
 * <code>ItemType</code>).
 */
public class KindTestStep extends Step {
	
	public static final int STEP_ID = Expression.getUniqueClassId();
	
	///////////////////////////////////////////////////////////////////////////
	// constructor / member functions
	///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a <code>KindTestStep</code> without predicates
     *
     * @param axis     axis of choice.
     * @param itemType the <code>NodeTest</code> to apply.
     */
    public KindTestStep(int axis, ResolvableItemType itemType) {
        this(axis, itemType, null);
    }

    /**
     * Creates a <code>KindTestStep</code> with predicates
     *
     * @param axis     axis of choice.
     * @param itemType the <code>NodeTest</code> to apply.
     * @param preds    list of predicates, or null.
     */
    public KindTestStep(int axis, ResolvableItemType itemType, ArrayList preds) {
        super(axis, preds);
        assert itemType != null : "KindTestStep(): itemType is null.";
        m_itemType = itemType;
    }

    /**
     * Creates a copy of the argument.
     *
     * @param step Given <code>KindTestStep</code>.
     */
    private KindTestStep(KindTestStep step) {
        super(step);
        m_itemType = step.m_itemType;
    }

    /**
     * Contains an <code>ItemType</code> when used as a <code>KindTest</code>
     */
	protected ResolvableItemType m_itemType;

    /**
     * Override of <code>Step.resolve</code>.  Calls <code>ItemType.resolve</code>
     * which ensures the schema information for the <code>ItemType</code> is resolved.
     * An attribute kind test switches the step to the attribute axis.
     */
	public final Step resolve(StaticContext statCont) throws TLException {
		// The resolved item type replaces the unresolved one; later methods cast it to ItemType
		// and read its node type, so resolve must run before them.
		m_itemType = m_itemType.resolve();
		// Resolving an attribute kind test moves the step onto axis 2, so a later verify sees the
		// attribute axis and raises no axis/test mismatch for it.
		if (((ItemType)m_itemType).getNodeType() == 2) m_axis = 2;
        return this;
	}


    /**
     * Override of <code>Step.getSequenceType</code>.  Returns the item type
     * with an unspecified occurrence.
     */
	public final SequenceType getSequenceType(boolean commaReduce) {
		return new SequenceType(m_itemType, SequenceType.ZERO_OR_MORE);
	}
	
    /**
     * Override of <code>Step.extractBase</code>.  Returns null.
     */
	public final Sequence extractBase() {
		return null;
	}
	
    /**
     * Override of <code>Step.setBase</code>.  Filters nodes in the <code>MetaNode</code>
     * chokepoint found by the axis according to the <code>KindTest</code> and stores the
     * result in the <code>SchemaIterator</code>.
     */
	public final void setBase(SchemaIterator resultIter, MetaNode node, boolean invalidate, 
			SchemaDefinition schemaDef, Stack mnValStack) throws TLException {
		
		QName qn;
		SchemaComponent qnType;
		
		// Each node type fills resultIter in its own way; a node type with no case adds nothing,
		// so that step matches no schema nodes.
		switch ( ((ItemType)m_itemType).getNodeType() ) {
		
		case 17:
			schemaDef.getMetaNodes(resultIter, getAxis(), null, null, node);
			break;
			
		case 1: // element
			Element em = (Element)m_itemType;
			qn = em.getNodeName();
			qnType = em.getType();
            // A missing element name becomes SchemaDefinition.ANY, so element() with no name
            // matches any element name, filtered only by qnType.
            schemaDef.getMetaNodes( resultIter, getAxis(), qn != null ? qn : SchemaDefinition.ANY, qnType, node );
            break;

        case 9: // document
			switch (getAxis()) {
			// On axis 0 the document is included only when the context node is not itself a
			// document node.
			case 0:
				if (node.getNodeType() != 9) {
					resultIter.target(schemaDef);
					resultIter.include(0);
				}
				break;
			
			case 1:
				// On axis 1 a match needs the schema root itself to be a document node; handle 0
				// is then added.
				if (schemaDef.getRoot().getNodeType() == 9) { 
					resultIter.target(schemaDef);
					resultIter.include(0);
				}
				break;
			
			case 5:
			case 7:
				// Axes 5 and 7 match only when the context node is a document node, and they
				// include that node's own handle.
				if (node.getNodeType() == 9)
			    {
					resultIter.target(schemaDef);
					resultIter.include(node.getHandle());
				}
				break;
			
			case 6:
			    // Axis 6 looks one level up: the parent must exist and be a document node,
			    // otherwise nothing is added.
			    if (node.getParent() != null && node.getParent().getNodeType() == 9)
			    {
					resultIter.target(schemaDef);
					resultIter.include(node.getParent().getHandle());
				}
				break;
				
			default:
				break;
			}
			break;
	    
		case 2: // attribute
			Attribute a = (Attribute)m_itemType;
			qn = a.getNodeName();
			qnType = a.getType();
            // As with elements, an attribute test with no name matches any attribute name.
            schemaDef.getMetaNodes( resultIter, getAxis(), qn != null ? qn : SchemaDefinition.ANY, qnType, node );
            break;
			
		case 18: // binary
			schemaDef.getBinaryMetaNodes(resultIter, getAxis(),
					(((Binary)m_itemType).getContentType()), node );
			break;
		
		default:
			break;
		}
	}
	
    /**
     * Override of <code>Step.verify</code>.  Warns if the axis and node test
     * are not compatible.
     */
	public final void verify() throws TLException {
		int ax = getAxis();
		int nt = ((ItemType)m_itemType).getNodeType();
		assert (ax == 0 ||
				ax == 1 ||
				ax == 2 ||
				ax == 3 ||
				ax == 4 ||
				ax == 5 ||
				ax == 6 ||
				ax == 7) 		  : "KindTestStep::verify(): axis is not sound.";
		
		// On axis 2 only node types 17 and 15 are accepted; any other kind test logs a level-2
		// warning rather than failing.
		if (ax == 2 &&
			nt != 17 &&
			nt != 15 ) {
            StaticContext statCont = StaticContext.getInstance();
			statCont.log(2, StaticException.nodeTestAxisMismatch(AxisTypes.NAMES[ax].toString(), 
					                       NodeTest.NAMES[nt].toString()));
		}
		
	}
	
    /**
     * Override of <code>Step.translate</code>.  Creates the appropriate
     * physical operator for this <code>Step</code>.
     */
	public final Provider translate(CharArrayReference source, ExecutionPlan plan, int context, 
			Refinable origin) throws TLException {
		
		// By default call keeps the caller's context and type is 4; only element and attribute
		// tests change type.
		int type = 4;
		int call = context;
		switch ( ((ItemType)m_itemType).getNodeType() ) {
		
		case 18: // binary
			call = InputMode.NAVIGATE_BINARY;
			break;
	    
		case 3: // text
			call = InputMode.NAVIGATE_TEXT;
			break;
		    
		case 8: // comment
			call = InputMode.NAVIGATE_COMMENT;
			break;
			
		case 1: // element
			// Fall through
		case 2: // attribute
			// At context 0 element and attribute steps use type 1; otherwise the basic type of the
			// step's own item type is used.
			type = context != 0 ? getSequenceType(true).getItemType().getBasicType() : 1;
		    break;
		    
		case 7: // processing-instruction
			call = InputMode.NAVIGATE_PI;
			break;

        default:
            break;
		}
		
		MetaReferenceSet refs = m_metaReferenceSet;
		// The included set of origin replaces this step's references only when all six conditions
		// hold, including the first reference's parent having handle 0 and origin being neither
		// cached nor bound. An origin including all (a cache end, e.g. a constructed node) has its
		// context nodes at the top, not their children, so it keeps the step's own references.
		if (call == InputMode.NAVIGATE_CHILDREN && 
		    getAxis() == AxisTypes.CHILD && 
		    ((MetaReference)m_metaReferenceSet.iterator().next()).getMetaNode().getParent().getHandle() == 0 &&
		    !origin.isCached() &&
		    !origin.isBound() &&
		    origin.getIncluded() != Refinable.INCLUDE_ALL) { 
			refs = origin.getIncluded();
		}
		
		// A text, comment or PI step has no meta node of its own, so a self (or, as they have no
		// descendants, descendant-or-self) node() step over its nodes would take their parent: it
		// takes them as their own kind test does.
		int contextMode = (origin instanceof Indirect ? ((Indirect) origin).getProvider() : origin).getInputMode();
		if (m_itemType == SimpleNode.NODE && (getAxis() == AxisTypes.SELF || getAxis() == AxisTypes.DESCENDANT_OR_SELF) && (contextMode == InputMode.NAVIGATE_TEXT || contextMode == InputMode.NAVIGATE_COMMENT || contextMode == InputMode.NAVIGATE_PI)) {
			call = contextMode;
			refs = origin.getIncluded();
		}
		
		Refinable cur = origin.direct(source, getAxis(), call, refs, type);
		Source inScope = plan.getInScope();
		// A step whose origin is not the plan's in-scope source is marked with requirement 2.
		if (inScope != null && cur.getOrigin() != inScope)
			cur.require(Provider.RESET);
			
		return (Provider)plan.add(cur);
	}
	
    /**
     * Override of <code>Step.getNodeTest</code>.  Maps the 
     * node type given by the <code>ItemType</code> to a node test.
     */
	public final int getNodeTest() {
		switch ( ((ItemType)m_itemType).getNodeType() ) {
		
		case 1:
			return 10;
	    
		case 2:
			return 11;
		    
		case 3:
			return 6;
			
		case 7:
			return 5;
		    
		case 8:
			return 3;
			
		case 9:
			return 9;

        default:
            break;
		}
		// Node types with no case here, including binary, map to node test 4.
		return 4;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Simplify functions
	///////////////////////////////////////////////////////////////////////////
	
    /**
     * Override of <code>Step.simplify</code>.  Transforms 
     * <code>processing-instruction(name)</code> to
     * <code>processing-instruction()[name(.) = name]</code>.
     */
	public final void simplify() throws TLException {
		
		ItemType itemType = (ItemType)m_itemType;
		// Only a named processing-instruction test is rewritten; an unnamed one is left unchanged.
		if ( itemType.getNodeType() == 7 ) {
		
            QName node = itemType.getComponentName();	
			if (node != null) {
				m_itemType = SimpleNode.PROCESSING_INSTRUCTION;
				if (m_predicates == null) m_predicates = new ArrayList<>();
				// The name test goes in at index 0, so it is checked before any predicates the
				// user wrote.
				m_predicates.add(0, createPINameTest(node.getLocalName()));
			}
		}
	}

	@Override
	public Step copy() {
		return new KindTestStep(this);
	}
	
	/**
	 * Returns <code>STEP_ID</code>.
	 * 
	 * @return <code>STEP_ID</code>
	 */
	public int getStepKind() { 
		return STEP_ID;
	}

    /**
     * Returns true for element, attribute and document kind tests.
     */
    public final boolean isConcrete() {
        // Elements, attributes and documents count as concrete; every other kind test returns
        // false.
        switch (((ItemType) m_itemType).getNodeType()) {
            case 2:
            case 9:
            case 1:
                return true;
        }
        return false;
    }

    /**
     * <pre>
     *
     * "processing-instruction(piTest)" is equivalent to:
     *
     * processing-instruction()[name(.) = "piTest"]
     *
     * This builds that predicate.
     *
     * </pre>
     */

    private final Sequence createPINameTest(CharArrayReference piTest)
            throws TLException {

        //Get the name of the node, so that can be the LHS of the predicate.
        ContextItemExpression obj = new ContextItemExpression();
        ArrayList args = new ArrayList<>();
        args.add(obj);
        FunctionCallExpression nameQuery = new FunctionCallExpression(FNName.NAME,
                args);
        //The NCName is the RHS of the predicate.
        TypedValue tv = TypedValueFactory.typedValueFor(37,
                piTest);
        LiteralExpression innerTest = new LiteralExpression(tv);

        //Construct the equality predicate.
        Sequence test = new EqualExpression(nameQuery, innerTest, false).
                simplify();
        //Reconnect these lexical references - this is so errors can be reported
        //on this (the user's) query.
        nameQuery.setLexicalValue(this.getLexicalValue());
        // Both the name() call and the equality take this step's lexical value, so errors point at
        // the user's query text.
        test.setLexicalValue(this.getLexicalValue());
        return test;
    }
}
