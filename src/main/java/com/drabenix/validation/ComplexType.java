package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 *      A complex type definition: a content model over child elements (empty,
 *      element-only or mixed) or simple content, plus an attribute model.
 */
public class ComplexType extends SchemaComponent
{
    /**
     *      Constructs a complex type.
     *
     *      @param name the name, null when anonymous
     *      @param base the base type
     */
    public ComplexType(QName name, SchemaComponent base)
    {
        super(COMPLEX_TYPE, name, base);
    }

    /**
     *      Returns whether the type has complex content (empty, element-only
     *      or mixed).
     *
     *      @return whether the content is complex
     */
    public boolean isComplexContent()
    {
        // A type without a simple content type counts as complex, including one whose content
        // model is still unset.
        return !isSimpleContent();
    }

    /**
     *      Returns whether the type has simple content.
     *
     *      @return whether the content is simple
     */
    public boolean isSimpleContent()
    {
        return getSimpleContentType() != null;
    }

    /**
     *      Returns whether the content is mixed.
     *
     *      @return whether text may appear between child elements
     */
    public boolean isMixed()
    {
        return m_isMixed;
    }

    /**
     *      Marks the content as mixed.
     *
     *      @param isMixed whether the content is mixed
     */
    public void setMixed(boolean isMixed)
    {
        m_isMixed = isMixed;
        // Passing false does not clear TEXT_ALLOWED, so text allowed by an earlier call stays
        // allowed.
        if (isMixed)
        {
            setOption(TEXT_ALLOWED);
        }
    }

    private boolean m_isMixed;
}
