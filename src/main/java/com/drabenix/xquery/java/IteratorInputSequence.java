package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * XQ execution mechanism for Java iterator feeds.
 */
public class IteratorInputSequence implements InputSequence {
    
    /**
     * The current Java iterator.
     */
    private Iterator m_iterator;
    /**
     * Current iteration list.
     */
    private List m_list;
    /**
     * The binding typed value.
     */
    private final TypedValue m_typedValue;
    /**
     * Whether some coercion is requested to the binding typed value.
     */
    private final boolean m_isUserDefined;
    /**
     * Whether the target sequence source has been saved.
     */
    private boolean m_isTargetingSaved;
    
    /**
     * Constructor.
     * @param typedValue the binding typed value
     * @param isUserDefined whether some coercion is requested to the typed value
     */
    public IteratorInputSequence(TypedValue typedValue, boolean isUserDefined) {
        assert typedValue != null : "IteratorInputSequence(): typedValue is null.";
        m_typedValue = typedValue;
        m_isUserDefined = isUserDefined;
    }
    
    /**
     * Checks the emptiness of the iterated sequence.
     * @return true when no items are to be iterated, false otherwise
     */
    public final boolean isEmpty() {
        // The sequence counts as empty once the iterator is cleared, either by end() or when
        // next() runs out.
        return m_iterator == null;
    }
    
    /**
     * Gets an envelope property from the iterated items.
     * @param result the destination typed value for the property value
     * @param propertyName the property name
     */
    public final void getProperty(TypedValue result, QName propertyName) {
        assert result != null : "IteratorInputSequence::getProperty(): result is null.";
        result.makeEmpty();
    }
    
    /**
     * Gets a document URI from the iterated sequence.
     * @param result the document URI
     * @exception QueryException dynamic XQ exception
     */
    public final void getDocumentURI(XSString result) throws TLException {
        result.makeEmpty();
    }
    
    /**
     * Gets a node kind from the iterated items.
     * @param result the node kind
     * @exception QueryException dynamic XQ exception
     */
    public final void getNodeKind(XSString result) throws TLException {
        // Every item is reported with the fixed node kind 16, whatever its value.
        NodeKind.attach(16, result);
    }
    
    /**
     * Gets a node name from the iterated items.
     * @param result the node name
     * @exception QueryException dynamic XQ exception
     */
    public final void getNodeName(XSQName result) throws TLException {
        result.makeEmpty();
    }
    
    /**
     * Retrieves physical (atomic) type of the items to be iterated.
     * @exception QueryException dynamic XQ exception
     */
    public final ItemType getItemType() throws TLException {
        return BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId());
    }
    
    /**
     * Creation of an input sequence.
     * @param axis the axis
     * @param inputMode the input mode
     * @param isResetRequired whether the sequence must be resettable
     */
    public final void create(int axis, int inputMode, boolean isResetRequired) throws TLException {
        // A backing list exists only when multiple scans are required; reset() depends on it.
        if (isResetRequired) m_list = new ArrayList();
    }
    
    /**
     * Includement of a meta node.
     * @param parent the parent meta node id
     * @param child the node id to include
     */
    public final void includeMetaNode(int parent, int child) throws TLException {
        assert child == 0 : "IteratorInputSequenc::includeMetaNode(): no node other than the root should be included.";
    }

    /**
     * Loads the data and control description up to and including the next EOS.
     * @param axis the axis
     * @param inputMode the input mode
     * @param isResetRequired whether the sequence must be resettable
     * @return an input sequence ready to be executed
     */
    public final InputSequence load(int axis, int inputMode, boolean isResetRequired) throws TLException {
        // No external data is loaded; items come only from the bound iterator.
        return EmptySequence.getInstance();
    }
    
    /**
     * Suspension point before starting binding iterated items to the target variable.
     */
    public final void start() throws TLException { }
    
    /**
     * Checks for existence of the next item.
     * @return true whether other items exist, false otherwise
     * @exception QueryException dynamic XQ exception
     */
    public final boolean hasNext() throws TLException {
        return (m_iterator == null ? false : m_iterator.hasNext());
    }

    /**
     * Retrieves the next item in the binding iterator.
     * @return true whether other items exist, false otherwise
     */
    public final boolean next() throws TLException {
        // Clearing the iterator at the end makes isEmpty() true from then on.
        if (m_iterator == null || !m_iterator.hasNext()) {
            m_iterator = null; // end of iteration detected
            return false;
        }
        Object value = m_iterator.next();
        // The single shared typed value is overwritten for each item, so getTypedValue() reflects
        // only the latest one.
        ConversionHelper.attachGeneral(m_typedValue, value, m_isUserDefined);
        // Items are recorded only during the first pass; after a reset they are replayed from the
        // list and must not be added again.
        if (m_list != null && !m_isTargetingSaved) m_list.add(value); // list for reset capabilities
        return true;
    }
    
    /**
     * Stores as mixed content the entire iterated sequence.
     * @param output destination output sequence
     * @param depth the output depth
     * @exception QueryException dynamic XQ exception
     */
    public final void storeAll(OutputSequence output, int depth) throws TLException {
        // An empty current value stores nothing; a positive depth stores text, otherwise the typed
        // value.
        if (!m_typedValue.isEmpty()) {
            if (depth > 0)
                output.storeText(m_typedValue, depth, true);
            else
                output.storeTypedValue(m_typedValue);
        }
    }
    
    /**
     * Stores as raw text the input sequence into the specified OutputSequence.
     * @param output destination output sequence
     * @exception QueryException dynamic XQ exception
     */
    public final void storeAsBinary(RawOutputSequence output) throws TLException {
        storeAll(output, output.getDepth());
    }
    
    /**
     * Terminates the iteration on the current item feed. 
     */
    public final void end() throws TLException {
        // Unbinding clears both the iterator and the saved list.
        bind(null);
    }

    /**
     * Resets the input sequence to its initial position.
     */
    public final void reset() {
        // Before replaying, reset drains whatever the first pass left unread into the list, so the
        // replay covers the whole sequence.
        assert m_list != null : "IteratorInputSequence::reset(): reset was not required.";
        if (!m_isTargetingSaved && m_iterator != null) {
            while (m_iterator.hasNext()) m_list.add(m_iterator.next());
        }
        // Once this flag is set, next() stops recording, since the iterator now walks m_list
        // itself.
        m_isTargetingSaved = true;
        m_iterator = m_list.iterator();
    }
    
    /**
     * Gets the value of the current iterated item.
     * @return the value of the current iterated item
     */
    public final TypedValue getTypedValue() {
        return m_typedValue;
    }
    
    /**
     * Gets the unique id of the current iterated item.
     * @return the unique id of the current iterated item
     * @exception QueryException dynamic XQ exception
     */
    public final UniqueId getUniqueId() throws TLException {
        return null;
    }

    /**
     * Gets the ordinal position of the currently iterated item.
     * @return the ordinal position of the currently iterated item
     */
    public final int getPosition() {
        return -1;
    }

    /**
     * Binds the specified Java iterator.
     * @param iterator the iterator to bind to
     */
    public final void bind(Iterator iterator) {
        m_iterator = iterator;
        // A new binding starts a fresh recording pass.
        m_isTargetingSaved = false;
        if (m_list != null) m_list.clear();
    }
}
