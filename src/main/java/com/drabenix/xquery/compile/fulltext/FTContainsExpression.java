/*
 * Compiles a full-text contains test. A left sequence is searched with a selection tree on the
 * right, and an optional without-content sequence is held alongside. Both the constructor and the
 * copy constructor tie the selection tree back to the node that owns it. simplify folds the whole
 * test to the empty sequence when the left side has no items; otherwise it pushes match options
 * down the selection tree, starting from null at the root. translate lets the selection write a
 * topology string and collect its dynamic operands. It then translates the left side with all its
 * items stored and joins both into one FullTextContains plan node.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceProperties;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.fulltext.FullTextContains;
import com.drabenix.xquery.plan.physical.fulltext.FullTextOperand;

import java.util.ArrayList;
import java.util.List;

public class FTContainsExpression extends Expression
{
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   private Sequence m_left;
   /**
    * Root of the full-text selection tree; the constructors link it back to this node through
    * associateWith.
    */
   private FTSelectionExpression m_right;
   /**
    * Optional; null when no without-content clause was given.
    */
   private Sequence m_withoutContent;
   
   
   public FTContainsExpression(CharArrayReference lexicalValue, Sequence left, FTSelectionExpression right)
   {
      this(lexicalValue, left, right, null);
   }
   
   
   public FTContainsExpression(CharArrayReference lexicalValue, Sequence left, FTSelectionExpression selection, Sequence withoutContent)
   {
      assert left != null: "FTContainsExpression(): left is null.";
      assert selection != null: "FTContainsExpression(): right is null.";
      
      m_left = left; 
      m_right = selection;
      m_withoutContent = withoutContent;
      
      selection.associateWith(this);

      // The result is always an optional boolean, whatever the operands are.
      setSequenceType(com.drabenix.xquery.compile.types.ImmutableSequenceType.OPTIONAL_BOOLEAN);
      setLexicalValue(lexicalValue);
   }


   protected FTContainsExpression(FTContainsExpression prototype)
   {
      super(prototype);
      
      m_left = prototype.m_left.copy();
      m_right = (FTSelectionExpression) prototype.m_right.copy();
      // The copied selection is linked to the new node, not the prototype, so each copy owns its
      // own selection tree.
      m_right.associateWith(this);
      m_withoutContent = (prototype.m_withoutContent != null ? prototype.m_withoutContent.copy() : null);
      
      setSequenceType(com.drabenix.xquery.compile.types.ImmutableSequenceType.OPTIONAL_BOOLEAN);
   }


   public final Sequence simplify() throws com.drabenix.error.TLException
   {
      m_left = m_left.simplify();
      m_right = (FTSelectionExpression) m_right.simplify();
      m_withoutContent = (m_withoutContent != null ? m_withoutContent.simplify() : null);
      
      // A count of zero on the simplified left side means nothing can be searched, so the whole
      // expression becomes EMPTY.
      if (m_left.getCount() == 0)
         // empty lhs => empty sequence;
         return com.drabenix.xquery.compile.Expression.EMPTY;
      
      // propagate the match options down the selection tree.
      m_right.inheritMatchOptions(null);
      return this;
   }


   public final int getClassId()
   {
      return CLASS_ID;
   }


   public final boolean isStatic()
   {
      // Never reported as static, so the test is not folded at compile time.
      return false;
   }


   /**
    * Every operand is based with false for invalidate, whatever the caller passes.
    */
   public final void setBase(com.drabenix.xquery.compile.MetaReferenceSet baseNodes, boolean invalidate, com.drabenix.xquery.common.SchemaDefinition schemaDefinition, Stack predicates) throws com.drabenix.error.TLException
   {
      m_left.setBase(baseNodes, false, schemaDefinition, predicates);
      m_right.setBase(baseNodes, false, schemaDefinition, predicates);
      if (m_withoutContent != null)
         m_withoutContent.setBase(baseNodes, false, schemaDefinition, predicates);
   }


   public final void setIsUnordered(boolean isUnordered)
   {
      m_left.setIsUnordered(isUnordered);
      m_right.setIsUnordered(isUnordered);
      if (m_withoutContent != null)
         m_withoutContent.setIsUnordered(isUnordered);
   }


   public final boolean containsPositionTest()
   {
      return m_left.containsPositionTest() || m_right.containsPositionTest() || (m_withoutContent != null && m_withoutContent.containsPositionTest());
   }


   public final Provider translate(ExecutionPlan plan, Provider controlContext) throws com.drabenix.error.TLException
   {
      assert m_right.is(SequenceProperties.FULL_TEXT_OPERAND): "FTContainsExpression::translate(): the parser should ensure rhs is a full text selection.";

      UnsyncStringBuffer topology = new UnsyncStringBuffer();
      List dynamicRhsOperands = new ArrayList(); 
      // A fresh ComparatorSet starts at -1, so the first comparator created in this selection tree
      // gets index 0.
      m_right.translateOperands(topology, dynamicRhsOperands, new ComparatorSet(), plan, controlContext);

      Provider translatedLhsContext = m_left.translate(plan, controlContext);
      // STORE_ALL is requested on the left provider before the FullTextContains node is built on
      // top of it.
      translatedLhsContext.require(Provider.STORE_ALL);

      FullTextOperand[] opArray = new FullTextOperand[dynamicRhsOperands.size()]; 
      // The dynamic operands collected by the selection become the node's operand array, in the
      // order translateOperands added them.
      FullTextContains contains = new com.drabenix.xquery.plan.physical.fulltext.FullTextContains(getLexicalValue(), translatedLhsContext, m_left.getSequenceType(), topology, (FullTextOperand[]) dynamicRhsOperands.toArray(opArray)); 
      plan.add(contains);
      return contains;
   }


   public final Sequence inline() throws com.drabenix.error.TLException
   {
      m_left = m_left.inline();
      m_right = (FTSelectionExpression) m_right.inline();
      m_withoutContent = (m_withoutContent == null ?  null : m_withoutContent.inline());

      return this;
   }


   public final Sequence copy()
   {
      return new FTContainsExpression(this);
   }
}
