package com.drabenix.xquery.compile.types;

import com.drabenix.validation.SchemaComponent;

/**
 * UserAtomicType.java Represents user atomic specialized types.
 * @see BaseAtomicType
 */
public class UserAtomicType extends BaseAtomicType
{
    /**
     * Creates an user atomic type from a validation simpleType.
     * @param simpleType The validation simpleType representing this user atomic type.
     */
    public UserAtomicType (SchemaComponent simpleType)
    {
        // User atomic types always pass true for the base flag that the resolvers otherwise
        // compute.
        super(simpleType, true);
    }
}
