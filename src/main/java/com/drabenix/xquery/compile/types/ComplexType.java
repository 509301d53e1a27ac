package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 *      The ComplexType is the item type based on a schema complex type.
 */
public class ComplexType extends ItemType
{

    /**
     *      The type as of the schema.
     */
    private final com.drabenix.validation.ComplexType m_schemaComponent;

    /**
     *      Constructs an item type for a schema complex type.
     *
     *      @param complexType the schema complex type
     */
    public ComplexType(SchemaComponent complexType)
    {
        assert complexType != null : "ComplexType(): schemaComponent is null.";
        // The cast fails with ClassCastException if the component is not a schema complex type.
        m_schemaComponent =
            (com.drabenix.validation.ComplexType)complexType;
    }

    /**
     *      Returns the globally unique object ID.
     *
     *      @param runtime the query runtime
     *      @return the globally unique object ID
     */
    public final long getUniqueId(QueryRuntime runtime)
    {
        return m_schemaComponent.getUniqueId();
    }

    /**
     *      Returns the schema component on which this item type is based if
     *      any.
     *
     *      @return the schema component on which this item type is based; null
     *              if the item type is not based on a schema component
     */
    public SchemaComponent getTypeComponent()
    {
        return m_schemaComponent;
    }

    /**
     *      Returns the node type corresponding to the node modeled by this
     *      type.
     *
     *      @return the node type
     */
    public final int getNodeType()
    {
        return 17;
    }

    /**
     *      Returns the component name (for a Type it is the type name and can
     *      be null).
     *
     *      @return the component name; null if it is not defined for the item
     *              type
     */
    public final QName getComponentName()
    {
        return m_schemaComponent.getName();
    }

    /**
     *      Returns whether itemType represents an XDM type, namely a data or
     *      schema component.
     *
     *      @return whether this type represents an XDM type
     */
    public boolean isType()
    {
        return true;
    }

    /**
     *      Returns whether this dynamic item type matches a particular type.
     *
     *      @param itemType the other item type
     *      @return whether this item type matches a particular type
     */
    public final boolean matches(ItemType itemType)
    {
        return isDerivedFrom(itemType);
    }

    /**
     *      Returns whether this dynamic item type is the same as or derived
     *      from a particular type.
     *
     *      @return whether this dynamic item type is derived from a particular
     *              type
     */
    public final boolean isDerivedFrom(ItemType itemType)
    {
        assert itemType != null : "ComplexType::isDerivedFrom(): " +
            "otherItemType is null.";
        SchemaComponent otherType = itemType.getTypeComponent();
        // A type with no schema component, such as a kind test, is never a match. The identity
        // check spares the walk of the derivation chain when both sides are the same component.
        return (otherType != null) &&
            ((m_schemaComponent == otherType) ||
            (m_schemaComponent.isDerivedFrom(otherType)));
    }

    /**
     *      Returns whether this dynamic item type is base-of some other
     *      dynamic item type.
     *
     *      @param itemType the reference type
     *      @return whether this type is the basetype of some other type
     */
    protected final boolean isBaseOf(ItemType itemType)
    {
        assert itemType != null : "ComplexType::isDerivedFrom(): " +
            "derivedItemType is null.";
        SchemaComponent otherType = itemType.getTypeComponent();
        // This is the mirror of isDerivedFrom: the argument must derive from this type, not the
        // other way round.
        return (otherType != null) &&
            ((m_schemaComponent == otherType) ||
            (otherType.isDerivedFrom(m_schemaComponent)));
    }

    /**
     *      Returns whether this dynamic item type can represent node items.
     *
     *      @return whether this dynamic item type can represent node items
     */
    public final boolean isNode()
    {
        return true;
    }

    /**
     *      Returns whether this dynamic item type is promotable to another
     *      type.
     *
     *      @param itemType the reference type
     *      @return whether this type is promotable to another type
     */
    public final boolean isPromotableTo(ItemType itemType)
    {
        return false;
    }

    /**
     *      Returns the lowest common ancestor type in the type derivation
     *      hierarchy.
     *
     *      @param itemType the other item type
     *      @return the lowest common ancestor type
     */
    public final ItemType lowestCommonAncestor(ItemType itemType)
    {
        // Passing null fails here with a NullPointerException, because nothing checks for it. Any
        // type without a schema component falls straight through to xs:anyType.
        SchemaComponent otherType = itemType.getTypeComponent();
        if (otherType != null)
        {
            if (m_schemaComponent.isDerivedFrom(otherType))
            {
                return itemType;
            } else if (otherType.isDerivedFrom(m_schemaComponent))
            {
                return this;
            }

            //
            //  Walk up both derivation chains in turn looking for a common
            //  base.
            //
            SchemaComponent leftType = m_schemaComponent;
            SchemaComponent rightType = otherType;
            while ((leftType != null) && (rightType != null))
            {
                // Each pass moves both chains up one level and tests each new base against the
                // other chain. This finds a common base even when the two chains have different
                // depths. The loop stops when either chain runs past its root, and then returns
                // xs:anyType.
                leftType = leftType.getBase();
                if (rightType.isDerivedFrom(leftType))
                {
                    // A new wrapper is created on each call, so results for the same base are
                    // equal only by schema component, not by reference.
                    return new ComplexType(leftType);
                }
                rightType = rightType.getBase();
                if (leftType.isDerivedFrom(rightType))
                {
                    return new ComplexType(rightType);
                }
            }
        }
        // xs:anyType is the fallback when no common schema base is found. It is the top of the
        // derivation hierarchy.
        return BaseAtomicType.XS_ANY_TYPE;
    }

    /**
     *      Returns the basic type of this XDM component.
     *
     *      @return the basic type of this XDM component
     *      @see    com.drabenix.util.xml.DataTypes
     */
    public final int getBasicType()
    {
        // 1 is the xs:anyType slot in BASE_ATOMIC_TYPES. BaseAtomicType.fnDataItemType tests this
        // same value to choose untypedAtomic.
        return 1;
    }

    /**
     *      Returns the name of the type as a QName.
     *
     *      @return the name of the type as a QName
     */
    public final QName getTypeName()
    {
        return m_schemaComponent.getName();
    }

    /**
     *      Writes out the ComplexType in lexical form to a writer.
     *
     *      @param writer the writer
     */
    public void writeLexicalForm(Writer writer) throws IOException
    {
        CharArrayReference clarkForm =
            m_schemaComponent.getName().getClarkForm();
        writer.write(clarkForm.getArray(), clarkForm.getOffset(),
            clarkForm.getLength());
    }

    /**
     *      Returns the item type resulting from atomization (dynamically).
     *
     *      @return the item type resulting from atomization
     */
    public final ItemType fnDataItemType(QueryRuntime runtime,
        CharSequence content) throws TLException
    {
        // Element-only content cannot be atomized and is reported as an error. Simple content
        // keeps this type. Mixed or empty content, and the path after an error that does not
        // throw, yield xdt:untypedAtomic.
        if (m_schemaComponent.isComplexContent() &&
            !(m_schemaComponent.isMixed()))
        {
            runtime.error(TypeException.complexContentAtomization(content.
                toString(), m_schemaComponent.toString()));
        } else if (m_schemaComponent.isSimpleContent())
        {

            //
            //  If the content type is simple, then that's it.
            //
            return this;
        }

        //
        //  Otherwise it is xdt:untypedAtomic (regardless).
        //
        return BaseAtomicType.XDT_UNTYPED_ATOMIC;
    }

    /**
     *      Returns the resolved function parameter type.
     *
     *      @return the resolved function parameter type
     */
    public ItemType resolve() throws TLException
    {
        return this;
    }

    /**
     *      Returns whether an item type is user-defined.
     *
     *      @return whether this type is user-defined
     */
    public boolean isUserDefined()
    {
        // Every complex type counts as user-defined, unlike the built-in atomic constants.
        return true;
    }

    /**
     *      Returns the string representation of a ComplexType.
     *
     *      @return the string representation of a ComplexType
     */
    public String toString()
    {
        return m_schemaComponent.getName().getClarkForm().toString();
    }
}
