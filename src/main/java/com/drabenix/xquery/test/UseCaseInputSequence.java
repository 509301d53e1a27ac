/*
 * Serves a flat array of Node rows, held in document order with a depth for each row, as a query
 * input sequence. A root sequence is built over the array, and load() makes child sequences that
 * share it; each child scans forward inside the subtree of its parent's current row for rows that
 * match the meta nodes given to includeMetaNode(). Each call to next() moves to the next matching
 * row and binds its text into a shared typed value, and storeAll() writes the current row and its
 * subtree to an output sequence. The restriction calls only print to standard error, while
 * target() sets an id set that next() filters against. A sequence must be created, by create() for
 * a root or by load() for a child, and have meta nodes included before hasNext() or next() is
 * called.
 */
package com.drabenix.xquery.test;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.io.pushdown.UniqueIdSet;
import com.drabenix.xquery.join.JoinRestrictable;

import java.util.ArrayList;
import java.util.Iterator;

class UseCaseInputSequence implements InputSequence, Restrictable, JoinRestrictable, RandomAccessCursor 
{
    /**
     * Copied from the parent when a child is built by load().
     */
    protected QueryRuntime	m_queryRuntime;
    /**
     * The source of meta nodes, looked up by index in includeMetaNode() and by row handle in
     * getItemType(); children share it.
     */
    private	SchemaDefinition	m_schemaDefinition;
    /**
     * Null for a root. A child reads the parent's current row in findNext() and reset(), and
     * delegates getDocumentURI(), getQName() and getPrefix() to it.
     */
    private	UseCaseInputSequence	m_parent;
    /**
     * Stays null until the first includeMetaNode(), then is widened so that every included meta
     * node's data type fits; next() rebinds it for each row.
     */
    private	TypedValue		m_typedValue;
    private	boolean			m_isCreated;
    /**
     * Index into m_nodes of the current row, -1 before the first; findNext() scans from the row
     * after it.
     */
    protected int			m_physicalPosition;
    /**
     * Count of rows reached since the last create(), reset() or parent restart, returned by
     * getPosition().
     */
    private	int			m_logicalPosition;
    /**
     * Shared by reference with every child, so all sequences index the same rows.
     */
    private	Node[]			m_nodes;
    /**
     * Holds the included meta nodes; it is reset before each row is tested in findNext().
     */
    private	SchemaIterator		m_matches;
    private	int			m_inputMode;
    /**
     * Every child made by load(), kept so that reset() can rewind them in turn.
     */
    protected ArrayList			m_subSequences;
    private	boolean 		m_isDocumentNode;
    /**
     * Null means no filter; when set, next() skips rows whose id is not in it.
     */
    private UniqueIdSet		m_uniqueIdSet;
    /**
     * Only AxisTypes.CHILD changes the scan in findNext(); other forward axes take any matching
     * row inside the parent's subtree.
     */
    private int			m_axis;
    /**
     * The parent row index seen at the last child-axis restart, so a move of the parent can be
     * detected.
     */
    private int			m_parentPosition;

    /**
     * Common start state for both constructors, with both positions before the first row and no
     * meta nodes included.
     */
    private UseCaseInputSequence()
    {
        m_logicalPosition = -1;
        m_physicalPosition = -1;
        m_typedValue = null;
        m_matches = new SchemaIterator();
        m_subSequences = new ArrayList();
        m_isDocumentNode = false;					
    }

    /**
     * Builds a root sequence. It stays uncreated until create() is called, which hasNext(), next()
     * and load() assert.
     */
    protected UseCaseInputSequence( QueryRuntime queryRuntime, SchemaDefinition schemaDefinition, Node[] nodes)
    {
        this();
        assert queryRuntime != null: "UseCaseInputSequence(): queryRuntime is null.";
        assert schemaDefinition != null: "UseCaseInputSequence(): schemaDefinition is null.";
        assert nodes != null: "UseCaseInputSequence(): nodes is null.";
        m_queryRuntime = queryRuntime;
        m_schemaDefinition = schemaDefinition;
        m_matches.target( schemaDefinition);
        m_parent = null;
        m_isCreated = false;
        m_nodes = nodes;
    }

    /**
     * The child starts at position -1, so its first findNext() sees the parent's position as
     * greater and restarts just before the parent's row.
     */
    private UseCaseInputSequence( UseCaseInputSequence useCaseInputSequence, int axis, int inputMode)
    {
        this();
        m_axis = axis;
        m_queryRuntime = useCaseInputSequence.m_queryRuntime;
        m_parent = useCaseInputSequence;
        m_schemaDefinition = useCaseInputSequence.m_schemaDefinition;
        m_isCreated = true;
        m_nodes = useCaseInputSequence.m_nodes;
        m_matches.target( m_schemaDefinition);
        m_inputMode = inputMode;
    }

// ==============================================================================
// Implementation of the InputSequence interface.
// ==============================================================================
    /*
     * Property test operations.
     */
    public final boolean isEmpty()
    {
        // Reports non-empty whatever the rows or included meta nodes are.
        return( false);
    }

    public final void getProperty( TypedValue result, QName name)
    {
        assert result != null: "UseCaseInputSequence::getProperty(): result is null.";
        // Every property comes back empty, whatever the name.
        result.makeEmpty();
    }

    public void getDocumentURI( XSString xsString) throws TLException
    {
        assert xsString != null: "UseCaseInputSequence::getDocumentURI(): xsString is null.";
        assert m_parent != null: "UseCaseInputSequence::getDocumentURI(): no parent sequence.";
        // The URI comes from the top of the parent chain; a root leaves it empty.
        if( m_parent != null)
            m_parent.getDocumentURI( xsString);
        else
            xsString.makeEmpty();
    }

    public void getNodeKind( XSString xsString) throws TLException
    {
        assert xsString != null: "UseCaseInputSequence::getNodeKind(): xsString is null.";
        String nodeKind;
        if( m_isDocumentNode)
            nodeKind = "document-node";
        else
        {
            // This reads the current row, so it must follow a successful next(); at position -1
            // the array access throws. Types 9 and 18 fall to the default and throw here.
            switch( m_nodes[ m_physicalPosition].m_type)
            {
                case 2:
                    nodeKind = "attribute";
                    break;
                case 1:
                    nodeKind = "element";
                    break;
                case 4:
                    nodeKind = "cdata";
                    break;
                case 3:
                    nodeKind = "text";
                    break;
                case 8:
                    nodeKind = "comment";
                    break;
				case 7:
					nodeKind = "processing-instruction";
                    break;
                case 16:
                    nodeKind = "atomic-value";
					break;
                default:
                    throw( new UnsupportedOperationException());
            }
        }
        xsString.attach( new CharString( nodeKind));
    }

    public void getNodeName( XSQName xsQName) throws TLException
    {
        assert xsQName != null: "UseCaseInputSequence::getNodeName(): xsQName is null.";
        if( m_isDocumentNode)
            xsQName.makeEmpty();
        else
        {
            Node node = m_nodes[ m_physicalPosition];
            // With a prefix the name is built as prefix, colon, local name, so prefix "a" and
            // local name "b" give "a:b". Either way the namespace URI comes from the QName.
            QName name = getQName( node.m_handle);
            CharArrayReference prefix = getPrefix( node.m_handle);
            if( prefix != null)
            {
                xsQName.attach( new UnsyncStringBuffer().append( prefix).append( ':')
                        .append( name.getLocalName()));
                xsQName.setNamespaceURI( name.getNamespaceURI());
            }
            else
            {
                xsQName.attach( name.getLocalName());
                xsQName.setNamespaceURI( name.getNamespaceURI());
            }
        }
    }

    /*
     * Structural test operations.
     */
    public final ItemType getItemType() throws TLException
    {
        ItemType result;
        // Before the first next() or past the end the item type is null.
        if( m_physicalPosition >= 0 && m_physicalPosition < m_nodes.length)
        {
            Node node = m_nodes[ m_physicalPosition];
            switch( node.m_type)
            {
                case 2:
                    {
		                // The row handle selects the meta node whose data type becomes the atomic
		                // type of the attribute or element.
		                MetaNode metaNode = m_schemaDefinition.getMetaNode( node.m_handle);
		                result = new Attribute( getQName( node.m_handle), BaseAtomicType
		        			.getBaseAtomicType( metaNode.getDataType()));
                    }
                    break;
                case 1:
                    {
		                MetaNode metaNode = m_schemaDefinition.getMetaNode( node.m_handle);
		                result = new Element( getQName( node.m_handle), BaseAtomicType
		        			.getBaseAtomicType( metaNode.getDataType()));
		                // While the document flag is set, the element type is wrapped in a
		                // Document type.
		                if( m_isDocumentNode)
		                    result = new Document( result);
                    }
                    break;
                case 3:
                    result = SimpleNode.TEXT;
                    break;
                case 4:
                    result = SimpleNode.CDATA;
                    break;
                case 7:
                    result = SimpleNode.PROCESSING_INSTRUCTION;
                    break;
                case 8:
                    result = SimpleNode.COMMENT;
                    break;
                case 18:
                    result = new Binary();
                    break;
                default:
                    throw( new UnsupportedOperationException());
            }
        }
        else
            result = null;
        return( result);
    }

   public void includeMetaNode( int parent, int metaNodeIndex)
    {
        m_matches.include( metaNodeIndex);
        // meta node 0 is the document root; a text() step (NAVIGATE_TEXT) never yields it
        if( metaNodeIndex == 0 && m_inputMode != InputMode.NAVIGATE_TEXT)
            m_isDocumentNode = true;
        assert m_schemaDefinition != null: "UseCaseInputSequence::includeMetaNode(): m_schemaDefinition is null.";
        MetaNode metaNode = m_schemaDefinition.getMetaNode( metaNodeIndex);
        assert metaNode != null: "UseCaseInputSequence::includeMetaNode(): metaNode is null.";
        // When the new data type does not conform to the current type id, a fresh typed value is
        // made for their lowest common ancestor. This lets one typed value hold rows of every
        // included meta node.
        if( m_typedValue != null)
        {
            int typeId = m_typedValue.getTypeId();
            int dataType = metaNode.getDataType();
            if( ! AnalysisTools.conformDataType( dataType, typeId))
            {
                m_typedValue = TypedValueFactory.typedValueFor( AnalysisTools
                		.lowestCommonAncestor( typeId, dataType));
            }
        }
        else
            m_typedValue = TypedValueFactory.typedValueFor( metaNode.getDataType());
    }

    /*
     * Item iteration operations.
     */
    public void create( int axis, int inputMode, boolean needReset)
    {
        // Rewinds to before the first row. Unlike reset(), it leaves the document flag and the
        // children as they are.
        m_isCreated = true;
        m_physicalPosition = -1;
        m_logicalPosition = 0;
        m_inputMode = inputMode;
    }

    /**
     * Each loaded child is kept so that reset() can rewind it together with this sequence. A child
     * only searches its parent's subtree, so reverse axes are refused, as the file inputs do.
     */
    public InputSequence load( int axis, int inputMode, boolean needReset) throws TLException
    {
        // New children are made from the current state, so the parent must have been created
        // first.
        assert m_isCreated: "UseCaseInputSequence::load(): parent sequence not yet created.";
        if( AxisTypes.isReverseAxis( axis))
            throw( QueryException.axisUnsupported( AxisTypes.NAMES[ axis].toString()));
        // The child matches nothing until meta nodes are included into it.
        InputSequence subSequence = new UseCaseInputSequence( this, axis, inputMode);
        m_subSequences.add( subSequence);
        return( subSequence);
    }

    public boolean hasNext()
    {
        assert m_isCreated: "UseCaseInputSequence::hasNext(): sequence not yet created.";
        boolean result;
        // A pending document item counts as present without a scan. Otherwise findNext() only
        // looks ahead, moving this sequence only when it restarts after a parent move.
        if( m_isDocumentNode && m_logicalPosition < 1)
            result = true;
        else
            result = -1 != findNext();
        return( result);
    }

    /**
     * Advances to the next matching node and binds its typed value. In input mode NAVIGATE_BINARY it
     * never yields an item. A document-node sequence first yields index 0 once and then falls back
     * to ordinary matching.
     */
    public boolean next()
    {
        assert m_isCreated: "UseCaseInputSequence::next(): sequence not yet created.";
        boolean result = false;
        if( m_inputMode == InputMode.NAVIGATE_BINARY)
            result = false;
        else
        {
            int nextPos;
            CharArrayReference value = null;
            if( m_isDocumentNode)
            {
                // On the first call, the document item is row 0, and its value is the joined text
                // of all rows below row 0. Whether it is returned still depends on the target set.
                if( m_logicalPosition < 1)
                {
                    m_logicalPosition = 1;
                    m_physicalPosition = 0;
                    if( m_typedValue != null)
                    {
                        value = coalesceText();
                        m_typedValue.attach( value);
                    }
                    return( isContained( m_physicalPosition));
                }
                else
                    m_isDocumentNode = false;
            }
            nextPos = findNext();
            while( -1 != nextPos)
            {
                m_physicalPosition = nextPos;
                Node next = m_nodes[ nextPos];
                if( m_typedValue != null) 
                {
                    // Types 1 and 9 take the joined text of their descendant type 3 rows. Any
                    // other type uses its own value, or NULL_REFERENCE when that value is null.
                    switch( next.m_type)
                    {
                    case 1:
                    case 9:
                    {
                        value = coalesceText();
                        break;
                    }
                    default: 
                    {
                        value = next.m_value != null ? next.m_value : CharArrayReference.NULL_REFERENCE; 			
                        break;
                    }
                    }
                    m_typedValue.attach(value.getArray(), value.getOffset(), value.getLength());
                }
                // The count rises for every matching row reached, including rows that the target
                // set then rejects.
                m_logicalPosition++;
                if( result = isContained( m_physicalPosition))
                    break;
                // With no target set, isContained() is always true and the loop has already
                // broken; with one, a rejected row leads to a fresh scan past it.
                nextPos = m_uniqueIdSet != null ? findNext() : nextPos;
            }
            // When no row was accepted, the value is emptied so that no stale text stays bound.
            if( m_typedValue != null && ! result)
                m_typedValue.makeEmpty();
        }
        return( result);
    }

    public void storeAsBinary( RawOutputSequence binaryOutputSequence) throws TLException
    {
        // The current output depth becomes the depth of the stored node.
        storeAll( binaryOutputSequence, binaryOutputSequence.getDepth());
   }

    /**
     * In input modes NAVIGATE_ATOMIZE and NAVIGATE_CONTENT writes the current value only. Otherwise
     * writes the current node and, unless input mode is NAVIGATE_CONTEXT, its whole subtree, with
     * depths shifted
     * so the current node lands at the requested depth. For example, a node at depth 3 stored at
     * depth 1 gives a shift of -2.
     */
    public void storeAll( OutputSequence outputSequence, int depth) throws TLException
    {
        // The atomized value, not the node tree, as the file inputs write it.
        if( m_inputMode == InputMode.NAVIGATE_ATOMIZE || m_inputMode == InputMode.NAVIGATE_CONTENT)
        {
            // An empty value writes nothing. At a depth above 0 it is written as text, otherwise
            // as a bare typed value.
            if( ! m_typedValue.isEmpty())
            {
                if( depth > 0)
                    outputSequence.storeText( m_typedValue, depth, true);
                else
                    outputSequence.storeTypedValue( m_typedValue);
            }
            return;
        }
        // Namespace mode (as for fn:get-in-scope-prefixes): the sample data declares no namespaces.
        if( m_inputMode == InputMode.NAVIGATE_NAMESPACE)
            return;
        // A document item is opened first, carrying the URI from the parent chain.
        if( m_isDocumentNode)
        {
            XSString docUri = new XSString();
            getDocumentURI( docUri);
            outputSequence.storeDocument( docUri);
        }
        // Storing before the first next() starts at row 0.
        if( m_physicalPosition < 0)
            m_physicalPosition++;
        assert m_physicalPosition >= 0 && m_physicalPosition <= m_nodes.length: 
            "UseCaseInputSequence::storeAll(): physical position out of bounds.";
        int allDepth;
        assert m_nodes != null: "UseCaseInputSequence::storeAll(): m_nodes is null.";
        allDepth = m_nodes[ m_physicalPosition].m_depth;
        int deltaDepth = depth - allDepth;
        if( m_inputMode == InputMode.NAVIGATE_CONTEXT)
        {
            // output only the current node, temporarily switching to NAVIGATE_ALL
            m_inputMode = InputMode.NAVIGATE_ALL;
            outputNode( outputSequence, deltaDepth, m_nodes[ m_physicalPosition]);
            // The context mode is restored so that later calls behave as before.
            m_inputMode = InputMode.NAVIGATE_CONTEXT;
        }
        else
        {
            outputNode( outputSequence, deltaDepth, m_nodes[ m_physicalPosition]);
            // The subtree is every following row deeper than the current one. With depths
            // 1,2,3,2,1 from row 0, rows 0 to 3 are written and row 4 ends the loop.
            for( int i = m_physicalPosition + 1; i < m_nodes.length 
            		&& m_nodes[ i].m_depth > allDepth; i++)
            {
                outputNode( outputSequence, deltaDepth, m_nodes[ i]);
            }
        }
    }

    /**
     * Rewinds to just before the parent's current node, as findNext() does when the parent moves
     * (or to before the first node for a root), so the scan may match that node; resets every
     * sub sequence loaded from this one, and sets the document-node flag again if the pseudo root
     * is among the included meta nodes.
     */
    public final void reset()
    {
	    // A child goes back to one before the parent's current row, so that the next scan can
	    // match the parent's row itself.
	    m_physicalPosition = m_parent == null ? -1 : m_parent.m_physicalPosition - 1;
        m_logicalPosition = 0;
        Iterator iterator = m_subSequences.iterator();
        while( iterator.hasNext())
            ((UseCaseInputSequence) iterator.next()).reset();
        m_matches.reset();
        // The loop only sets the flag and never clears it, and it stops at the first pseudo root
        // found; in text mode the flag is not set here.
        while( m_inputMode != InputMode.NAVIGATE_TEXT && m_matches.hasNext() && ! m_isDocumentNode)
        {
            MetaNode next = m_matches.next();
            if( next == SchemaDefinition.PSEUDO_ROOT)
                m_isDocumentNode = true;
        }
    }

    /*
     * Value extraction operations.
     */
    public final TypedValue getTypedValue()
    {
        TypedValue result;
        // In text mode a value whose type id is not 48 comes back as a new XSString built from it.
        // Otherwise the shared object is returned, and next() rebinds it.
        if( m_inputMode == InputMode.NAVIGATE_TEXT && m_typedValue.getTypeId() != 48)
            result = new XSString( m_typedValue);
        else 
            result = m_typedValue;
        return( result);
    }


    /*
     * Identity operations.
     */
    public UniqueId getUniqueId()
    {
        // A URI that is empty or fails to load gives a null document part. The id is then keyed by
        // the physical row index.
        XSString documentURI = new XSString();
        try
        {
            getDocumentURI( documentURI);
        }
        catch( TLException tlE) 
        {
            documentURI.makeEmpty();
        }
        return( new UniqueId( documentURI.isEmpty() ? null : documentURI.copy( true), m_physicalPosition));
    }

    public int getPosition()
    {
        // After create(), the first item reached by next() has position 1.
        return( m_logicalPosition);
    }

// ==============================================================================
// Implementation of the Restrictable interface.
// ==============================================================================
    /*
     * Target operations.
     */
    public final void openCursor()
        throws TLException
    {
    }

    public final void resetCursor()
        throws TLException
    {
        // Clears the target set, so that every row counts again.
        m_uniqueIdSet = null;
    }

    public final void target( UniqueIdSet uniqueIdSet)
        throws TLException
    {
        // Only next() consults this set, so hasNext() may report true for a row that next() then
        // rejects.
        m_uniqueIdSet = uniqueIdSet;
    }

	/*
     * This routine isn't supported.
	 */
    public final void targetDocument( CharArrayReference uri)
        throws TLException
    {
        // Selecting a target by document URI is refused outright.
        throw( new UnsupportedOperationException());
    }

    /*
     * Distinct operations.
     */
    public void distinct()
        throws TLException
    {
    }

    /*
     * Restrict operations.
     */
    public void exists( int conditionSet, FieldSet fieldSet)
        throws TLException
    {
        // Only prints the condition set and its field numbers, for example "3: exists(1,4)", and
        // leaves the rows unfiltered. The field iterator is read until it returns a negative
        // number.
        System.err.print( conditionSet + ": exists(");
        BitVector.Iterator i = fieldSet.getFields();
        System.err.print( i.next());
        for( int fields = i.next(); fields >= 0; fields = i.next())
        {
            System.err.print( ',');
            System.err.print( fields);
        }
        System.err.println( ")");
    }

    public void empty( int conditionSet, FieldSet fieldSet)
        throws TLException
    {
        // Prints in the same form as exists(), with "empty" in place of "exists", and filters
        // nothing.
        System.err.print( conditionSet + ": empty(");
        BitVector.Iterator i = fieldSet.getFields();
        System.err.print( i.next());
        for( int fields = i.next(); fields >= 0; fields = i.next())
        {
            System.err.print( ',');
            System.err.print( fields);
        }
        System.err.println( ")");
    }

    public void restrict( int conditionSet, SimpleRestriction simpleRestriction) throws TLException {
        // Prints the restriction and leaves the rows unfiltered.
        System.err.print( conditionSet + ": ");
        System.err.println( simpleRestriction.toString());
    }

    public void restrict( int conditionSet, BinaryRestriction binaryRestriction)
        throws TLException
    {
        System.err.print( conditionSet + ": ");
        System.err.println( binaryRestriction.toString());
    }

    public void joinRestrict( int conditionSet, JoinRestriction joinRestriction)
        throws TLException
    {
        // Prints the join restriction with a "JoinRestrict:" label and leaves the rows unfiltered.
        System.err.print( "JoinRestrict: ");
        System.err.print( conditionSet + ": ");
        System.err.println( joinRestriction.toString());
    }

// ==============================================================================
// Implementation methods.
// ==============================================================================
    /**
     * Tests whether the node at the given index lies in the current target set.
     */
    private boolean isContained( int index)
    {
        // With no target set every node counts. Otherwise membership is tested against this
        // document's URI and the node's physical index.
        return( m_uniqueIdSet == null || m_uniqueIdSet.contains( getUniqueId().getDocumentId(), index));
    }

    /**
     * Joins the values of type 3 rows among the following rows deeper than the current one, in
     * document order, and skips every other type. With an element at depth 1, text "a" at depth 2,
     * an element at depth 2 and text "b" at depth 3, the result is "ab"; with no text rows it is
     * empty.
     */
    private CharArrayReference coalesceText()
    {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        int nextPos = m_physicalPosition;
        Node node;
        int ourDepth = m_nodes[ nextPos].m_depth;
        for( nextPos++; nextPos < m_nodes.length && ( node = m_nodes[ nextPos]).m_depth > ourDepth; nextPos++)
        {
            if( node.m_type == 3)
                buffer.append( node.m_value);
        }
        return( buffer);
    }

    /**
     * Returns the index of the next matching row after the current position, or -1. It moves this
     * sequence only when it restarts for a parent move.
     */
    private int findNext()
    {
        // A root has no subtree bound, so the scan runs to the end of the array.
        int parentPos = 0;
        Node parent = null;
        if( m_parent != null)
        {
            parentPos = m_parent.m_physicalPosition;
            parent = m_parent.m_nodes[ parentPos];
            // When the parent has moved past this sequence's position, the scan restarts just
            // before the parent's node and the logical count goes back to zero, so a child reused
            // across parent items follows its parent. On the child axis it restarts whenever the
            // parent moves, also into a node nested in its previous one.
            if( parentPos > m_physicalPosition || ( m_axis == AxisTypes.CHILD && parentPos != m_parentPosition))
            {
                m_parentPosition = parentPos;
                m_physicalPosition = parentPos - 1;
                m_logicalPosition = 0;
            }
        }
        m_matches.reset();
        assert m_matches.hasNext(): "UseCaseInputSequence::findNext - No metanodes have been included.";
        for( int i = m_physicalPosition + 1;; i++)
        {
            if( i >= m_nodes.length)
                return( -1);
            Node next = m_nodes[ i];
            // The scan stops at the first row after the parent's own row that is no deeper than
            // the parent, which is the end of the parent's subtree. The parent's row itself is
            // exempt, so that it can match.
            if( m_parent != null && i != parentPos && next.m_depth <= parent.m_depth)
                return( -1);
            // On the child axis only the nodes one level under the parent's node are taken (the top
            // element under a document node); a text's element is that node or one such.
            if( m_axis == AxisTypes.CHILD && m_parent != null)
            {
                // When the parent is a document node, the child rows are those at depth 0.
                int childDepth = m_parent.m_isDocumentNode ? 0 : parent.m_depth + 1;
                if( m_inputMode == InputMode.NAVIGATE_TEXT ? next.m_depth > childDepth + 1 : next.m_depth != childDepth)
                    continue;
            }
            // Each row is tested against the included meta nodes in turn, and the first match
            // returns.
            while( m_matches.hasNext())
            {
                MetaNode metaNode = m_matches.next();
                int depth = metaNode.getDepth();
                // The pseudo root matches only at row 0 on a scan from a fresh start, and never in
                // text mode.
                if( i == 0 && m_physicalPosition == -1 && metaNode == SchemaDefinition.PSEUDO_ROOT
                        && m_inputMode != InputMode.NAVIGATE_TEXT)
                    return( 0);
                // A text() step (NAVIGATE_TEXT) includes the element's meta node; its items are the text
                // rows, which repeat the element's handle one level deeper.
                if( next.m_handle == metaNode.getHandle()
                        && next.m_type == ( m_inputMode == InputMode.NAVIGATE_TEXT ? 3 : metaNode.getNodeType())
                    	&& next.m_depth == ( m_inputMode == InputMode.NAVIGATE_TEXT ? depth + 1 : depth))
                    return( i);
            }
            // The match set is rewound so that the next row is tested against all meta nodes
            // again.
            m_matches.reset();
        }
    }

    protected CharArrayReference getPrefix( int handle)
    {
        assert m_parent != null: "UseCaseInputSequence::getPrefix(): m_parent is null.";
        // Prefixes are resolved by delegating up the parent chain, and the assertion requires a
        // parent.
        return( m_parent.getPrefix( handle));
    }

    protected QName getQName( int handle)
    {
        assert m_parent != null: "UseCaseInputSequence::getQName(): m_parent is null.";
        // Names are resolved the same way as prefixes, by delegating up the parent chain.
        return( m_parent.getQName( handle));
    }

    /**
     * Emits one node at its depth plus the shift. Elements are written only in modes NAVIGATE_ALL
     * and NAVIGATE_CONTENT.
     * Types 9, 16 and 18 write nothing. Any other type raises a runtime exception.
     */
    private void outputNode( OutputSequence outputSequence, int depth, Node node)
        throws TLException
    {
        assert outputSequence != null: "UseCaseInputSequence::outputNode(): outputSequence is null.";
        assert node != null: "UseCaseInputSequence::outputNode(): node is null.";
        switch( node.m_type)
        {
            case 1:
            {
                // In other modes the element itself is skipped, but storeAll() still writes the
                // rows of its subtree.
                if( m_inputMode == InputMode.NAVIGATE_CONTENT || m_inputMode == InputMode.NAVIGATE_ALL)
                    outputSequence.storeElement( getPrefix( node.m_handle), getQName( node.m_handle),
                            node.m_depth + depth, null, false);
                break;
            }
            case 2:
            {
                // Attributes are written with their row value and no type information.
                outputSequence.storeAttribute( getPrefix( node.m_handle), getQName( node.m_handle),
                        node.m_value, node.m_depth + depth, null, null, true);
                break;
            }
            case 3:
            {
                outputSequence.storeText( node.m_value, node.m_depth + depth
                        , true);
                break;
            }
            case 4:
            {
                outputSequence.storeCData( node.m_value, node.m_depth + depth
                        , true);
                break;
            }
            case 8:
            {
                outputSequence.storeComment( node.m_value, node.m_depth + depth
                        , true);
                break;
            }
            case 7:
            {
                // The row value is passed as both arguments, with a space as the separator.
                outputSequence.storePI( node.m_value, node.m_value
                        , node.m_depth + depth, CharArrayReference.SPACE, true);
                break;
            }
            case 9:
            case 16:
            case 18:
			{
				break;
			}
            default:
            {
                throw( new RuntimeException( "unknown node type"));
            }
        }
    }

    public void start()
    {
        // When no meta node has been included, meta node 0 is included, which gives a typed value
        // and sets the document flag unless in text mode.
        if( m_typedValue == null)
            includeMetaNode( 0, 0);
    }

    public void end()
    {
    }

    /**
     * One immutable row of the flat array.
     */
    protected final static class Node
    {
        /**
         * The key used both to look up the meta node and to resolve prefixes and names.
         */
        protected final int m_handle;
        /**
         * The type code that the switches in this class branch on, for example 1 for an element
         * and 3 for text.
         */
        protected final int m_type;
        /**
         * The nesting level; a subtree is the run of following rows with greater depth.
         */
        protected final int m_depth;
        /**
         * May be null; next() then binds NULL_REFERENCE in its place.
         */
        protected final CharArrayReference m_value;

        protected Node( int handle, int type, int depth, CharArrayReference value)
        {
            super();
            m_handle = handle;
            m_type = type;
            m_depth = depth;
            m_value = value;
        }

        public String toString()
        {
            // A row with handle 5, value "x" and depth 2 prints as "(5)'x' at 2".
            return( new StringBuffer().append( "(").append( m_handle).append( ")'")
                    .append( m_value).append( "' at ").append( m_depth).toString());
        }
    }
}
