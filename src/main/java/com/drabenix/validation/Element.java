package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.AnyContentModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *      An element declaration. Its base is its type definition.
 */
public class Element extends SchemaComponent
{
    /**
     *      Constructs an element declaration without a type.
     *
     *      @param name the element name
     */
    public Element(QName name)
    {
        super(ELEMENT, name, null);
    }

    /**
     *      Constructs an element declaration.
     *
     *      @param name the element name
     *      @param type the type definition
     */
    public Element(QName name, SchemaComponent type)
    {
        super(ELEMENT, name, type);
    }

    /**
     *      Returns whether the element may be nilled with xsi:nil.
     *
     *      @return whether the element is nillable
     */
    public boolean isNillable()
    {
        return m_isNillable;
    }

    /**
     *      Sets whether the element is nillable.
     *
     *      @param isNillable whether it is nillable
     */
    public void setIsNillable(boolean isNillable)
    {
        m_isNillable = isNillable;
    }

    /**
     *      Makes the declaration accept any attributes and any content,
     *      validated laxly.
     */
    public void makePermissive()
    {
        setAttributeModel(AttributeModel.PERMISSIVE);
        // An existing content model or simple content type is kept. Only a declaration with
        // neither gets the lax any-content model.
        if (getContentModel() == null && getSimpleContentType() == null)
        {
            setContentModel(AnyContentModel.getInstance(2));
        }
        // Set in every case, also when a content model was already present.
        setOption(TEXT_ALLOWED);
    }

    /**
     *      Returns the identity constraints (key, keyref, unique) of the
     *      declaration.
     *
     *      @return an iterator over the {@link IdentityConstraint}s, or null
     *              if none
     */
    public Iterator getConstraints()
    {
        // Null rather than an empty iterator when no constraint was added, so callers must check
        // for null.
        return m_constraints != null ? m_constraints.iterator() : null;
    }

    /**
     *      Adds an identity constraint.
     *
     *      @param constraint the constraint
     */
    public void addConstraint(IdentityConstraint constraint)
    {
        // The list is created on first use. Adding the same constraint twice stores it twice.
        if (m_constraints == null)
        {
            m_constraints = new ArrayList();
        }
        m_constraints.add(constraint);
    }

    /**
     *      Returns the head of the substitution group the element belongs to.
     *
     *      @return the head, null if none
     */
    public Element getSubstitutionGroupHead()
    {
        return m_head;
    }

    /**
     *      Sets the head of the substitution group.
     *
     *      @param head the head declaration
     */
    public void setSubstitutionGroupHead(Element head)
    {
        m_head = head;
    }

    /**
     *      Returns whether the declaration is global.
     *
     *      @return whether it is global
     */
    public boolean isGlobal()
    {
        return m_isGlobal;
    }

    /**
     *      Sets whether the declaration is global.
     *
     *      @param isGlobal whether it is global
     */
    public void setGlobal(boolean isGlobal)
    {
        m_isGlobal = isGlobal;
    }

    private boolean m_isNillable;
    private boolean m_isGlobal;
    private Element m_head;
    private List m_constraints;
}
