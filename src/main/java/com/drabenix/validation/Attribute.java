package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 *      An attribute declaration. Its base is its simple type.
 */
public class Attribute extends SchemaComponent
{
    /**
     *      Constructs an attribute declaration without a type.
     *
     *      @param name the attribute name
     */
    public Attribute(QName name)
    {
        super(ATTRIBUTE, name, null);
    }

    /**
     *      Constructs an attribute declaration.
     *
     *      @param name the attribute name
     *      @param type the simple type
     */
    public Attribute(QName name, SchemaComponent type)
    {
        super(ATTRIBUTE, name, type);
    }

    /**
     *      Returns the basic type of the attribute's type; an untyped
     *      attribute is xs:anySimpleType.
     *
     *      @return the type id
     */
    public int getBasicType()
    {
        // Only a typed attribute defers to SchemaComponent; an attribute built without a type
        // returns the fixed id 2.
        return getBase() != null ? super.getBasicType() : 2;
    }
}
