package com.drabenix.xquery.compile.types;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.dynamic.TypeUtility;

import java.io.IOException;
import java.io.Writer;

/**
 * Atomic schema type definitions.
 */
public abstract class AtomicType extends ItemType {

    /**
     * Internal constructor.
     * 
     * @param type the atomic type.
     */
    protected AtomicType( SchemaComponent  type, boolean isUserDefined ) {
        // The component is required: equality, ids, names and basic types all read it without a
        // null check.
        m_type = type;
        m_isUserDefined = isUserDefined;
    }
    
    /**
     * Returns the name of the atomic type component if
     * it is not anonymous.
     * @return qualified name
     */
    public final QName getComponentName() {
        return m_type.getName();
    }
    
    public SchemaComponent getTypeComponent() {
        return m_type;
    }

    /**
     * Every atomic type is an ItemType.
     * @return true
     */
    public boolean isType() {
    	return true;
    }
    
    /**
     * Returns the schema component.
     * @return schema component.
     */
    public final SchemaComponent getSchemaComponent() {
        
        return m_type;
    }
    
    public boolean equals(AtomicType obj) {
        
        // Equality is delegated to the schema component, so two wrappers of the same component are
        // equal even if they are distinct objects.
        return obj.m_type.equals(m_type);
    }
    
    /**
     * See superclass.  Unique id for atomic type is the unique id of
     * the schema type.
     */
    public final long getUniqueId(QueryRuntime rt) {
        
        return m_type.getUniqueId();
    }
    
    /**
     * Returns the expanded-QName of the atomic type component.
     * @return qualified name
     */
    public final QName getTypeName() {
        
        return m_type.getName();
    }
    
    public final int getNodeType() {
        
        // A fixed node kind for every atomic type; Attribute reports 2 and isBaseOf tests 1 for
        // elements, so 16 must stay distinct from those.
        return 16;
    }
    
    public final boolean isNode() {
        
        return false;
    }
    
    public final int getBasicType() {
        
        return m_type.getBasicType();
    }
    
    /**
     * Tests to see if the <code>atomicType</code>'s base type constraint is a 
     * descendant of <code>baseType</code>'s base type constraint or 
     * same.<p>
     * 
     * For example, given two schema types <code>baseType</code> (B) and <code>derivedType</code> (D),
     * where D in a substitution group of B and a test of 
     * <code>element(*, B)</code> is being matched against an element
     * user defined type D, ({@link AtomicType#isBaseOf(Element)} returns <code>true</code>.  When a 
     * direct test of <code>element(*, D)</code> against an element user defined type D is made, 
     * {@link AtomicType#matches(Element)} returns <code>true</code> and 
     * {@link AtomicType#isBaseOf(Element)} returns <code>false</code> (comparing schema object type is the same).  
     * When a test <code>element(*, B)</code> is made against an element with user defined type B, 
     * the {@link AtomicType#matches(Element)} is <code>true</code>.
     * 
     * @param otherItemType the item type to test.
     * @return true if the described type is a base of this atomic type, false otherwise.
     */
    protected boolean isBaseOf(ItemType otherItemType) {
        
        // A non-node is assumed to be an AtomicType; any other non-node ItemType would fail the
        // cast here.
        if( !otherItemType.isNode() ) {
            
            AtomicType atomicType = (AtomicType)otherItemType;
            
            // can't just compare for equality, need to check the valid derivations
            // of atomic type constraint, i.e., schema objects
            return atomicType.m_type.isDerivedFrom( m_type );
        }
        else if( otherItemType.getNodeType() == 1 ) {
            
            // An element matches when its type is derived from this atomic type.
            return((Element)otherItemType).getType().isDerivedFrom( m_type );
        }
        
        // Node kinds other than element, such as attributes, are never derived from an atomic
        // type.
        return false;
    }

    /**
     * Returns <code>true</code> if the <code>otherItemType</code> matches
     * this atomic type; <code>false</code> otherwise.<p>
     * 
     * For example, given two schema types <code>baseType</code> (B) and <code>derivedType</code> (D),
     * where D in a substitution group of B and a test of 
     * <code>element(*, B)</code> is being matched against an element
     * user defined type D, ({@link AtomicType#isBaseOf(Element)} returns <code>true</code>.  When a 
     * direct test of <code>element(*, D)</code> against an element user defined type D is made, 
     * {@link AtomicType#matches(Element)} returns <code>true</code> and 
     * {@link AtomicType#isBaseOf(Element)} returns <code>false</code> (comparing schema object type is the same).  
     * When a test <code>element(*, B)</code> is made against an element with user defined type B, 
     * the {@link AtomicType#matches(Element)} is <code>true</code>.
     */
    public boolean matches( final ItemType otherItemType ) {

        // Item.ITEM is compared by identity as the top type, so it matches without consulting
        // isBaseOf.
        return( (otherItemType == Item.ITEM) || otherItemType.isBaseOf( this ) );
    }

    /**
     * Returns <code>true</code> if this <code>ItemType</code> is derived from
     * <code>otherItemType</code>; <code>false</code> otherwise, i.e., the complement of 
     * {@link ItemType#isBaseOf(ItemType)}. Unlike {@link AtomicType#matches(ItemType)} 
     * this method returns <code>false</code> if an element user defined type D
     * is matched against <code>element(*, B)</code> or the opposite for the schema
     * definition described in {@link AtomicType#matches(ItemType)}.
     */
    public final boolean isDerivedFrom( final ItemType otherItemType ) {

        // Item is the top type
        return( (otherItemType == Item.ITEM) || 
                 (!otherItemType.isNode() && m_type.isDerivedFrom( ((AtomicType)otherItemType).m_type ) ) );
    }

    /**
     * Returns true if this atomic type is promotable to atomic type represented
     * by <code>itemType</code>.
     */
    public final boolean isPromotableTo( final ItemType itemType ) {
        
        // Node types are never promotion targets, and their basic type is not read.
        boolean isPromotableTo = !itemType.isNode();
        
        if( isPromotableTo ) {
            
            final int myBasicType = m_type.getBasicType();
            final int otherBasicType = itemType.getBasicType();
        
            // This is slightly different from calculating commonality.  
            // Xdt:untypedAtomic is promotable to other types.
            isPromotableTo = AnalysisTools.isUntyped(myBasicType) || 
                             (AnalysisTools.lowestCommonAncestor( myBasicType, otherBasicType ) == otherBasicType);
        }
        
        return isPromotableTo;
    }
    
    /**
     * Returns the lowest common ancestor between this atomic type and
     * the <code>otherItemType</code>.
     */
    public ItemType lowestCommonAncestor( final ItemType otherItemType ) {
        
        final int otherBasicType = otherItemType.getBasicType();
        
        // A basic type of 1 on the other side widens the result to Item.ITEM, since no atomic base
        // type covers it.
        return otherBasicType == 1 ? Item.ITEM :
                BaseAtomicType.getBaseAtomicType( 
                        AnalysisTools.lowestCommonAncestor( m_type.getBasicType(), otherBasicType ) );
    }
    
    /**
     * See superclass
     */
    public void writeLexicalForm( final Writer writer ) throws IOException {
        
        TypeUtility.writeTypeLexical( m_type.getName(), writer );
    }
    
    /**
     * Returns true if this atomic type <code>m_type</code> is a user defined type.
     * User defined type definitions are those not defined in the W3C schema, e.g.,
     * <code>anySimpleType</code>, ..., <code>NCName</code>.
     * @return whether this is a user defined type or not.
     */
    public final boolean isUserDefined() {
        
        return m_isUserDefined;
    }
    
    public boolean equals( final Object obj ) {

        // Objects that are not AtomicType compare unequal rather than throwing.
        return( obj instanceof AtomicType ? equals( (AtomicType)obj ) : false );
    }
    
    public String toString() {
        
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        
        try {
            
            writeLexicalForm( buffer );
        }
        catch( final IOException ioException ) {
            
            // The buffer is in memory, so an IOException is treated as impossible and only checked
            // when assertions are on.
            assert false;
        }
        
        return buffer.toString();
    }
    
    
    
    /**
     * The atomic type schema component.
     */
    protected SchemaComponent m_type;
    
    /**
     * Indicates that this atomic type is a user defined type.
     */
    protected boolean m_isUserDefined;

    static Class atomicTypeClass;

    static Class classForName(String s)
    {
	try { return Class.forName(s); }
	catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
