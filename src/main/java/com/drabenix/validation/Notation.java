package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 *      A notation declaration with its public and system identifiers.
 */
public class Notation extends SchemaComponent
{
    /**
     *      Constructs a notation.
     *
     *      @param name the notation name
     *      @param publicId the public identifier, may be null
     *      @param systemId the system identifier, may be null
     */
    public Notation(QName name, CharArrayReference publicId, CharArrayReference systemId)
    {
        // A notation has no base, so its basic type stays 0 unless set, its simple content type is
        // null, and it derives only from itself.
        super(NOTATION, name, null);
        m_publicId = publicId;
        m_systemId = systemId;
    }

    /**
     *      Returns the public identifier.
     *
     *      @return the public identifier, null if none
     */
    public CharArrayReference getPublicId()
    {
        return m_publicId;
    }

    /**
     *      Returns the system identifier.
     *
     *      @return the system identifier, null if none
     */
    public CharArrayReference getSystemId()
    {
        return m_systemId;
    }

    /**
     * Both identifiers are fixed at construction. Either may be null, and neither has a setter.
     */
    private final CharArrayReference m_publicId;
    private final CharArrayReference m_systemId;
}
