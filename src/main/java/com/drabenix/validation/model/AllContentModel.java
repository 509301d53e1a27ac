package com.drabenix.validation.model;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 *      The content model of an xs:all group: each member element at most
 *      once, in any order; required members must all appear.
 */
public class AllContentModel implements ContentModel
{
    /**
     *      Constructs the model.
     *
     *      @param isOptional whether the whole group may be absent
     */
    public AllContentModel(boolean isOptional)
    {
        m_isOptional = isOptional;
    }

    /**
     *      Adds a member.
     *
     *      @param element the member declaration
     *      @param isRequired whether it must appear
     */
    public void add(Element element, boolean isRequired)
    {
        m_members.add(element);
        if (isRequired)
        {
            // Bit i of m_required belongs to member i, so members are numbered by the order of add
            // calls.
            m_required.set(m_members.size() - 1);
        }
    }

    /**
     *      @see ContentModel#newContext()
     */
    public ContentModelState newContext()
    {
        // The bit set records which members have appeared. The second argument is processing model
        // 0, strict.
        return new ContentModelState(new BitSet(), 0);
    }

    /**
     *      @see ContentModel#accept(ValidationContext, SchemaComponent, ContentModelState, QName)
     */
    public boolean accept(ValidationContext context, SchemaComponent owner,
        ContentModelState state, QName name) throws TLException
    {
        BitSet seen = state.getPositions();
        for (int i = 0; i < m_members.size(); i++)
        {
            Element element = (Element) m_members.get(i);
            // A member already seen is skipped, so a second occurrence of the same name fails as
            // unexpected.
            if (!seen.get(i) && (element.getName() == name || element.getName().equals(name)))
            {
                seen.set(i);
                state.setCurrent(element, 0);
                return true;
            }
        }
        // After the error, the unexpected child gets processing model 1, skip.
        state.setCurrent(null, 1);
        context.error(ValidationConstraint.unexpectedElement(String.valueOf(name),
            String.valueOf(owner)));
        return false;
    }

    /**
     *      @see ContentModel#complete(ValidationContext, SchemaComponent, ContentModelState)
     */
    public boolean complete(ValidationContext context, SchemaComponent owner,
        ContentModelState state) throws TLException
    {
        BitSet seen = state.getPositions();
        // Cloned because andNot changes its receiver, and m_required is shared by every state.
        BitSet missing = (BitSet) m_required.clone();
        missing.andNot(seen);
        // An optional group with required members passes only when nothing appeared at all. Once
        // one member appears, every required one must follow: with a and b required and only a
        // seen, b is missing and the content is incomplete.
        if (missing.isEmpty() || (m_isOptional && seen.isEmpty()))
        {
            return true;
        }
        context.error(ValidationConstraint.incompleteContent(String.valueOf(owner)));
        return false;
    }

    private final boolean m_isOptional;
    private final List m_members = new ArrayList();
    private final BitSet m_required = new BitSet();
}
