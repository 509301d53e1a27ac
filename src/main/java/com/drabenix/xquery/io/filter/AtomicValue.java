package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * An instance of this class represents a node that holds only an atomic value.
 */
public class AtomicValue extends Node {

    /** Typed value of this node   */
    private TypedValue m_typedValue;

    /**
     * Construct a node holding an atomic value.
     * @param nodeIndex index of the node in the document order
     * @param typedValue the typed value held by this node
     */
    public AtomicValue(int nodeIndex, TypedValue typedValue) {
        // An atomic value has no base node.
        super(null, nodeIndex);
        m_typedValue = typedValue;
        // Zero extent: the value covers no following nodes.
        m_extent = 0;
    }

    /**
     * Get the node type information for this node.
     * @return node type
     */
    public final int getNodeType() { return 16; }

    /**
     * Serialize the contained typed value.
     * @param output the output sequence to receive the events
     * @param depth if this is greater than zero, the value is handed over
     * as text that can be used to create a text node; otherwise the
     * canonical typed value is stored.
     */
    public final void store(OutputSequence output, int depth)
        throws TLException
    {
        assert (output != null) : 
            "AtomicValue::store(): outputSequence is null.";
        assert (depth >= 0) : "AtomicValue::store(): depth is negative.";

        // A positive depth turns the value into text for a text node; zero stores the canonical
        // typed value.
        if (depth > 0)
            output.storeText(m_typedValue, depth, true);
        else
            output.storeTypedValue(m_typedValue.canonicalize());
    }

    /**
     * Return the typed value of this node; the parameter is not used.
     * The node must still be held by a caller for the value to be valid.
     * @param typedValue unused
     * @return the typed value of this node
     */
    public final TypedValue attach(TypedValue typedValue) throws TLException
    {
        // The argument is ignored; callers must not expect it to be filled.
        return m_typedValue;
    }

    /**
     * Return this node's value.
     * @return the typed value of this node
     */
    public CharArrayReference getValue() { return m_typedValue; }

    /**
     * An atomic value has no name; the argument is made empty.
     * @param name where the name is stored.
     */
    public final void getName(XSQName name) throws TLException
    {
        assert (name != null) : "AtomicValue::getName(): xsQName is null.";
        // Callers always get an empty name, never an exception.
        name.makeEmpty();
    }

    /**
     * Not supported for atomic values.
     * @param str unused
     */
    public final void getNodeKind(XSString str)
    {
        throw new UnsupportedOperationException("AtomicValue::getNodeKind()");
    }

    /**
     * Release the typed value held by this node.
     */
    public final void release()
    {
        m_typedValue.release();
    }

    /**
     * An atomic value is always complete.
     * @return always true
     */
    public final boolean isComplete() { return true; }

    /**
     * Not supported for atomic values.
     * @param status new value for completion status
     */
    public final void setIsComplete(boolean status)
    {
        throw new UnsupportedOperationException("AtomicValue::setIsComplete()");
    }

    /**
     * Not supported for atomic values.
     * @param name generic QName representation
     */
    public final void setName(QName name)
    {
        throw new UnsupportedOperationException("AtomicValue::setName()");
    }

    /**
     * Set the value of this node, releasing the previous one.
     * @param typedValue new value to set
     */
    public final void setValue(TypedValue typedValue)
    {
        // The previous value is released before being replaced, so it must not be used afterwards.
        if (m_typedValue != null) {
            m_typedValue.release();
        }
        m_typedValue = typedValue;
    }

    /**
     * Not supported for atomic values.
     * @param other another node to merge into this node 
     */
    public final void merge(Node other)
    {
        throw new UnsupportedOperationException("AtomicValue::merge");
    }

    /** 
     * Returns the depth of this node.
     * For atomic values, this method must return zero.
     * @return the depth of this node in the hierachy (root depth is zero)
     */
    public final int getDepth()
    {
        return 0;
    }

    /**
     * Get the item-type in which this node is to be presented.
     * @return the base atomic type of the held value
     */
    public final ItemType getItemType()
    {
        // The item type follows the held value's type id.
        return BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId());
    }

    /**
     * Does this node require atomic typing at compile time?
     * @return true
     */
    public boolean isAtomizationRoot()
    {
        return true;
    }

    /**
     * Is this node atomizable?
     * @return true
     */
    public boolean isAtomizable()
    {
        return true;
    }

    /**
     * Get the atomized type for this node, as checked by the compiler.
     * @return the type under which this node is manipulated; atomic type only
     */
    public final SchemaComponent getAtomizedType()
    {
        return BasicTypes.getInstance().getBasicType(m_typedValue.getTypeId());
    }

    /**
     * Get a debugging string representing this object.
     * @return string representing this object
     */
    public String toString()
    {
        return new StringBuffer().append("atomic value ").append((Object) m_typedValue).toString();
    }

    /**
     * Compare instances of this object for equality. 
     * @return true if both values have the same type and compare equal;
     * false otherwise
     */
    public boolean equals(Object other) 
    {
        boolean response = false;
        if (other instanceof AtomicValue) {
            TypedValue otherValue = ((AtomicValue)other).m_typedValue;
            try {
                // Values of different type ids are never equal, even if they compare equal.
                response = (otherValue.getTypeId() == m_typedValue.getTypeId() &&
                            otherValue.compare(m_typedValue) == 0);
                
            } catch (TLException ex) {} // ignore exceptions
        }
        return response;
    }
}
