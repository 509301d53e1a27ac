/*
 * Wraps another InputSequence and forwards every call to it unchanged, so a subclass can change
 * selected behavior by overriding only those methods. The wrapped sequence is passed to the
 * protected constructor and kept in the final field m_inputSequence for the decorator's whole
 * life. The InputSequence methods call it directly. The cursor, restriction, join and ordering
 * methods first cast it to RandomAccessCursor, Restrictable, JoinRestrictable or Orderable, so a
 * wrapped sequence lacking the needed interface fails with ClassCastException only when such a
 * method is called, not at construction. No call order is added here: start, next, end and reset
 * reach the wrapped sequence exactly as the caller issues them.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.Orderable;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.io.pushdown.UniqueIdSet;
import com.drabenix.xquery.join.JoinRestrictable;

public abstract class AbstractInputSequenceDecorator implements
        InputSequence,
        RandomAccessCursor,
        Restrictable,
        JoinRestrictable,
        Orderable
{
    //-------------------------------------------------------------------------
    // Meta-node processing.
    //-------------------------------------------------------------------------
    
    @Override
    public void getDocumentURI(XSString result) throws TLException
    {
        // Fills the caller's holder with the wrapped sequence's document URI; the decorator adds
        // nothing of its own to meta-node answers.
        m_inputSequence.getDocumentURI(result);
    }
    
    @Override
    public void getNodeKind(XSString result) throws TLException 
    {
        m_inputSequence.getNodeKind(result);
    }

    @Override
    public void getNodeName(XSQName result) throws TLException
    {
    	m_inputSequence.getNodeName(result);
    }
    
    @Override
    public ItemType getItemType() throws TLException 
    {
    	return m_inputSequence.getItemType();
	}
    
    // =================================================================
    // XDM item repeatable methods
    // =================================================================
    
    @Override
    public void create(int axis, int inputMode, boolean isResetRequired) 
    	throws TLException
    {
    	// Creation is forwarded with the same axis, mode and reset flag, so the wrapped sequence,
    	// not this decorator, prepares the item.
    	m_inputSequence.create(axis, inputMode, isResetRequired);
    }   
    
    @Override
    public void includeMetaNode(int parent, int index) throws TLException
	{
		m_inputSequence.includeMetaNode(parent, index);
	}

    // =================================================================
    // InputSequence methods
    // (the factory method)
    // =================================================================
    
    @Override
    public InputSequence load(int axis, int inputMode, boolean isResetRequired)
            throws TLException
    {
        // Returns whatever the wrapped sequence loads without wrapping it again, so calls on the
        // returned sequence bypass this decorator's overrides.
        return m_inputSequence.load(axis, inputMode, isResetRequired);
    }

    // =================================================================
    // Repeatable delegator methods
    // =================================================================
    
    //
    // Lifecycle.
    //

    @Override
    public void start() throws TLException
    {
        // start is forwarded as-is; a subclass needing its own preparation before the first item
        // has to override this and still call through.
        m_inputSequence.start();
    }
    
    @Override
    public boolean hasNext() throws TLException
    {
        // hasNext and next both report the wrapped sequence's position, so an override of one that
        // skips or adds items has to be matched in the other.
        return m_inputSequence.hasNext();
    }
    
    @Override
    public boolean next() throws TLException
    {
        return m_inputSequence.next();
    }
    
    @Override
    public void storeAll(OutputSequence output, int depth) throws TLException
    {
        m_inputSequence.storeAll(output, depth);
    }
    
    @Override
    public void storeAsBinary(RawOutputSequence output) throws TLException
    {
        // Forwards straight to the wrapped storeAsBinary instead of going through this.storeAll,
        // so a subclass that overrides storeAll changes text output but not binary output unless
        // it overrides this method as well.
        m_inputSequence.storeAsBinary(output);
    }
    
    @Override
    public void end() throws TLException
    {
        m_inputSequence.end();
    }
    
    @Override
    public void reset()
    {
        m_inputSequence.reset();
    }

    //
    // Parse methods.
    //
    
    @Override
    public TypedValue getTypedValue() throws TLException
    {
        return m_inputSequence.getTypedValue();
    }
    
    @Override
    public UniqueId getUniqueId() throws TLException
    {
        return m_inputSequence.getUniqueId();
    }

    //
    // Filter top-level method.
    //

    @Override
    public boolean isEmpty() throws TLException
    {
        // Emptiness is judged by the wrapped sequence alone, so a subclass that filters items has
        // to override this for the answer to match what it yields.
        return m_inputSequence.isEmpty();
    }
    
    //
    // Supplementary dynamic info methods.
    //

    @Override
    public void getProperty(TypedValue result, QName propertyName)
            throws TLException
    {
        m_inputSequence.getProperty(result, propertyName);
    }
    
    // =================================================================
    // RandomAccessCursor methods
    // =================================================================

    @Override
    public void openCursor() throws TLException
    {
        ((RandomAccessCursor)m_inputSequence).openCursor();
    }
    
    @Override
    public void resetCursor() throws TLException
    {
        ((RandomAccessCursor)m_inputSequence).resetCursor();
    }

    /**
     * The id set passes through untouched; this decorator keeps no copy of it.
     */
    @Override
    public void target(UniqueIdSet uniqueIdSet) throws TLException
    {
        ((RandomAccessCursor)m_inputSequence).target(uniqueIdSet);
    }
    
    /**
     * Declared final, so subclasses cannot intercept targeting by document URI; the call always
     * reaches the wrapped cursor.
     */
    @Override
    public final void targetDocument(CharArrayReference uri) throws TLException
    {
        ((RandomAccessCursor)m_inputSequence).targetDocument(uri);
    }
    
    // =================================================================
    // Repeatable Restrictable methods
    // =================================================================

    @Override
    public void distinct() throws TLException
    {
        ((Restrictable)m_inputSequence).distinct();
    }
    
    @Override
    public void exists(int operation, FieldSet localFields) throws TLException
    {
        ((Restrictable)m_inputSequence).exists(operation, localFields);
    }
    
    @Override
    public void empty(int operation, FieldSet localFields) throws TLException
    {
        ((Restrictable)m_inputSequence).empty(operation, localFields);
    }
    
    /**
     * Java picks this overload or the BinaryRestriction one from the argument's static type at
     * compile time, and each forwards to the matching overload on the wrapped sequence.
     */
    @Override
    public void restrict(int operation, SimpleRestriction constraint) throws TLException
    {
        ((Restrictable)m_inputSequence).restrict(operation, constraint);
    }
    
    @Override
    public void restrict(int operation, BinaryRestriction constraint) throws TLException
    {
        ((Restrictable)m_inputSequence).restrict(operation, constraint);
    }

    // =================================================================
    // Repeatable JoinRestrictable methods
    // =================================================================

    @Override
    public void joinRestrict(int operation, JoinRestriction constraint) throws TLException
    {
        ((JoinRestrictable)m_inputSequence).joinRestrict(operation, constraint);
    }
    
    // =================================================================
    // Repeatable Orderable methods
    // =================================================================
    
    @Override
    public void order(FieldSet localFields, boolean isStable, boolean isOrdered, boolean isAlwaysFirst) throws TLException
    {
        ((Orderable)m_inputSequence).order(localFields, isStable, isOrdered, isAlwaysFirst);
    }
    
    //-------------------------------------------------------------------------
    // Constructor.
    //-------------------------------------------------------------------------
    
    // Protected constructor.
    protected AbstractInputSequenceDecorator(InputSequence inputSequence)
    {
        // The check runs only with assertions enabled; otherwise a null is stored and the first
        // forwarded call throws NullPointerException.
        assert (inputSequence != null) :  "AbstractInputSequenceDelegator(): inputSequence is null.";
        
        m_inputSequence = inputSequence;
    }
    
    //-------------------------------------------------------------------------
    // Protected accessors.
    //-------------------------------------------------------------------------
    
    protected final InputSequence getInputSequence()
    {
        // Gives subclasses the same object as m_inputSequence, the one that every forwarded call
        // reaches.
        return m_inputSequence;
    }
    
    //-------------------------------------------------------------------------
    // Data members.
    //-------------------------------------------------------------------------
    
    protected final InputSequence m_inputSequence;
}
