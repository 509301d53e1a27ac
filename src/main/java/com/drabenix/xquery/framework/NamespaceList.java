package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class to hold namespace events for later processing
 */
public class NamespaceList
{
    public NamespaceList()
    {
        m_namespaces = new ArrayList();
        m_freeList = new ArrayList();
    }

    /**
     * Adds a namespace event to our list
     *
     * @param prefix the namespace prefix
     * @param namespaceURI the URI of the namespace
     * @param depth the depth of the event
     * @param attributeMarkup the markup of this namespace attribute
     * @param isComplete the current state of completion
     */
    public final void add(CharArrayReference prefix,
                          CharArrayReference namespaceURI,
                          int depth,
                          AttributeMarkup attributeMarkup,
                          boolean isComplete)
    {
        // Released holders are reused from the end of the free list before a new one is allocated.
        int c = m_freeList.size();
        NamespaceList.Namespace namespace;

        if (c == 0) {
            namespace =
                new NamespaceList.Namespace(prefix,
                                            namespaceURI,
                                            depth,
                                            attributeMarkup,
                                            isComplete);
        }
        else {
            namespace = (NamespaceList.Namespace) m_freeList.remove(c-1);
            namespace.m_prefix = prefix;
            namespace.m_namespaceURI = namespaceURI;
            namespace.m_depth = depth;
            namespace.m_attributeMarkup = attributeMarkup;
            namespace.m_isComplete = isComplete;
        }

        // Events are kept in the order they were added, and storeAll replays them in that same
        // order.
        m_namespaces.add(namespace);
    }

    /**
     * Checks to see if this namespace event is already present in our list.
     * Only the prefix and namespace URI are compared.
     *
     * @param prefix the prefix to look for
     * @param namespaceURI the namespaceURI to look for
     * @param depth the depth of the event
     */
    public final boolean contains(CharArrayReference prefix,
                                  CharArrayReference namespaceURI, int depth)
    {
        // Depth is ignored here, so the same prefix and URI at any depth counts as present; the
        // search is linear in the number of held events.
        Iterator i = m_namespaces.iterator();
        while (i.hasNext()) {
            NamespaceList.Namespace ns = (NamespaceList.Namespace) i.next();
            if (ns.matches(prefix, namespaceURI)) {
                return true;
            }
        }
        return false;
    }

    /** 
     * Stores the namespace events to an {@link OutputSequence}
     * and resets this object.
     */
    void storeAll(OutputSequence os) throws TLException {
        // Each stored event's holder is reset and moved to the free list, so a stored prefix and
        // URI must not be used again afterwards.
        int count = m_namespaces.size();
        for(int i = 0; i < count; i++) {
            Namespace ns = (Namespace) m_namespaces.get(i);
            os.storeNamespace(ns.m_prefix, ns.m_namespaceURI, ns.m_depth,
                    ns.m_attributeMarkup, ns.m_isComplete);
            m_freeList.add(ns.reset());
        }
        // The list is emptied only after every event has been stored; if a store call throws, the
        // remaining events stay held and any already-reset holders are left in the list as well.
        m_namespaces.clear();
    }

    /**
     * Discards the held namespace events without storing them.
     */
    void clear()
    {
        // The holders are reset, releasing their references, but they are not returned to the free
        // list, so clear allocates new holders the next time add is called.
        for (Iterator it = m_namespaces.iterator(); it.hasNext();) {
            ((Namespace)it.next()).reset();
        }
        m_namespaces.clear();
    }


    /**
     * Class to hold the namespace event
     */
    static class Namespace
    {
        Namespace( CharArrayReference prefix,
                  CharArrayReference namespaceURI,
                  int depth,
                  AttributeMarkup attributeMarkup,
                  boolean isComplete )
        {
            m_prefix = prefix;
            m_namespaceURI = namespaceURI;
            m_depth = depth;
            m_attributeMarkup = attributeMarkup;
            m_isComplete = isComplete;
        }

        private NamespaceList.Namespace reset()
        {
            // The references are released once here and set to null, so resetting the same holder
            // twice does not release them a second time.
            if (m_prefix != null) {
                m_prefix.release();
                m_prefix = null;
            }
            if (m_namespaceURI != null) {
                m_namespaceURI.release();
                m_namespaceURI = null;
            }
            // A depth of -1 marks a holder that no longer carries an event.
            m_depth = -1;
            m_attributeMarkup = null;
            m_isComplete = false;
            return this;
        }

        public final boolean matches(CharArrayReference prefix,
                                     CharArrayReference namespaceURI)
        {
            // Two nulls count as equal, but a null against a non-null value never matches, for the
            // prefix and the URI alike.
            if ((prefix == null ?
                    m_prefix != null : (m_prefix == null || !prefix.equals(m_prefix))) ||
                    (namespaceURI == null ?
                    m_namespaceURI != null : (m_namespaceURI == null ||
                            !namespaceURI.equals(m_namespaceURI)))) {
                return false;
            }
            return true;
        }

        CharArrayReference m_prefix;
        CharArrayReference m_namespaceURI;
        int                m_depth;
        AttributeMarkup    m_attributeMarkup;
        boolean            m_isComplete;
    }



    /**
     * The namespaces being held
     */
    private ArrayList m_namespaces;


    /**
     * The list of Namespace objects that can be re-used
     */
    private ArrayList m_freeList;

}
// NamespaceList
