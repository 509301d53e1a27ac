package com.drabenix.validation;

/**
 *      The type annotation of an attribute or text value, as assigned by
 *      validation: the schema type whose value space the value belongs to.
 */
public class TypeAnnotation implements Cloneable
{
    /**
     *      Constructs an empty annotation.
     */
    public TypeAnnotation()
    {
    }

    /**
     *      Constructs a copy of an annotation.
     *
     *      @param annotation the annotation to copy
     */
    public TypeAnnotation(TypeAnnotation annotation)
    {
        assert annotation != null : "TypeAnnotation::TypeAnnotation(): annotation is null.";
        // Copies only the schema type. A subclass instance passed here loses its own data.
        m_schemaType = annotation.m_schemaType;
    }

    /**
     *      Returns the schema type.
     *
     *      @return the type, null if none is assigned
     */
    public SchemaComponent getSchemaType()
    {
        return m_schemaType;
    }

    /**
     *      Sets the schema type.
     *
     *      @param schemaType the type
     */
    public void setSchemaType(SchemaComponent schemaType)
    {
        m_schemaType = schemaType;
    }

    /**
     *      Returns the built-in type id of the schema type; an annotation
     *      without a type stands for xdt:untypedAtomic.
     *
     *      @return the type id
     */
    public int getBasicType()
    {
        // A component whose basic type is unset yields 0, not this default.
        return m_schemaType != null ? m_schemaType.getBasicType() : 4;
    }

    /**
     *      Returns a copy of the annotation, of the same class; the data of a
     *      subclass is shared with the original.
     *
     *      @return the copy
     */
    public TypeAnnotation copy()
    {
        try
        {
            // clone is shallow: the copy shares the schema type and whatever the subclass fields
            // refer to.
            return (TypeAnnotation) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while this class implements Cloneable, unless a subclass's clone
            // throws it.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     *      Clears the annotation for reuse.
     */
    public void reset()
    {
        m_schemaType = null;
    }

    private SchemaComponent m_schemaType;
}
