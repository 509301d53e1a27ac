package com.drabenix.validation;

/**
 *      The type annotation of an element: the type it was validated against.
 *      Subclasses add application data and must clear it in {@link #reset()}.
 */
public class ElementAnnotation extends TypeAnnotation
{
    /**
     *      Constructs an empty annotation.
     */
    public ElementAnnotation()
    {
    }

    /**
     *      Constructs a copy of an annotation.
     *
     *      @param annotation the annotation to copy
     */
    public ElementAnnotation(ElementAnnotation annotation)
    {
        super(annotation);
    }

    /**
     *      Returns the built-in type id; an element without a type is
     *      xs:anyType.
     *
     *      @return the type id
     */
    public int getBasicType()
    {
        // 1 is the id of xs:anyType in BasicTypes, so an annotation without a schema type reports
        // xs:anyType.
        return getSchemaType() != null ? getSchemaType().getBasicType() : 1;
    }
}
