package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 * UnresolvedItemType.java Container of an unresolved documentType.
 */
public class UnresolvedItemType implements ResolvableItemType
{
    protected int m_nodeType;
    protected XSQName m_structuralType;
    protected XSQName m_dataType;
    protected boolean m_isNillable;

    /**
     * Creates an unresolved documentType having no data type.
     * @param nodeType Node type.
     * @param name The unresolved name of the structural type.
     */
    public UnresolvedItemType (int nodeType, XSQName name)
    {
        this (nodeType, name, null, false);
    }

    /**
     * Creates an unresolved documentType having a structural and a data type.
     * @param nodeType Node type.
     * @param structuralName Name of the object (element, attribute) or of a tagged type containing it.
     * @param dataName	Name of the data type.
     */
    public UnresolvedItemType (int nodeType, XSQName structuralName, XSQName dataName)
    {
        this (nodeType, structuralName, dataName, false);
    }

    /**
     * Creates an atomic unresolved type. It is a type destined to be
     * resolved against a data model schema.
     * @param nodeType Node type.
     * @param structuralName The unresolved name containing the type structure (element, attribute, ...).
     * @param dataName	Name of the data type.
     * @param isNillable True if nillable.
     */
    public UnresolvedItemType (int nodeType, XSQName structuralName, XSQName dataName, boolean isNillable)
    {
        m_nodeType     = nodeType;
        m_structuralType = structuralName;
        m_dataType     = dataName;
        m_isNillable   = isNillable;
    }

    /**
     * Writes the lexical form of this item type.
     * @param out The stream to write the lexical form to.
     * @see com.drabenix.xquery.compile.types.ItemType#writeLexicalForm(java.io.Writer)
     */
    public void writeLexicalForm( Writer out ) throws IOException
    {
        // The data type is written; an instance built without a data name writes its structural name.
        XSQName name = m_dataType != null ? m_dataType : m_structuralType;
        if( name != null ) out.write( name.toString() );
    }

    /**
     * Resolves the names to a machine-oriented representation of an item type.
     * @see com.drabenix.xquery.compile.types.ResolvableItemType#resolve()
     */
    public ItemType resolve() throws TLException
    {
        StaticContext sContext = StaticContext.getInstance();
        // Node type 1 (element) passes true to resolve, any other kind passes false; the
        // structural name is optional.
        QName prefixedName = m_structuralType == null ? null : sContext.resolve( m_structuralType, m_nodeType == 1 );
        QName nsName;

        // Without an explicit data type, the default depends on the node kind: elements get
        // xs:anyType, attributes (2) xs:anySimpleType, anything else xs:string.
        if( m_dataType == null ) {
            switch( m_nodeType ) {
                case 1:
                    nsName = BaseAtomicType.XS_ANY_TYPE.getTypeName();
                    break;
                case 2:
                    nsName = BaseAtomicType.XS_ANY_SIMPLE_TYPE.getTypeName();
                    break;
                default:
                    nsName = BaseAtomicType.XS_STRING.getTypeName();
                    break;
            }
        } else nsName  = sContext.resolve( m_dataType, true );

        ItemType type = ItemTypeFactory.getItemType( sContext, m_nodeType, nsName, prefixedName );
        // An unknown type is logged at level 2, not thrown, and null is returned, so callers must
        // check the result.
        if( type == null ) sContext.log( 2, TypeException.unknownType(nsName.toString()) );
        return type;
    }
}
