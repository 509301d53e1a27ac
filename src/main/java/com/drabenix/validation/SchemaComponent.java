package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.types.Type;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;

/**
 *      A component of a compiled schema: a type definition, an element or
 *      attribute declaration, an attribute group or a notation. Components
 *      are identified by a dense unique id within their validation document
 *      and are compared by identity. Simple types carry the datatype that
 *      validates their lexical forms.
 */
public class SchemaComponent implements Type
{
    /** Class id of an element declaration. */
    public static final int ELEMENT = 1;
    /** Class id of an attribute declaration. */
    public static final int ATTRIBUTE = 2;
    /** Class id of a complex type definition. */
    public static final int COMPLEX_TYPE = 3;
    /** Class id of a simple type definition. */
    public static final int SIMPLE_TYPE = 4;
    /** Class id of a notation declaration. */
    public static final int NOTATION = 5;
    /** Class id of an attribute group definition. */
    public static final int ATTRIBUTE_GROUP = 7;

    /** Derivation method: restriction. */
    public static final int RESTRICTION = 1;
    /** Derivation method: extension. */
    public static final int EXTENSION = 2;
    /** Derivation method: list. */
    public static final int LIST = 4;
    /** Derivation method: union. */
    public static final int UNION = 8;
    /** Block flag for substitution groups. */
    public static final int SUBSTITUTION = 16;

    /** Option: character data is allowed in the content (simple or mixed). */
    public static final int TEXT_ALLOWED = 512;
    /** Option: the content is simple, so its text is validated by a simple type. */
    public static final int SIMPLE_CONTENT = 1024;
    /** Option: the component is abstract. */
    public static final int ABSTRACT = 2048;

    /**
     *      Constructs a component.
     *
     *      @param classId the class id (1 element, 2 attribute, 3 complex
     *             type, 4 simple type, 5 notation, 7 attribute group)
     *      @param name the name, null for an anonymous component
     *      @param base the base type, or the type of a declaration
     */
    public SchemaComponent(int classId, QName name, SchemaComponent base)
    {
        // The class id never changes. isDeclaration and the delegating getters rely on
        // declarations being ELEMENT or ATTRIBUTE.
        m_classId = classId;
        m_name = name;
        m_base = base;
    }

    /**
     *      Returns the base type definition of a type, or the type of an
     *      element or attribute declaration.
     *
     *      @return the base, or null for xs:anyType
     */
    public SchemaComponent getBase()
    {
        return m_base;
    }

    /**
     *      Sets the base type, or the type of a declaration.
     *
     *      @param base the base
     */
    public void setBase(SchemaComponent base)
    {
        m_base = base;
    }

    /**
     *      Returns the id of the built-in type this component is, or is
     *      derived from.
     *
     *      @return the type id
     */
    public int getBasicType()
    {
        // 0 means unset, so the id is inherited along the base chain. The chain must end in null
        // or in a component that is its own base; only that direct self-reference is guarded.
        if (m_basicType == 0 && m_base != null && m_base != this)
        {
            return m_base.getBasicType();
        }
        return m_basicType;
    }

    /**
     *      Sets the built-in type id.
     *
     *      @param basicType the type id
     */
    public void setBasicType(int basicType)
    {
        m_basicType = basicType;
    }

    /**
     *      Returns the class id.
     *
     *      @return the class id
     */
    public int getClassId()
    {
        return m_classId;
    }

    /**
     *      Returns the name.
     *
     *      @return the name, null when anonymous
     */
    public QName getName()
    {
        return m_name;
    }

    /**
     *      Returns the unique id of the component in its validation document.
     *
     *      @return the unique id, -1 if none is assigned
     */
    public int getUniqueId()
    {
        return m_uniqueId;
    }

    /**
     *      Assigns the unique id.
     *
     *      @param uniqueId the id
     */
    public void setUniqueId(int uniqueId)
    {
        m_uniqueId = uniqueId;
    }

    /**
     *      Returns whether this component is, or derives from, another one.
     *      Declarations are compared through their types.
     *
     *      @param other the candidate base
     *      @return whether this component derives from it
     */
    public boolean isDerivedFrom(SchemaComponent other)
    {
        if (other == null)
        {
            return false;
        }
        // Declarations stand for their types on both sides. An element therefore derives from
        // another element when its type derives from that element's type.
        SchemaComponent type = isDeclaration() ? m_base : this;
        SchemaComponent target = other.isDeclaration() ? other.m_base : other;
        for (SchemaComponent current = type; current != null; current = current.m_base)
        {
            if (current == target || current == other)
            {
                return true;
            }
            // A component that is its own base ends the walk.
            if (current.m_base == current)
            {
                break;
            }
        }
        // A union admits its member types.
        if (target != null && target.m_memberTypes != null && type != null)
        {
            // Each member is tested recursively, so nested unions are followed. For example, with
            // a union U of members A and B, a type restricting B derives from U.
            for (int i = 0; i < target.m_memberTypes.length; i++)
            {
                if (type.isDerivedFrom(target.m_memberTypes[i]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *      Returns whether this is an element or attribute declaration.
     *
     *      @return whether this is a declaration
     */
    protected final boolean isDeclaration()
    {
        // Only elements and attributes count. Attribute groups and notations answer for
        // themselves.
        return m_classId == ELEMENT || m_classId == ATTRIBUTE;
    }

    /**
     *      Returns whether derivation by restriction from this component is
     *      blocked.
     *
     *      @return whether restriction is blocked
     */
    public boolean isRestrictionBlocked()
    {
        // setBlock replaces the whole mask, and each test checks one bit, so RESTRICTION |
        // EXTENSION blocks both.
        return (m_block & RESTRICTION) != 0;
    }

    /**
     *      Returns whether derivation by extension from this component is
     *      blocked.
     *
     *      @return whether extension is blocked
     */
    public boolean isExtensionBlocked()
    {
        return (m_block & EXTENSION) != 0;
    }

    /**
     *      Returns whether substitution is blocked.
     *
     *      @return whether substitution is blocked
     */
    public boolean isSubstitutionBlocked()
    {
        return (m_block & SUBSTITUTION) != 0;
    }

    /**
     *      Sets the blocked derivation methods.
     *
     *      @param block a combination of RESTRICTION, EXTENSION, SUBSTITUTION
     */
    public void setBlock(int block)
    {
        m_block = block;
    }

    /**
     *      Returns whether this type is derived from its base by restriction.
     *
     *      @return whether derived by restriction
     */
    public boolean isDerivedByRestriction()
    {
        // This is equality, not a bit test. The derivation holds exactly one method, and 0 means
        // unset, which is neither restriction nor extension.
        return m_derivation == RESTRICTION;
    }

    /**
     *      Returns whether this type is derived from its base by extension.
     *
     *      @return whether derived by extension
     */
    public boolean isDerivedByExtension()
    {
        return m_derivation == EXTENSION;
    }

    /**
     *      Sets the derivation method from the base.
     *
     *      @param derivation RESTRICTION, EXTENSION, LIST or UNION
     */
    public void setDerivation(int derivation)
    {
        m_derivation = derivation;
    }

    /**
     *      Returns the derivation method from the base.
     *
     *      @return the derivation method
     */
    public int getDerivation()
    {
        return m_derivation;
    }

    /**
     *      Returns the content model of a complex type, or of the type of an
     *      element declaration.
     *
     *      @return the content model, null for simple content
     */
    public ContentModel getContentModel()
    {
        // Only declarations delegate to their type. A type with no model of its own returns null
        // even if its base has one.
        if (m_contentModel == null && isDeclaration() && m_base != null)
        {
            return m_base.getContentModel();
        }
        return m_contentModel;
    }

    /**
     *      Sets the content model.
     *
     *      @param contentModel the content model
     */
    public void setContentModel(ContentModel contentModel)
    {
        m_contentModel = contentModel;
    }

    /**
     *      Returns the attribute model of a complex type, or of the type of an
     *      element declaration.
     *
     *      @return the attribute model, null if no attributes are allowed
     */
    public AttributeModel getAttributeModel()
    {
        if (m_attributeModel == null && isDeclaration() && m_base != null)
        {
            return m_base.getAttributeModel();
        }
        return m_attributeModel;
    }

    /**
     *      Sets the attribute model.
     *
     *      @param attributeModel the attribute model
     */
    public void setAttributeModel(AttributeModel attributeModel)
    {
        m_attributeModel = attributeModel;
    }

    /**
     *      Tests an option of the component or, for a declaration, of its
     *      type.
     *
     *      @param option the option, for example TEXT_ALLOWED
     *      @return whether the option is set
     */
    public boolean testOption(int option)
    {
        // When option holds several bits, any one of them being set suffices.
        if ((m_options & option) != 0)
        {
            return true;
        }
        // ABSTRACT is never inherited: a declaration is abstract only when the option is set on
        // the declaration itself. Other options fall through to its type. Any mask containing
        // ABSTRACT skips the type entirely.
        return isDeclaration() && m_base != null && (option & ABSTRACT) == 0 &&
            m_base.testOption(option);
    }

    /**
     *      Sets an option.
     *
     *      @param option the option
     */
    public void setOption(int option)
    {
        // Options only accumulate; nothing clears a bit.
        m_options |= option;
    }

    /**
     *      Returns the simple type that validates the character content of
     *      this component: itself for a simple type, the content type of a
     *      complex type with simple content, the type of a declaration.
     *
     *      @return the simple type, or null when the content is not simple
     */
    public SchemaComponent getSimpleContentType()
    {
        if (m_classId == SIMPLE_TYPE)
        {
            return this;
        }
        if (m_classId == COMPLEX_TYPE)
        {
            // A complex type does not consult its base here; without simple content it returns
            // null.
            return m_simpleContent;
        }
        // Declarations, notations and attribute groups follow their base. A null base yields null.
        return m_base != null ? m_base.getSimpleContentType() : null;
    }

    /**
     *      Sets the simple content type of a complex type.
     *
     *      @param simpleContent the simple type
     */
    public void setSimpleContentType(SchemaComponent simpleContent)
    {
        m_simpleContent = simpleContent;
        if (simpleContent != null)
        {
            // Passing null leaves options set earlier as they were.
            m_options |= TEXT_ALLOWED | SIMPLE_CONTENT;
        }
    }

    /**
     *      Sets the datatype that checks lexical forms of this simple type.
     *
     *      @param datatype the datatype
     */
    public void setDatatype(XSSimpleType datatype)
    {
        m_datatype = datatype;
    }

    /**
     *      Returns the datatype that checks lexical forms of this simple
     *      type.
     *
     *      @return the datatype, null if none
     */
    public XSSimpleType getDatatype()
    {
        return m_datatype;
    }

    /**
     *      Sets the member types of a union.
     *
     *      @param memberTypes the member types
     */
    public void setMemberTypes(SchemaComponent[] memberTypes)
    {
        m_memberTypes = memberTypes;
    }

    /**
     *      Sets the value constraint of a declaration.
     *
     *      @param value the default or fixed value
     *      @param isFixed whether the value is fixed
     */
    public void setValueConstraint(CharArrayReference value, boolean isFixed)
    {
        m_valueConstraint = value;
        m_isFixed = isFixed;
    }

    /**
     *      Returns the default or fixed value of a declaration.
     *
     *      @return the value, null if none
     */
    public CharArrayReference getValueConstraint()
    {
        return m_valueConstraint;
    }

    /**
     *      Returns whether the value constraint is fixed.
     *
     *      @return whether it is fixed
     */
    public boolean isFixed()
    {
        return m_isFixed;
    }

    /**
     *      Validates a lexical value against the simple type of this
     *      component and annotates it with that type.
     *
     *      @param context the validation context, which reports errors
     *      @param value the lexical value
     *      @param annotation receives the type, may be null
     *      @return whether the value is valid
     *      @throws TLException if the context rejects an error
     */
    public boolean validateSemantics(ValidationContext context, CharArrayReference value,
        TypeAnnotation annotation) throws TLException
    {
        assert context != null : "SchemaComponent::validateSemantics(): context is null.";
        SchemaComponent simpleType = getSimpleContentType();
        if (simpleType == null)
        {
            if (annotation != null)
            {
                // With no simple content, a complex type annotates with itself. Any other
                // component annotates with its base, which for a declaration is its type.
                annotation.setSchemaType(m_classId == COMPLEX_TYPE ? this : m_base);
            }
            return true;
        }
        if (annotation != null)
        {
            annotation.setSchemaType(simpleType);
        }
        // Only an element with a value constraint may be empty. An empty attribute value is still
        // checked against the type.
        if (m_valueConstraint != null && m_classId == ELEMENT && (value == null || value.length() == 0))
        {
            // Empty content takes the default or fixed value of the declaration.
            return true;
        }
        boolean isValid = simpleType.isValid(context, value);
        // The fixed value is compared only after the value is lexically valid, and in the value
        // space, so for a decimal type "1.0" equals a fixed "1".
        if (isValid && m_isFixed && m_valueConstraint != null)
        {
            isValid = simpleType.isEqual(context, value, m_valueConstraint);
            if (!isValid)
            {
                context.error(ValidationConstraint.fixedValueMismatch(toString(),
                    String.valueOf(value), m_valueConstraint.toString()));
                // Returning here reports a mismatch as one error, not also as a type error.
                return false;
            }
        }
        if (!isValid)
        {
            context.error(ValidationConstraint.simpleTypeValidation(toString(),
                String.valueOf(value), simpleType.toString()));
        }
        return isValid;
    }

    /**
     *      Returns whether a lexical value is valid for this simple type.
     *
     *      @param context supplies namespace bindings for QName values
     *      @param value the lexical value
     *      @return whether it is valid
     */
    public boolean isValid(ValidationContext context, CharSequence value)
    {
        XSSimpleType datatype = findDatatype();
        if (datatype == null)
        {
            // No datatype anywhere on the base chain means every lexical form is accepted.
            return true;
        }
        try
        {
            // A null value is validated as the empty string. Without a context, prefixed QName
            // values cannot resolve. The parsed value is discarded.
            datatype.validate(value == null ? "" : value.toString(),
                context != null ? context.getDatatypeContext() : ValidationContext.NO_NAMESPACES,
                new ValidatedInfo());
            return true;
        }
        catch (InvalidDatatypeValueException e)
        {
            return false;
        }
    }

    /**
     *      Compares two lexical values in the value space of this type.
     */
    private boolean isEqual(ValidationContext context, CharSequence a, CharSequence b)
    {
        XSSimpleType datatype = findDatatype();
        if (datatype == null)
        {
            // Without a datatype, values are equal only when their characters match exactly.
            return a.toString().equals(b.toString());
        }
        try
        {
            // Unlike isValid, this needs a non-null context.
            org.apache.xerces.impl.dv.ValidationContext dc = context.getDatatypeContext();
            ValidatedInfo infoA = new ValidatedInfo();
            ValidatedInfo infoB = new ValidatedInfo();
            datatype.validate(a.toString(), dc, infoA);
            datatype.validate(b.toString(), dc, infoB);
            // Both sides must be valid; if either fails to parse, the values count as unequal.
            return datatype.isEqual(infoA.actualValue, infoB.actualValue);
        }
        catch (InvalidDatatypeValueException e)
        {
            return false;
        }
    }

    /**
     * Returns the nearest datatype on the base chain, so a derived type without its own datatype
     * checks against its ancestor's.
     */
    private XSSimpleType findDatatype()
    {
        for (SchemaComponent current = this; current != null; current = current.m_base)
        {
            if (current.m_datatype != null)
            {
                return current.m_datatype;
            }
            if (current.m_base == current)
            {
                break;
            }
        }
        return null;
    }

    /**
     *      Attaches an application annotation, such as a SOAP array type.
     *
     *      @param annotation the annotation
     */
    public void setAnnotation(Object annotation)
    {
        m_annotation = annotation;
    }

    /**
     *      Returns the application annotation.
     *
     *      @return the annotation, null if none
     */
    public Object getAnnotation()
    {
        return m_annotation;
    }

    /**
     *      Returns the name of the component, or a description of an
     *      anonymous one.
     *
     *      @return the text
     */
    public String toString()
    {
        if (m_name != null)
        {
            CharArrayReference uri = m_name.getNamespaceURI();
            // Names with no namespace print as the bare local name.
            if (uri == null || uri.length() == 0)
            {
                return m_name.getLocalName().toString();
            }
            // The built-in namespaces are written with their usual prefixes.
            if (uri.equals((CharSequence) "http://www.w3.org/2001/XMLSchema"))
            {
                return "xs:" + m_name.getLocalName();
            }
            if (uri.equals((CharSequence) "http://www.w3.org/2003/05/xpath-datatypes"))
            {
                return "xdt:" + m_name.getLocalName();
            }
            // Other namespaces use the {uri}local form.
            return "{" + uri + "}" + m_name.getLocalName();
        }
        // The base is printed recursively, for example "anonymous type derived from xs:string".
        // The check against this avoids recursing on a self-based component.
        return m_base != null && m_base != this ? "anonymous type derived from " + m_base : "anonymous";
    }

    private final int m_classId;
    private final QName m_name;
    private SchemaComponent m_base;
    /**
     * 0 means unset; see getBasicType.
     */
    private int m_basicType;
    /**
     * -1 until setUniqueId is called.
     */
    private int m_uniqueId = -1;
    private int m_derivation;
    private int m_block;
    private int m_options;
    private ContentModel m_contentModel;
    private AttributeModel m_attributeModel;
    private SchemaComponent m_simpleContent;
    private SchemaComponent[] m_memberTypes;
    private XSSimpleType m_datatype;
    private CharArrayReference m_valueConstraint;
    private boolean m_isFixed;
    private Object m_annotation;
}
