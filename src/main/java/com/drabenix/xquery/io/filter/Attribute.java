package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;

/**
 * An instance of this class represents a queue node that holds an
 * attribute value.
 */
public class Attribute extends Node {
    /** Namespace prefix; null if prefix not supplied  */
    private CharArrayReference m_prefix;

    /** Name of this attribute   */
    private QName m_name;

    /** Value of this attribute  */
    private CharArrayReference m_value;

    /** Depth in the current structural context */
    private int m_depth;

    /** Schema type for this attribute   */
    private SchemaComponent m_type;

    /** Completion status; true if and only if value complete */
    private boolean m_isComplete;

    /** True once the value has been replaced by a merge buffer */
    private boolean m_isMerged;

    /** The only recognized node kind */ 
    private static final CharString ATTRIBUTE_NODE_KIND = new CharString("attribute");

    /** Create an attribute node.
     * @param base root to which the attribute is attached to
     * @param index an increasing value used for unique identification 
     *        of the node in document order
     * @param prefix namespace prefix, if known; otherwise null
     * @param name generic QName representation
     * @param value attribute value as a string
     * @param depth depth of the node in the context
     * @param type the type annotation of this attribute, or null
     * @param isComplete completion state of the node; true if it is done, false otherwise
     */ 
    public Attribute(Node base, int index, CharArrayReference prefix, QName name,
                     CharArrayReference value, int depth, 
                     TypeAnnotation type, boolean isComplete) 
    {
        super(base, index);
        m_prefix = prefix;
        m_name = name;
        m_value = value;
        m_depth = depth;
        // Only the schema type is kept; store rebuilds an annotation from it.
        m_type = (type != null) ? type.getSchemaType() : null;
        m_isComplete = isComplete;
    } 

    /**
     * Return this node's value.
     * @return the value of this node
     */
    public final CharArrayReference getValue() {
        return m_value;
    }

    /**
     * Return the node type for this node.
     * @return the attribute node type
     */
    public final int getNodeType() {
        return 2;
    }

    /**
     * Store this attribute into the output sequence.
     * @param output where to store this node
     * @param depth the depth at which to store this node 
     */
    public final void store(OutputSequence output, int depth) throws TLException
    {
        TypeAnnotation tmp = null;
        if (m_type != null) {
            tmp = new TypeAnnotation();
            tmp.setSchemaType(m_type);
        }
        // The stored depth is the caller's depth plus this attribute's own depth.
        output.storeAttribute(m_prefix, m_name, m_value, depth + m_depth, 
                              tmp, null, m_isComplete);
    }

    /**
     * Attach the character data of this node to the typed value.
     * @param typedValue the typed value to attach to
     * @return the parameter, or a new value of the schema type's basic type (of the parameter's type
     *         when that is untyped) annotated with the schema type
     * @exception TLException if the value cannot be attached
     */
    public TypedValue attach(TypedValue typedValue)
        throws TLException
    {
        assert (typedValue != null) : "Attribute::attach(): typedValue is null.";
        // The lexical form is kept; a new value carries the schema type, so the argument keeps no
        // annotation.
        if (m_type != null) {
            int typeId = m_type.getBasicType();
            typedValue = TypedValueFactory.typedValueFor(AnalysisTools.isUntyped(typeId)
                ? typedValue.getTypeId() : typeId, m_value);
            typedValue.annotate(m_type);
            return typedValue;
        }
        typedValue.attach(m_value);
        return typedValue;
    }
    
    /**
     * Recover the name of this node directly into the argument.
     * The caller provides a non null object; its content
     * is replaced with the current name of the attribute node.
     * @param xsQName where the name is stored.
     */
    public void getName(XSQName xsQName) throws TLException
    {
        assert (xsQName != null) : "Attribute::getName(): xsQName is null.";
        assert (m_name != null) : "Attribute::getName(): m_name is null.";
        assert (m_name.getLocalName() != null) : "Attribute::getName(): local name is null.";

        // With a prefix the name is built as prefix, colon, local name; e.g. prefix of 2 chars and
        // local name of 4 need 7 chars.
        if (m_prefix != null) {
            int prefLen = m_prefix.length();
            CharArrayReference local = m_name.getLocalName();
            int localLen = local.length();
            int length = prefLen + localLen + 1;
            xsQName.allocate(length);
            char[]        str = xsQName.getArray(); /*::: no copy :::*/
            int           pos = xsQName.getOffset();
            assert (xsQName.getLength() >= length) : "Attribute::getName(): length invalid.";
            System.arraycopy(m_prefix.getArray(), m_prefix.getOffset(),
                             str, pos, prefLen);
            System.arraycopy(local.getArray(), local.getOffset(),
                             str, pos + prefLen + 1, localLen);
            // The colon goes right after the prefix, between the two copied parts.
            str[pos + prefLen] = ':';
            xsQName.setPrefix(m_prefix);
            xsQName.setNamespaceURI(m_name.getNamespaceURI());
        } else {
            CharArrayReference local = m_name.getLocalName();
            int length = local.length();
            xsQName.allocate(length);
            char[]        str = xsQName.getArray(); /*::: no copy :::*/
            int           pos = xsQName.getOffset();
            assert (xsQName.getLength() >= length) : "Attribute::getName(): length invalid.";
            System.arraycopy(local.getArray(), local.getOffset(),
                             str, pos, length);
            xsQName.setPrefix(null);
            xsQName.setNamespaceURI(m_name.getNamespaceURI());
        }
    }

    /**
     * Return this node's kind or type.
     * @param str must be preallocated and is filled with the node kind name
     */
    public void getNodeKind(XSString str)
    {
        assert (str != null) : "Attribute::getNodeKind(): xsString is null.";
        str.attach(ATTRIBUTE_NODE_KIND);
    }

    /**
     * Release all the resources associated with this class. 
     */
    public void release() 
    {
        // The null test keeps a second release harmless when assertions are off.
        assert (m_value != null) : "Attribute::release(): m_value is null.";
        if (m_value != null) {
            m_value.release();
            m_value = null;
        }
    }

    /**
     * Is the value of this attribute complete?
     * @return true if the value is complete, false otherwise
     */
    public final boolean isComplete() {
        return m_isComplete;
    }

    /**
     * Merge another attribute node into this node, appending its value.
     * @param other another node to merge into this node 
     */
    public final void merge(Node other)
    {
        assert (other != null) : "Attribute::merge(): node is null.";
        assert (other instanceof Attribute) :
            "Attribute::merge(): node is not a attribute node.";

        Attribute attr = (Attribute)other;
        // Empty values add nothing, but the completion state is still taken from the other node.
        if (attr.m_value.length() > 0) {
            // The first merge copies the current value into a new buffer and releases the
            // original; later merges append to that same buffer.
            UnsyncStringBuffer accum = (m_isMerged) ? 
                (UnsyncStringBuffer)m_value : 
                new UnsyncStringBuffer(m_value.length() + attr.m_value.length()).append(m_value);
            if (!m_isMerged) {
                m_value.release();
                m_value = accum;
                m_isMerged = true;
            }
            accum.append(attr.m_value);
        }
        // Completion follows the last merged part.
        m_isComplete = attr.m_isComplete;
    }

    /** 
     * Returns the depth of this node.
     * @return the depth of this node in the hierachy (root depth is zero)
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * Get the item-type in which this node is to be presented.
     * @return the attribute type under which this node is manipulated
     */
    public final ItemType getItemType()
    {
        // Without a schema type the basic type code 2 is used.
        return new com.drabenix.xquery.compile.types.Attribute((m_name), (m_type != null) ?
            (AtomicType)ItemTypeFactory.getItemType(m_type) : BaseAtomicType.getBaseAtomicType(2));
    }

    /**
     * Does this node require atomic typing at compile time?
     * @return true if compile time atomizing required; false otherwise
     */
    public boolean isAtomizationRoot()
    {
        // An attribute is atomized whole at any depth, its value being its content.
        return true;
    }

    /**
     * Is this node atomizable?
     * @return true if this node can be atomized, false if it can not
     */
    public boolean isAtomizable()
    {
        return (m_depth == 0);
    }

    /**
     * Get the atomized type for this node, as checked by the compiler.
     * @return the type under which this node is manipulated; atomic type only
     */
    public final SchemaComponent getAtomizedType()
    {
        // Missing or untyped schema types are reported as untyped atomic.
        SchemaComponent typeInfo = (m_type != null) ? m_type :
            BasicTypes.XDT_UNTYPED_ATOMIC;
        if (m_type != null && AnalysisTools.isUntyped(typeInfo.getBasicType())) {
            typeInfo = BasicTypes.XDT_UNTYPED_ATOMIC;
        }
        return typeInfo;
    }

    /**
     * Get a debugging string representing this object.
     * @return string representing this object
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("attribute ");
        buffer.append((Object) m_name.getClarkForm());
        buffer.append(" [");
        buffer.append(m_nodeIndex);
        buffer.append("-");
        // The end index is shown only when the extent is set, not the maximum integer.
        if (m_extent != Integer.MAX_VALUE) {
            buffer.append(m_nodeIndex + m_extent);
        }
        buffer.append(",");
        buffer.append(m_value.getArray(), m_value.getOffset(), m_value.getLength());
        buffer.append("]");            
        return buffer.toString();
    }


    /**
     * Compare instances of this object for equality. 
     * @return true if the name, value and type of this item are the same
     * as those of another attribute node item.
     */
    public boolean equals(Object other) 
    {
        boolean res = false;
        if (other instanceof Attribute) {
            Attribute otherAt = (Attribute)other;
            // Names compare by identity, so equal names held in distinct QName objects are not
            // equal.
            res = (otherAt.m_name == m_name && 
                   otherAt.m_value.equals(m_value) && 
                   m_type == otherAt.m_type);
        }
        return res;
    }

    /**
     * Set completion status of this node.
     * @param status new value for completion status
     */
    public final void setIsComplete(boolean status)
    {
        m_isComplete = status;
    }

    /**
     * Set the name of this node.
     * @param name new name to set of this node
     */
    public final void setName(QName name)
    {
        m_name = name;
    }

    /**
     * Get the name of this node.
     * @return name of this node
     */
    public final QName getName()
    {
        return m_name;
    }

    /**
     * Set the value of this node.  The old value is released.
     * @param attrValue new value to set for this node
     */
    public final void setValue(TypedValue attrValue)
    {
        if (m_value != null) {
            m_value.release();
        }
        // The new value is copied, so the caller keeps ownership of the argument.
        m_value = attrValue.copy(false);
        m_isMerged = false;
    }

}
