package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 *      A named attribute group: a set of attribute uses and an optional
 *      attribute wildcard, kept as an attribute model.
 */
public class AttributeGroup extends SchemaComponent
{
    /**
     *      Constructs an attribute group.
     *
     *      @param name the group name
     *      @param model the attribute uses of the group
     */
    public AttributeGroup(QName name, AttributeModel model)
    {
        super(ATTRIBUTE_GROUP, name, null);
        // The group's uses live in the component's attribute model; a group has no base type,
        // hence the null.
        setAttributeModel(model);
    }
}
