package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

import java.util.Iterator;

import org.w3c.dom.Node;

/*
 * This implementation of an InputSequence is only used for the context
 * document.  The <code>DOMInputSequence</code> is able to cross the tree
 * of any Node.  The RootDOMSequence allows the caller to initialize with one-to-many 
 * DOM Nodes.
 *
 */
public class RootDOMSequence extends DOMInputSequence {
   private static final int BLOCK_ALLOCATION_SIZE = 16;

   private Node[] m_roots;
   private int m_rootCount;
   private int m_index;
   private boolean m_isDirty;

/**
 * Creates a new <code>RootDOMSequence</code>.
 * The caller must call the <code>next()</code> member function in order to obtain the
 * top-level item in the RootDOMSequence.
 * @param queryRuntime the <code>QueryRuntime</code> object that exposes engine services.
 * @param genericSchemaDefinition the com.drabenix.xquery.generic.GenericSchemaDefinition 
 * that is being used by the engine.
 */
   public RootDOMSequence(
      QueryRuntime queryRuntime, 
      GenericSchemaDefinition genericSchemaDefinition
   ) {
      super(queryRuntime, genericSchemaDefinition);
      // Dirty means the context must be set from m_roots[m_index] before the next search.
      m_isDirty = true;
   }

/**
 * Initializes the RootDOMSequence with one record.
 * <p />
 * @param root the single root node.
 */
   public final void bind(Node root) {
      bind(new Node[]{root});
   }

   public final void bind(Node[] root) {
      // The caller's array is stored directly rather than copied.
      m_roots = root;
      m_rootCount = root.length;
      m_index = 0;
   }

   public final void bind(Iterator iterator) {
      assert iterator != null: "RootDOMSequence::bind(): iterator is null.";

      m_rootCount = 0;
      m_index = 0;

      // An existing buffer is reused; entries beyond m_rootCount from an earlier binding are
      // ignored.
      if (m_roots == null)
         m_roots = new Node[BLOCK_ALLOCATION_SIZE];

      while (iterator.hasNext()) {
         if (m_rootCount == m_roots.length) {
            Node[] roots =
               new Node[m_rootCount + BLOCK_ALLOCATION_SIZE];

            System.arraycopy(m_roots, 0, roots, 0, m_rootCount);
            m_roots = roots;
         }

         m_roots[m_rootCount] = (Node)iterator.next();
         m_rootCount++;
      }
   }

   public void reset() {
      m_index = 0;
      m_isDirty = true;
      super.reset();
   }

   public final boolean next() throws TLException {
      boolean result;

      if (m_index == m_rootCount)
         result = false;

      else {
         if (m_isDirty) {
            setContext(m_roots[m_index]);
            m_isDirty = false;
         }

         result = super.next();

         /* when processing this item yielded no further results,
          * move onto the next root.  unless the graph is empty.
          */
         while ((result == false) && ((m_index + 1) < m_rootCount)) {
            setContext(m_roots[++m_index]);
            setCurrent(null);
            result = super.next();
         }

         // With no steps, each root yields only itself, so the index advances after every item.
         // Otherwise it advances only once the current root is exhausted.
         if ((m_stepCount == 0) || (result == false)) {
            m_index++;
            m_isDirty = true;
         }
      }

      return result;
   }

   public void includeMetaNode(int relativeTo, int svtIndex)
      throws TLException {
      // svtIndex 0 adds no steps, which leaves the sequence returning its root nodes directly.
      if (svtIndex != 0)
         super.includeMetaNode(relativeTo, svtIndex);
   }
}
