package com.drabenix.validation;

import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *      The members of a substitution group: the global element declarations
 *      that may stand where the head is allowed.
 */
public class SubstitutionGroup
{
    /**
     *      Constructs the group of a head element.
     *
     *      @param head the head declaration
     */
    public SubstitutionGroup(Element head)
    {
        // The head is not a member. getMember returns it only if it was also added.
        m_head = head;
    }

    /**
     *      Returns the head declaration.
     *
     *      @return the head
     */
    public Element getHead()
    {
        return m_head;
    }

    /**
     *      Adds a member.
     *
     *      @param member the member declaration
     */
    public void add(Element member)
    {
        // There is no duplicate check. The same declaration may be added twice and then appears
        // twice in iteration.
        m_members.add(new Substitution(member));
    }

    /**
     *      Returns the members, as {@link Substitution} objects.
     *
     *      @return an iterator over the members
     */
    public Iterator iterator()
    {
        // This is the list's own iterator: remove() changes the group, and adding while iterating
        // fails fast.
        return m_members.iterator();
    }

    /**
     *      Returns whether the group has members.
     *
     *      @return whether it is empty
     */
    public boolean isEmpty()
    {
        return m_members.isEmpty();
    }

    /**
     *      Returns the member declaration of an element name.
     *
     *      @param name the element name
     *      @return the member, null if the name is not a member
     */
    public Element getMember(QName name)
    {
        // A linear scan in insertion order; the first member with the name wins.
        for (int i = 0; i < m_members.size(); i++)
        {
            Element element = ((Substitution) m_members.get(i)).getElement();
            // The identity test is a shortcut for the same name object; otherwise equals decides.
            if (element.getName() == name || element.getName().equals(name))
            {
                return element;
            }
        }
        return null;
    }

    /**
     *      One member of a substitution group.
     */
    public static class Substitution
    {
        /**
         *      Constructs a member.
         *
         *      @param element the member declaration
         */
        public Substitution(Element element)
        {
            m_element = element;
        }

        /**
         *      Returns the member name.
         *
         *      @return the name
         */
        public QName getName()
        {
            return m_element.getName();
        }

        /**
         *      Returns the member declaration.
         *
         *      @return the declaration
         */
        public Element getElement()
        {
            return m_element;
        }

        private final Element m_element;
    }

    private final Element m_head;
    private final List m_members = new ArrayList();
}
