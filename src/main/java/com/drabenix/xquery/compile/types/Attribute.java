package com.drabenix.xquery.compile.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * This implementation of <code>ItemType</code> represents item types derived
 * attributes, including generic instance, i.e., attribute(), and attribute(xs:int).<p>
 */
public class Attribute extends KindTest {

    /**
     * Generic (untyped) type.
     */
    public static final Attribute ATTRIBUTE = new Attribute();

    /**
     * Default constructor for generic types.
     */
    public Attribute() {
        // The generic attribute has no name and an untyped atomic type; isBaseOf treats exactly
        // this pair as matching every attribute.
        m_atomicType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
    }

    /**
     * Convenience method for atomic types.
     */
    public Attribute(QName nodeName, int atomicType) {
        this(nodeName, BaseAtomicType.getBaseAtomicType(atomicType));
    }

    /**
     * Constructor for atomic types.
     */
    public Attribute(QName nodeName, AtomicType atomicType) {
        this.m_nodeName = nodeName;
        this.m_atomicType = atomicType;
    }

    /**
     * See superclass
     */
    public final long getUniqueId(QueryRuntime qr) {
        // Kind 2 keeps attribute ids apart from other kinds; a missing name or type adds 0 to the
        // id.
        return ItemTypeFactory.createUniqueId(2,
                m_nodeName != null ? m_nodeName.getUniqueId() : 0,
                m_atomicType != null ? m_atomicType.getTypeComponent().getUniqueId() : 0);
    }

    public SchemaComponent getTypeComponent() {
        return m_atomicType.getTypeComponent();
    }

    public final QName getComponentName() {
        return m_nodeName;
    }

    public final SchemaComponent getType() {
        return m_atomicType.getSchemaComponent();
    }

    public boolean isUserDefined() {
        return m_atomicType.isUserDefined();
    }

    /**
     * This method tests on a descending path to root.
     * Determines the lowest common ancestor given two item types.<p>
     * 
     * If the node names differ in both directions, the result has no name;
     * otherwise the name is kept and only the atomic types are compared.<p>
     * 
     * For comparing atomic types, we have the following.<p>
     * 
     * 1. If derived or same, then return derived type component.<br>
     * 2. If other type derived from this this, then return this type component.<br>
     * 3. Otherwise, return lowest common ancestor.<br>
     */
    protected final KindTest determineCommonality( KindTest kindTest ) {

        // The caller must pass an Attribute, or the cast fails.
        final Attribute ao = (Attribute)kindTest;

        // First case is when object node names differ
        if( (m_nodeName != null) && 
             ((ao.m_nodeName == null) || !m_nodeName.matches( ao.m_nodeName )) ) {

            // Names differ in both directions, so the name is dropped
            if( (ao.m_nodeName != null) && !ao.m_nodeName.matches( m_nodeName ) ) {

                // Second case get the atomic types
                AtomicType type;

                // Determine lowest atomic type
                if( (ao.m_atomicType == m_atomicType) || m_atomicType.isDerivedFrom( ao.m_atomicType ) ) {
                    // this atomic type is derived from the other one
                    type = ao.m_atomicType;
                }
                else if( ao.m_atomicType.isDerivedFrom( m_atomicType ) ) {
                    // other atomic type is derived from this one
                    type = m_atomicType;
                }
                else {
                    // find lowest common ancestor
                    type = (AtomicType)m_atomicType.lowestCommonAncestor( ao.m_atomicType );
                }

                // The result is an unnamed Attribute carrying the common atomic type.
                return new Attribute( null, type );
            }
            else if( (ao.m_atomicType == m_atomicType) || m_atomicType.isDerivedFrom( ao.m_atomicType ) ) {

                // this atomic type is derived from the other one
                return ao;
            }
            else if( ao.m_atomicType.isDerivedFrom( m_atomicType ) ) {

                // other atomic type is derived from this one
                return new Attribute( ao.m_nodeName, m_atomicType );
            }

            // find lowest common ancestor between both atomic types.
            return new Attribute( ao.m_nodeName, (AtomicType)m_atomicType.lowestCommonAncestor( ao.m_atomicType ) );
        }
        // Case 1. if the atomic types are derived, then return the
        // derived type component.
        else if( (ao.m_atomicType == m_atomicType) || ao.m_atomicType.isDerivedFrom( m_atomicType ) ) {

            // other atomic type is derived from this one
            return this;
        }
        else if( m_atomicType.isDerivedFrom( ao.m_atomicType ) ) {

            // this atomic type is derived from other atomic type
            return new Attribute( m_nodeName, ao.m_atomicType );
        }

        // using non-zero value name, find lowest common ancestor on atomic type
        return new Attribute( m_nodeName, (AtomicType)m_atomicType.lowestCommonAncestor( ao.m_atomicType ) );
    }

    /**
     * Returns the name associated with this attribute type, or null if anonymous.
     * @return qualified name
     */
    public QName getNodeName() {
        return m_nodeName;
    }

    public final ItemType fnDataItemType(QueryRuntime rt, CharSequence lexical) {
        return m_atomicType;
    }

    /**
     * Returns Expanded-QName if the atomic type is not anonymous.
     * @return qualified name
     */
    public QName getTypeName() {
        return m_atomicType.getTypeName();
    }

    public int getNodeType() {
        return 2;
    }

    /**
     * Returns true if this <code>ItemType</code> instance is a descendant node
     * type of <code>baseType</code>; otherwise, <code>false</code>.<p>
     * 
     * This method is used to determine if a pre-conditional attribute type is
     * derived from more generic base type, e.g., <code>attribute(*, xs:int)</code> is 
     * derived from <code>attribute(*, xs:anySimpleType)</code>.<p>
     * 
     * @param itemType the <code>ItemType</code> of the node test
     * to verify the pre-condition type constraint.
     * @return true if the described type is a base of this node type, false otherwise.
     */
    protected boolean isBaseOf(final ItemType itemType) {

        assert itemType != null : "Attribute::isBaseOf(): itemType is null.";

        boolean result = false;

        // Perform check on node type.
        if (itemType.getNodeType() == 2) {

            // Next perform check on node name, then atomic type.
            assert itemType instanceof Attribute :
                "Attribute::isBaseOf(): base node type is attribute but node is not an attribute.";

            Attribute attribute = (Attribute) itemType;

            // Check for untyped/null name pre-condition
            if (m_nodeName == null &&
                    m_atomicType == BaseAtomicType.XDT_UNTYPED_ATOMIC) {

                result = true;
            } // If the atomic type is untyped, then check name
            else if (m_nodeName != null &&
                    m_atomicType == BaseAtomicType.XDT_UNTYPED_ATOMIC) {

                // With an untyped atomic type only the name is compared; an anonymous candidate
                // never matches a named test.
                result = ((attribute.m_nodeName != null) && m_nodeName.matches(attribute.m_nodeName)) ? true : false;
            } // Otherwise, perform a full check; a null name matches any name
            else {

                // A null name accepts any name; the candidate's atomic type must derive from this
                // one. && binds tighter than ||, so a null name skips only the name test.
                result =
                        (m_nodeName == null || (attribute.m_nodeName != null) && m_nodeName.matches(attribute.m_nodeName)) &&
                        (attribute.m_atomicType.isDerivedFrom(m_atomicType)) ? true : false;
            }
        }

        return result;
    }

    /**
     * Returns true if this <code>ItemType</code> matches the argument
     * <code>ItemType</code>, i.e., the <code>ItemType</code> of a node test. This method
     * is used to determine if a node test matches this pre-condition type represented
     * this instance of <code>ItemType</code>.<p>
     * 
     * @param otherItemType the <code>ItemType</code> of the node test
     * to verify the pre-condition type constraint.
     * @return ther <code>ItemType</code> is correctly subtyped, false otherwise.
     */
    public boolean matches(final ItemType otherItemType) {
        // Also tried against the atomic type alone, so an atomic test such as xs:int can accept an
        // attribute of that type.
        return otherItemType.isBaseOf(this) || otherItemType.isBaseOf(m_atomicType);
    }

    /**
     * Returns true if this <code>ItemType</code> is derived from
     * <code>otherItemType</code>; <code>false</code> otherwise.
     * @param otherItemType the desired <code>ItemType</code>.
     * @return this <code>ItemType</code> is derived from <code>other</code>
     */
    public boolean isDerivedFrom(final ItemType otherItemType) {
        return otherItemType.isBaseOf(this);
    }

    public int getBasicType() {
        int basicType = m_atomicType.getBasicType();

        // A basic type of 2 is reported as 4 for attributes; every other basic type passes through
        // unchanged.
        return (basicType == 2) ? 4 : basicType;
    }

    private static final CharArrayReference ATTRIBUTE_LITERAL = new CharString("attribute");

    public void writeLexicalForm(final Writer writer) throws IOException {

        // Produces attribute(), attribute(name), attribute(name,type) or attribute(*,type) in
        // Clark form; the name comes before the type.
        writer.write(ATTRIBUTE_LITERAL.getArray(), ATTRIBUTE_LITERAL.getOffset(), ATTRIBUTE_LITERAL.getLength());
        writer.write('(');

        if (m_nodeName != null) {

            final CharArrayReference clarkForm = m_nodeName.getClarkForm();

            writer.write(clarkForm.getArray(), clarkForm.getOffset(), clarkForm.getLength());

            if (m_atomicType != null) {
                writer.write(',');
                m_atomicType.writeLexicalForm(writer);
            }
        } else if (m_atomicType != null) {

            writer.write('*');
            writer.write(',');
            m_atomicType.writeLexicalForm(writer);
        }

        writer.write(')');
    }

    public boolean equals(Attribute obj) {

        // Both the node names and the atomic types are compared, so attributes with
        // different names are not equal.
        return (m_nodeName == obj.m_nodeName ||
                m_nodeName != null &&
                obj.m_nodeName != null &&
                m_nodeName.equals(obj.m_nodeName)) &&
                (m_atomicType == obj.m_atomicType ||
                m_atomicType != null &&
                obj.m_atomicType != null &&
                m_atomicType.equals(obj.m_atomicType));
    }

    public boolean equals(Object obj) {

        return obj instanceof Attribute ? equals((Attribute) obj) : false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("attribute(");
        // Unlike writeLexicalForm this leaves out the name and needs a non-null atomic type.
        buffer.append(m_atomicType.toString());
        buffer.append(")");

        return buffer.toString();
    }
    //
    //  The name of associated with this attribute, e.g., a*.
    //
    private QName m_nodeName;
    //
    // This field contains an assumed atomic type (never abstract);
    // it is the name and data item describing the atomic type,
    // e.g., xs:anySimpleType.
    //
    private AtomicType m_atomicType;

    static Class attributeClass;

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
