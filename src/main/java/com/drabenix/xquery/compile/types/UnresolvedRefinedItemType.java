package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * UnresolvedRefinedItemType.java Container of a documentType unresolved in its semantics.
 */
public class UnresolvedRefinedItemType extends UnresolvedItemType
{
    /**
     * Create the unresolved refinement and the refined documentType descriptions.
     * @param nodeType The node type (element/attribute).
     * @param propertyName The name of the refined property: details, price, ...
     * @param refinement The list of names representing the refinement:
     * e.g. a:car..b:otCar..c:suv..d:vintageCar..
     */
    public UnresolvedRefinedItemType ( int nodeType, XSQName propertyName, List refinement )
    {
        super (nodeType, propertyName);
        // The refinement path must hold at least one name, e.g. a:car..b:otCar.
        assert refinement != null && refinement.size() > 0 : "UnresolvedItemType(): refinement is empty.";
        m_refinement = refinement;
    }

    /**
     * Resolves this unresolved refined documentType.
     * @see com.drabenix.xquery.compile.types.ResolvableItemType#resolve()
     */
    public ItemType resolve () throws TLException
    {
        StaticContext sContext = StaticContext.getInstance();
        // The whole refinement path is resolved step by step from the global context; a null
        // result means some step failed.
        SchemaComponent resolved = SchemaContext.resolveContext( sContext, m_refinement.iterator() );

        // No refined component was found.
        if( resolved == null ) {
            // Failure is logged, not thrown, and null is returned.
            sContext.log( 2, TypeException.unknownType (m_refinement.toString()) );
            return null;
        }

        // Class id 1 gives an element, 3 a complex type and 4 an atomic type; any other kind of
        // component resolves to null without logging.
        switch( resolved.getClassId() ) {
            case SchemaComponent.ELEMENT:
                return new Element( resolved.getName(), resolved.getBase() );
            case SchemaComponent.COMPLEX_TYPE:
                return new ComplexType( resolved );
            case SchemaComponent.SIMPLE_TYPE:
                // The flag is true only when the component has a base sharing its basic type.
                return new BaseAtomicType (
                    resolved,
                    resolved.getBase() != null &&
                    resolved.getBasicType() == resolved.getBase().getBasicType() );
            default:
                return null;
        }
    }

    /**
     * Writes the lexical form of this item type.
     * @param out The stream to write the lexical form to.
     * @see com.drabenix.xquery.compile.types.ItemType#writeLexicalForm(java.io.Writer)
     */
    public final void writeLexicalForm( Writer out ) throws IOException
    {
        // There is no lexical form.
    }

    protected List m_refinement;
}
