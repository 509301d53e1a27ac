package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.BitVector;
import com.drabenix.util.IntStack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps every namespace ever added in insertion order; an index into m_namespaces is a namespace's
 * identity in both m_scope and the m_inScope bit set, so entries are never removed or reordered
 * once stored.
 */
class NamespaceModel {
    /* --------------------------------------------------------------------- */

    /* MEMBER ATTRIBUTE                                                      */

    /* --------------------------------------------------------------------- */

    /** the vector of all namespaces seen in the document */
    protected Namespace[] m_namespaces;

    /** the count of namespaces seen in the document */
    protected int m_count;

    /** the stack of namespaces currently in scope */
    protected IntStack m_scope;

    /** the set of namespaces that are currently in scope */
    protected BitVector m_inScope;

    /* --------------------------------------------------------------------- */

    /* STATIC CONSTANT ATTRIBUTES                                            */

    /* --------------------------------------------------------------------- */

    /** the default capacity of the namespace vector */
    private final static int DEFAULT_BUFFER_SIZE = 4;

    /* --------------------------------------------------------------------- */

    /* CONSTRUCTORS                                                          */

    /* --------------------------------------------------------------------- */

    /**
     * Constructs a new namespace model, determining enclosing prefix mappings.
     * 
     * @param queryRuntime
     *            the query runtime information.
     */
    NamespaceModel(QueryRuntime queryRuntime) {
        assert queryRuntime != null : "NamespaceModel(): queryRuntime is null.";

        // construct the internal namespace structure
        m_namespaces = null;
        // The array is left unallocated until the first add(), so a model with no namespaces
        // allocates no buffer.
        m_count = 0;
        m_scope = new IntStack();
        m_inScope = new BitVector();

        // seed with any enclosing prefix mappings
        this.seed(queryRuntime.getPrefixMapping());
    }

    /* --------------------------------------------------------------------- */

    /* NAMESPACE MODEL TRANSITIONS                                           */

    /* --------------------------------------------------------------------- */

    /**
     * Adds a new namespace, establishing it's scope.
     * 
     * @param namespace
     *            the namespace to be added.
     */
    void add(Namespace namespace) {
        assert namespace != null : "NamespaceModel::add(): namespace is null.";

        // ensure there's sufficient capacity to store the namespace
        if (m_namespaces == null) {
            // allocate an initial buffer
            m_namespaces = new Namespace[DEFAULT_BUFFER_SIZE];
        } else if (m_namespaces.length == m_count) {
            // allocate a larger buffer, presuming it won't be needed again
            Namespace[] namespaces = new Namespace[m_count
                    + DEFAULT_BUFFER_SIZE];
            // Growth is linear, four slots at a time: a full buffer of 4 becomes 8, then 12, so
            // copying cost rises with each growth when many namespaces are declared.
            System.arraycopy(m_namespaces, 0, namespaces, 0, m_count);
            m_namespaces = namespaces;
        }

        // store and activate the namespace
        m_namespaces[m_count] = namespace;
        // Pushing the index and setting its bit together keeps the stack and the bit set
        // describing the same in-scope namespaces.
        m_scope.push(m_count);
        // The post-increment makes the stored slot and the set bit the same index before m_count
        // moves on.
        m_inScope.set(m_count++);
    }

    /**
     * Removes all namespace declarations that appear at or below the given
     * depth, indicating elements that are no longer in scope.
     * 
     * @param depth
     *            the depth from which namespaces are removed; shallower ones
     *            are retained.
     * 
     */
    void unscope(int depth) {
        int index;

        // unscope any namespaces for elements that are no longer in scope
        while (!m_scope.isEmpty()) {
            // determine if this namespace is still in scope
            index = m_scope.peek();
            // This relies on the stack being ordered by depth, deepest on top, which holds when
            // namespaces are added in document order; the first shallower entry ends the loop.
            if (m_namespaces[index].getDepth() >= depth) {
                // remove this namespace from the context and continue
                m_inScope.unset(m_scope.pop());
            } else {
                // all other namespaces are shallower, and are still in scope
                break;
            }
        }
    }

    /**
     * Constructs a view of the context for the given element.
     * 
     * @param element
     *            the element to be modeled.
     * @return a node representing the namespaces within scope of the element.
     */
    Node getContext(Node element) {
        // return a snapshot of the currently defined namespaces
        return new BoundNamespaces((Element) element, m_inScope.copy());
    }

    /**
     * Seeds the model with enclosing prefix mappings.
     * 
     * @param inScopeNamespaces
     *            the namespaces defined in the in-scope namespaces.
     */
    protected void seed(PrefixMapping inScopeNamespaces) {
        assert inScopeNamespaces != null : "NamespaceModel::seed(): inScopeNamespaces is null.";
        // Records prefixes already taken so the first mapping seen for a prefix wins and later
        // ones with the same prefix are skipped.
        HashSet hashSet = new HashSet();

        // iterate over the global (cumulative) mappings
        Iterator iterator = inScopeNamespaces.iterator();
        while (iterator.hasNext()) {
            // add the namespace if it has not been overridden
            MappedNamespace mappedNamespace = (MappedNamespace) iterator.next();
            // Only global, non-system mappings are seeded; a prefix seen twice is added once.
            if (mappedNamespace.isGlobal()
                    && (!mappedNamespace.isSystemMapped())
                    && !(hashSet.contains(mappedNamespace.getPrefix()))) {
                // the document node defines the scope of inherited namespaces
                this.add(new Namespace(null, 0, mappedNamespace.getPrefix(),
                        mappedNamespace.getNamespaceURI(), -1));

                // add this prefix to the set of observed prefixes
                hashSet.add(mappedNamespace.getPrefix());
            }
        }
    }

    /* --------------------------------------------------------------------- */

    /* BOUND NAMESPACES                                                      */

    /* --------------------------------------------------------------------- */

    /**
     * Representation of the active namespaces derived from a non-empty input
     * sequence.
     */
    final class BoundNamespaces extends Element {
        /** the collection of namespaces defined for the context */
        protected BitVector m_included;

        /**
         * Constructs a representation of a bound namespace sequence.
         * 
         * @param element
         *            the parent element to be associated.
         * @param included
         *            the active set of namespaces.
         */
        public BoundNamespaces(Element element, BitVector included) {
            // The snapshot copy of the in-scope bits is passed in, so later add() or unscope()
            // calls do not change what this node stores.
            super(element);
            m_included = included;
        }

        /**
         * Puts the stand-in node into the given output sequence.
         * 
         * @param out
         *            the output sequence.
         * @param depth
         *            the depth stack mapping.
         * @exception TLException
         *                if the connection with the server is terminated.
         */
        public final void store(OutputSequence out, int depth)
                throws TLException {
            // store the root element with the given absolute depth
            super.store(out, -this.getDepth());

            // store namespaces declared on the current element
            BitVector.Iterator iterator = m_included.iterator();
            // The bit iterator signals exhaustion with a negative index.
            for (int next = iterator.next(); next >= 0; next = iterator.next()) {
                assert next < m_count
                        && m_namespaces[next] != null : "NavigateNamespaceQueue::storeAll(): namespaces invalid.";

                // Each namespace is stored with the caller's depth, not relative to the element.
                m_namespaces[next].store(out, depth);
            }
        }
    }
}
