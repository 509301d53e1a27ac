package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

/**
 * UnresolvedElement.java Container of a element unresolved type.
 */
public class UnresolvedElement extends Element
{
    /**
     * Creates an element unresolved type.
     * @param name The unresolved name of the element.
     */
    public UnresolvedElement (QName name)
    {
        // The element starts out typed as xs:anyType until resolve replaces it with the declared
        // type.
        super (name, BasicTypes.XS_ANY_TYPE);
    }

    /**
    * Same as UnresolvedType.
    * @see UnresolvedType#resolve()
    */
    public ItemType resolve() throws TLException
    {
        StaticContext sContext = StaticContext.getInstance();
        ValidationDocument in_scope_schema = sContext.getInScopeSchemas();
        com.drabenix.validation.Element element = in_scope_schema.getElement( getNodeName(), null );
        // When the element is unknown, the error is reported and the anyType placeholder stays;
        // this is still returned, unless error throws.
        if( element == null )
            StaticContext.getInstance().error( TypeException.unknownElement(getNodeName().toString()) );
        else m_type = element.getBase();
        return this;
    }
}
