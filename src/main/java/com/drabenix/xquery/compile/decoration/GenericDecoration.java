package com.drabenix.xquery.compile.decoration;

import com.drabenix.util.Stack;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.Step;

/**
 * Walks a chain of decorations that share one schema iterator and one stack; each child resolves
 * its meta node against its parent's meta node.
 */
public class GenericDecoration
{
   private final SchemaDefinition m_genericDefinition;
   private final GenericDecoration m_parent;
   private final SchemaIterator m_schemaIterator;
   private final Stack m_stack;
   private boolean m_isActive;
   private MetaNode m_metaNode;
   
   public GenericDecoration(SchemaDefinition genericSchema)
   {
      m_genericDefinition = genericSchema; 
      m_parent = null; 
      m_schemaIterator = new SchemaIterator(); 
      m_stack = new Stack();
      
      // we must start with a known meta node, so use the initial pseudoroot v-node
      m_metaNode = SchemaDefinition.PSEUDO_ROOT;

      // configure the iterator for the decorating generic schema
      m_schemaIterator.target(m_genericDefinition);
   }
   
   /**
    * The child aliases the prototype's iterator and stack rather than owning new ones, so
    * decorating any link in the chain resets state that every other link also sees.
    */
   private GenericDecoration(GenericDecoration prototype)
   {
      m_genericDefinition = prototype.m_genericDefinition;
      // The prototype becomes the parent, so copy() and newChild() both produce a child one level
      // deeper, never a sibling.
      m_parent = prototype; 
      m_schemaIterator = prototype.m_schemaIterator; 
      m_stack = prototype.m_stack;
      // The active flag is inherited at creation; markActive on the child later overrides only the
      // child's own flag.
      m_isActive = prototype.m_isActive; 
      m_metaNode = prototype.m_metaNode;
      
      // configure the generic schema for decorating the child generic decoration
      m_schemaIterator.target(m_genericDefinition);
   }
   
   /**
    * Boilerplate fluent getter used to create child decorations.  
    * @return The new child generic decoration. 
    */
   public final GenericDecoration newChild()
   {
      return new GenericDecoration(this);
   }
   
   /**
    * Resolves the step against the parent's meta node and stores the single resulting meta node;
    * only valid on decorations built with newChild() or copy().
    */
   public final void decorate(Step step)
   {
      assert m_parent != null: "GenericDecoration::decorate(): root-level generic decorations should not be re-decorated.";
      
      // Prepare the iterator and stack for base compilation: 
      // The iterator and stack have been configured for evaluation against the generic template on <b>construction</b>.
      // Clearing the iterator allows it to evaluate the union of the iteration spaces of all schema elements compatible with the step.
      // Cleareing the stack removes value-based predicates, which should not factor into meta node matching for generic decorations. 
      m_schemaIterator.clear();
      m_stack.clear();
      
      // parent generic decoration is seeded into step to force symbol resolution to use the the parent generic template to compile against
      try
      {
         // The parent's meta node is the base, so this needs a non-null parent; a root decoration
         // would fail here when assertions are off.
         step.setBase(m_schemaIterator, m_parent.m_metaNode, false, m_genericDefinition, m_stack);
      }
      catch (com.drabenix.error.TLException tlException)
      {
         // 'false' is passed for the addToReferenceSet parameter, so this exception should never be thrown.
      }
      // Exactly one meta node must come out; with zero, next() has nothing to return, and with
      // several, all but the first are dropped.
      assert m_schemaIterator.getCount() == 1: "GenericDecoration::decorate(): should only be a single decorating meta-node.";
      m_metaNode = m_schemaIterator.next();
   }

   /**
    * Marks the generic decoration as contributing metadata to the containing document's available metadata.  
    */
   public final void markActive(boolean metaExistsInDocument)
   {
      m_isActive = metaExistsInDocument; 
   }
   
   /**
    * Returns true when the generic decoration itself, or any of its ancestors, contains information used by the data
    * contained in the containing document.   Details about the actual metadata representation are unknown.
    * 
    */
   public final boolean isActive()
   {
      // The active state is inherited upward: one active ancestor makes every descendant report
      // active, however deep.
      return m_isActive || (m_parent!=null) && m_parent.isActive();
   }
   
   /**
    * Returns the handle, as understood by the generic template schema definition associated with this decoration.  The caller must
    * understand the context and nature of the use of the handle.
    */
   public final int getGenericHandle()
   {
      // Before any decorate() call this is the handle of the pseudo-root node.
      return m_metaNode.getHandle(); 
   }

   /**
    * Boilerplate fluent getter used to copy a generic decoration.   
    */
   public final GenericDecoration copy()
   {
      return new GenericDecoration(this);
   }
   
   public final GenericDecoration getParent()
   {
      return m_parent;
   }
}
