/*
 * Shared base for full-text selection nodes of a compiled query: each node holds its operands in a
 * singly linked list and may carry match options such as case, diacritics, stemming, wildcards and
 * language. The compile passes setBase, simplify, inline, setIsUnordered and callFnData walk that
 * list and recurse into each operand. simplify must run before translateOperands, because it
 * decides whether the node registers its own comparator. translateOperands then descends the tree:
 * it pushes a comparator scope, translates the children, appends the subclass's own encoding
 * through implTranslateOperands and reverts the scope. Values known only at run time, such as a
 * non-literal language, become entries in the shared dynamicOperands list.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryFullTextException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceProperties;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.language.FTLanguages;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.fulltext.FullTextOperand;
import com.drabenix.xquery.plan.physical.functions.Argument;

import java.util.Iterator;
import java.util.List;

public abstract class FTSelectionExpression extends Expression {
   /**
    * Node of the operand list; m_next is null on the last node, and add keeps m_tailOperand
    * pointing at that node, so appending needs no walk.
    */
   protected static final class Operand {
      protected Sequence m_sequence;
      protected Operand m_next;
      
      public Operand(Sequence subsequence) {
         m_sequence = subsequence;
      }
   }

   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   /**
    * Enclosing contains expression, set only by associateWith; getContainsLexical reads it and
    * needs it set.
    */
   private FTContainsExpression m_ftContainsExpression;
   protected Operand m_headOperand;
   protected Operand m_tailOperand;
   /**
    * Null until update creates it; inheritMatchOptions merges parent options into it when present.
    */
   private FTMatchOptions m_matchOptions;
   /**
    * Set by simplify: true only when options exist and are not the defaults, and translateOperands
    * uses it to choose between a new comparator and the enclosing one.
    */
   private boolean m_registerMatchOptions;
   
   public FTSelectionExpression(CharArrayReference lexical) {
      setLexicalValue(lexical);
      setSequenceType(ImmutableSequenceType.OPTIONAL_BOOLEAN);
   }
   
   public FTSelectionExpression(CharArrayReference lexical, Sequence left, Sequence right) {
      this(lexical);
      add(left);
      add(right);
   }
   
   public FTSelectionExpression(CharArrayReference lexical, Sequence operand) {
      this(lexical);
      add(operand);
   }
   
   /**
    * Each operand is copied through its own copy(), while the match options and the contains
    * expression are the same references as the original's.
    */
   protected FTSelectionExpression(FTSelectionExpression original) {
      super(original);
      m_headOperand = copyOperands(original.m_headOperand);
      // Recomputed from the copied list, so add on the copy appends to the copy's own tail and not
      // to the original's.
      m_tailOperand = findTail(m_headOperand);
      m_matchOptions = original.m_matchOptions;
      m_registerMatchOptions = original.m_registerMatchOptions;
      m_ftContainsExpression = original.m_ftContainsExpression;
   }
   
   public int getClassId() {
      return CLASS_ID;
   }
   
   public final boolean isStatic() {
      return false;
   }

   public final void callFnData() throws TLException {
      super.callFnData();
      Operand traveller;
      for (traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
         traveller.m_sequence.callFnData();
   }
   
   public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack nonLocalVars) throws TLException {
      Operand traveller;
      for (traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
         traveller.m_sequence.setBase(baseReferences, invalidate, schema, nonLocalVars);
      
      // The language operand is always based with invalidate false, whatever the caller passed.
      if (m_matchOptions != null) {
         Sequence language = m_matchOptions.getLanguage();
         if (language != null)
            language.setBase(baseReferences, false, schema, nonLocalVars);
      }
   }

   public Sequence simplify() throws TLException {
      Operand traveller;
      for (traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
         traveller.m_sequence = traveller.m_sequence.simplify();
      
      // Options that equal the defaults register no comparator, so translation falls back to the
      // enclosing one.
      m_registerMatchOptions = (m_matchOptions != null) && !m_matchOptions.isDefault();
      
      if (m_registerMatchOptions) {
         Sequence language = m_matchOptions.getLanguage();
         if (language != null) {
            language = language.simplify();
            m_matchOptions.setLanguage(language);
            
            // Runs after simplifying, so a language that has become a literal can be checked at
            // compile time.
            checkLanguage(language);
         }
      }
      
      return this;
   }
   
   public final void setIsUnordered(boolean isUnordered) {
      Operand traveller;
      for (traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
         traveller.m_sequence.setIsUnordered(isUnordered);
   }

   public final boolean containsPositionTest() {
      boolean containsPositionTest = false;
      Operand traveller;
      // Stops at the first operand that reports a position test.
      for (traveller = m_headOperand; !containsPositionTest && traveller != null; traveller = traveller.m_next) 
         containsPositionTest = traveller.m_sequence.containsPositionTest();
      return containsPositionTest;
   }

   // property 9 marks full-text selections
   public final boolean is(int desiredProperty) {
      // True only for FULL_TEXT_OPERAND; associateWith and inheritMatchOptions rely on this to
      // know a child can be cast to FTSelectionExpression.
      return desiredProperty == SequenceProperties.FULL_TEXT_OPERAND;
   }
   
   /**
    * Selections produce no provider of their own; their work is encoded through translateOperands
    * instead.
    */
   public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      return null;
   }

   public final Provider restrict(ExecutionPlan executionPlan, Provider contextStep, boolean isPathPredicate) throws TLException {
      return null;
   }
   
   public Sequence inline() throws TLException {
      Operand traveller;
      for (traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
         traveller.m_sequence = traveller.m_sequence.inline();
      return this;
   }

   public final int getOperandCount() {
      int count = 0;
      for (Operand traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
         count++;
      return count;
   }
   
   public final void associateWith(FTContainsExpression ftContainsExpression) {
      m_ftContainsExpression = ftContainsExpression;
      // Recurses only into nested selections; other operands do not hold a contains reference.
      for (Operand traveller = m_headOperand; traveller != null; traveller = traveller.m_next) {
         Sequence subsequence = traveller.m_sequence;
         if (subsequence.is(SequenceProperties.FULL_TEXT_OPERAND))
            ((FTSelectionExpression)subsequence).associateWith(ftContainsExpression);
      }
   }

   public final void update(FTMatchOptions.FTMatchOption matchOption){
      // Options are created on first use, so a node that never receives an update keeps
      // m_matchOptions null.
      if (m_matchOptions == null)
         m_matchOptions = new FTMatchOptions();
      m_matchOptions.update(matchOption);
   }
   
   public final void add(Sequence subsequence) {
      if (m_tailOperand == null) {
         m_headOperand = new Operand(subsequence);
         m_tailOperand = m_headOperand;
      } else {
         m_tailOperand.m_next = new Operand(subsequence);
         m_tailOperand = m_tailOperand.m_next;
      }
   }
   
   /**
    * Pushes a comparator scope, either a new one encoded from this node's options or the enclosing
    * one, then translates each child, then appends this node's own encoding, and finally reverts
    * the scope. Because the children are translated before implTranslateOperands, an operator's
    * encoding follows its operands' in matchTopology; for a unary not over one term, the term
    * comes first. The cast below requires every operand to be an FTSelectionExpression whenever
    * translateOperandsDirectly returns true.
    */
   public void translateOperands(UnsyncStringBuffer matchTopology, List dynamicOperands, ComparatorSet comparators, ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      if (m_registerMatchOptions) {
         comparators.addNewComparator();
         
         FTOperandFactory.encodeComparator(matchTopology, 
                                           m_matchOptions.getCaseOption(), 
                                           m_matchOptions.getDiacriticsOption(), 
                                           m_matchOptions.isWithStemming(),
                                           m_matchOptions.isWithWildcards(),
                                           translateLanguage(dynamicOperands, executionPlan, contextStep));
      } else 
         comparators.keepExistingComparator();
      
      if (translateOperandsDirectly()) {
         for (Operand traveller = m_headOperand; traveller != null; traveller = traveller.m_next) 
            ((FTSelectionExpression)traveller.m_sequence).translateOperands(matchTopology, dynamicOperands, comparators, executionPlan, contextStep);
      }
      implTranslateOperands(matchTopology, dynamicOperands, comparators, executionPlan, contextStep);

      // Balances the addNewComparator or keepExistingComparator call at the top, so every path
      // through this method pushes and reverts exactly once.
      comparators.revertScope();
   }
   
   protected abstract void implTranslateOperands(UnsyncStringBuffer matchTopology, List dynamicOperands, ComparatorSet comparators, ExecutionPlan executionPlan, Provider contextStep) throws TLException;
   

   /**
    * Each modifier receives the result of the previous one and may return a different expression,
    * so the returned node can wrap this one; an empty iterator returns this.
    */
   public final FTSelectionExpression applyModifiers(Iterator modifiers) {
      FTSelectionExpression expression = this;
      while (modifiers.hasNext()) {
         FTModifier modifier = (FTModifier)modifiers.next();
         expression = modifier.modify(expression);
      }
      return expression;
   }
   
   /**
    * Tells whether this selection's own match options turn wildcards on.
    */
   protected final boolean isWithWildcards() {
      return m_matchOptions != null && m_matchOptions.isWithWildcards();
   }

   protected final CharArrayReference getContainsLexical() {
      // Throws NullPointerException if associateWith has not run on this node.
      return m_ftContainsExpression.getLexicalValue();
   }

   /**
    * A node with no options of its own passes its parent's options down, so its children merge
    * with the nearest enclosing options.
    */
   protected final void inheritMatchOptions(FTMatchOptions parentMatchOptions) {
      if (m_matchOptions != null) 
         m_matchOptions.merge(parentMatchOptions);

      for (Operand traveller = m_headOperand; traveller != null; traveller = traveller.m_next) {
         Sequence subsequence = traveller.m_sequence;
         if (subsequence.is(SequenceProperties.FULL_TEXT_OPERAND))
            ((FTSelectionExpression)subsequence).inheritMatchOptions(m_matchOptions != null ? m_matchOptions : parentMatchOptions);
      }
   }

   /**
    * Flattens nested operands of the same class into this list: if A(x, A(y, z), w) has an inner
    * node of the same class, the list becomes x, y, z, w. The child's own head and tail nodes are
    * spliced in rather than copied, and the loop resumes after the spliced tail, so the spliced
    * operands are not themselves re-examined.
    */
   protected final void consolidate() {
      Operand previousTraveller = null;
      Operand traveller;
      
      for (traveller = m_headOperand; traveller != null; traveller = traveller.m_next) {
         Sequence subsequence = traveller.m_sequence;
         // The class-id test is a quick filter; matches then compares the runtime classes.
         if (subsequence.getClassId() == getClassId()) {
            FTSelectionExpression expression = (FTSelectionExpression)subsequence;
            if (matches(expression)) {
               Operand next = traveller.m_next;
               Operand expressionHead = expression.m_headOperand;
               if (previousTraveller != null) 
                  previousTraveller.m_next = expressionHead;
               else 
                  m_headOperand = expressionHead;
               
               // Moving to the child's tail makes the assignment to previousTraveller below refer
               // to the last spliced node, and the loop continues with the original next operand.
               traveller = expression.m_tailOperand;
               traveller.m_next = next;
            }
         }
         previousTraveller = traveller;
      }
   }
   
   // return true if the supplied expression should consolidate with this one
   private boolean matches(FTSelectionExpression ftSelectionExpression) {
      return getClass() == ftSelectionExpression.getClass();
   }
   
   /**
    * Deep-copies the list through each operand's copy(); a null head yields null.
    */
   private Operand copyOperands(Operand original) {
      Operand head = null;
      if (original != null) {
         Operand newOperand = head = new Operand(original.m_sequence.copy());
         Operand traveller = original.m_next;
         while (traveller != null) {
            newOperand.m_next = new Operand(traveller.m_sequence.copy());
            newOperand = newOperand.m_next;
            traveller = traveller.m_next;
         }
      }
      return head;
   }
   
   /**
    * Returns null for an empty list, otherwise the last node.
    */
   private Operand findTail(Operand head) {
      Operand traveller = null; 
      if (head != null)
         for (traveller = head; traveller.m_next != null; traveller = traveller.m_next) {
         }
      return traveller;
   }

   /**
    * When this returns false, translateOperands skips the children, so only implTranslateOperands
    * can encode them.
    */
   protected boolean translateOperandsDirectly() {
      return true;
   }
   
   /**
    * An empty language sequence clears the option, so translateLanguage later returns 0. A string
    * or untyped operand is accepted, and when it is a literal its normalized name is looked up; an
    * unknown name raises only a warning. Any other type is reported as an error.
    */
   private void checkLanguage(Sequence language) throws TLException {
      if (language.getCount() == 0) m_matchOptions.setLanguage(null);
      else {
         SequenceType type = language.getSequenceType();
         StaticContext staticContext = StaticContext.getInstance();
         if (type.matchesItemType(BaseAtomicType.XS_STRING) || type.isUntyped()) {
            if (language.isStatic()) {
               // The cast assumes that a static language operand is a LiteralExpression.
               CharArrayReference languageName = Strings.normalize(((LiteralExpression)language).getValue());
               FTLanguage ftLanguage = FTLanguages.getLanguage(languageName);
               if(ftLanguage == null)
                  staticContext.warning(XQueryFullTextException.unknownLanguage(languageName.toString(),getLexicalValue().toString()));
            }
         } else {
            staticContext.error(XQueryFullTextException.ftLanguageOperandInvalid(language.getLexicalValue().toString(),getLexicalValue().toString(),type.toString()));
         }
      }
   }
   
   /**
    * Returns 0 when no language is set, the language's global id when a literal names a known
    * language, and otherwise a negative reference to a new dynamic operand. For example, with
    * dynamicOperands empty the new operand gets index 0 and the result is -1, i.e. -(index + 1),
    * which keeps it apart from the no-language value 0.
    */
   private int translateLanguage(List dynamicOperands, ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      assert m_registerMatchOptions : "FTSelectionExpression::translateLanguage(): this should only be called if we have custom match options.";
      Sequence language = m_matchOptions.getLanguage();
      int result = 0;
      if (language != null) {
         boolean isStatic = false;
         if (language.isStatic()) {
            FTLanguage ftLanguage = FTLanguages.getLanguage(((LiteralExpression)language).getValue());
            if(ftLanguage != null) {
               isStatic = true;
               result = ftLanguage.getGlobalId();
            }
         }
         // A literal that names no known language is translated dynamically, the same as a
         // non-literal operand.
         if (!isStatic) {
            Provider provider = language.translate(executionPlan, contextStep);
            Argument argument = new Argument(getContainsLexical(),language.getLexicalValue(), provider,ImmutableSequenceType.ONE_STRING,InputMode.NAVIGATE_ATOMIZE);
            // The operand's index is the list size before the add, so it matches its position in
            // dynamicOperands.
            FullTextOperand operand = new FullTextOperand(dynamicOperands.size(),argument);
            executionPlan.add(argument);
            executionPlan.add(operand);
            dynamicOperands.add(operand);
            result = -dynamicOperands.size();
         }
      }
      return result;
   }
}
