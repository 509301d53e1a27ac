/*
 * Compiles a contains-word comparison of two string operands, with an optional boolean operand
 * that controls case sensitivity, on top of the generic comparison machinery. simplify resolves
 * case sensitivity at compile time where it can: an absent operand means case-insensitive, a
 * static literal gives its boolean, and a dynamic operand leaves the flag null. translate branches
 * on that flag. A known flag uses the inherited comparison translation, with the operator picked
 * by getOperator. A null flag builds three Argument nodes and a Call to the full-text containsWord
 * function, so the choice is made at run time.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.conditional.ComparisonExpression;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

/**
 * containsWord() full-text extension to the comparison language.   
 *
 */
public class ContainsWordExpression extends ComparisonExpression
{
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   /**
    * Optional third operand; null when the expression was written without a case-sensitivity
    * argument.
    */
   private Sequence m_caseSensitive;   
   /**
    * Three states: null until simplify runs or while the operand is dynamic, otherwise the case
    * sensitivity known at compile time.
    */
   private Boolean m_isCaseSensitive;
   
   private static final String CONTAINS_WORD = "containsWord", OPERATOR_NAME = "contains-word";
   
   /**
    * Only xs:string operands are accepted for the comparison.
    */
   private static final ItemType[] SUPPORTED_TYPES = {BaseAtomicType.XS_STRING};

   /**
    * Declared types for the run-time call's arguments in order: left string, right string, case
    * flag; each allows zero or one item.
    */
   private static final SequenceType[] ARGUMENT_TYPES =
   {
      new SequenceType(BaseAtomicType.XS_STRING, SequenceType.ZERO_OR_ONE),
      new SequenceType(BaseAtomicType.XS_STRING, SequenceType.ZERO_OR_ONE),
      new SequenceType(BaseAtomicType.XS_BOOLEAN, SequenceType.ZERO_OR_ONE) 
   };
   
   /**
    * Reuses the third entry, so the run-time call returns an optional xs:boolean.
    */
   private static final SequenceType RETURN_TYPE = ARGUMENT_TYPES[2];
   
   
   public ContainsWordExpression(CharArrayReference lexicalValue, Sequence lhs, Sequence rhs, Sequence caseSensitive)
   {
      super(lhs, rhs, false);

      m_caseSensitive = caseSensitive;
      setLexicalValue(lexicalValue);
   }
   
   
   private ContainsWordExpression(ContainsWordExpression prototype)
   {
      super(prototype);
      // The operand is copied, not shared, so simplify on the copy can replace its own
      // m_caseSensitive without touching the prototype.
      m_caseSensitive = (prototype.m_caseSensitive != null ? prototype.m_caseSensitive.copy() : null);
      m_isCaseSensitive = prototype.m_isCaseSensitive;
   }
   
   
   public int getClassId()
   {
      return CLASS_ID;
   }

   
   public final void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack predicates) throws com.drabenix.error.TLException
   {
      // The case operand is based with the same arguments as the two compared sides, so all three
      // resolve against the same schema and predicates.
      super.setBase(baseReferences, invalidate, schema, predicates);
      if (m_caseSensitive != null)
         m_caseSensitive.setBase(baseReferences, invalidate, schema, predicates);
   }
   

   public Sequence simplify() throws com.drabenix.error.TLException
   {
      // Simplifying first lets a constant case expression fold into a literal before the isStatic
      // test below.
      m_caseSensitive = (m_caseSensitive != null ? m_caseSensitive.simplify() : null);
      if (m_caseSensitive != null)
      {
         // A static operand is read as a LiteralExpression holding an XSBoolean; a dynamic one
         // leaves m_isCaseSensitive null, which later sends translate down the run-time call path.
         if (m_caseSensitive.isStatic())
            m_isCaseSensitive = ((XSBoolean)((LiteralExpression)m_caseSensitive).getValue()).getBooleanValue();
      }
      else
         // contains-word defaults to case insensitive.
         m_isCaseSensitive = Boolean.FALSE;
      
      return super.simplify();
   }
   

   public final Provider translate(ExecutionPlan plan, Provider controlContext) throws com.drabenix.error.TLException
   {
      // With the flag known, the inherited translation applies and uses getOperator to pick the
      // sensitive or insensitive operator.
      if (m_isCaseSensitive != null)
         return super.translate(plan, controlContext);
      
      // case sensitivity is only known at run time: call the full text function directly.
      assert m_caseSensitive != null : "ContainsWordExpression::translate(): m_caseSensitive is null.";
      
      // Operands are translated in the order left, right, case flag, each wrapped in an Argument
      // with its declared type and input mode and added to the plan before the Call that consumes
      // them.
      Provider translatedLhsContext = m_lhs.translate(plan, controlContext);
      Argument puntedLhs = new Argument(getLexicalValue(), m_lhs.getLexicalValue(), translatedLhsContext, ARGUMENT_TYPES[0], FunctionCallExpression.argInputMode(m_lhs));
      plan.add(puntedLhs);
      
      Provider translatedRhsContext = m_rhs.translate(plan, controlContext);
      Argument puntedRhs = new Argument(getLexicalValue(), m_rhs.getLexicalValue(), translatedRhsContext, ARGUMENT_TYPES[1], FunctionCallExpression.argInputMode(m_rhs));
      plan.add(puntedRhs);
      
      Provider translatedCaseSensitiveContext = m_caseSensitive.translate(plan, controlContext);
      Argument puntedCaseSensitive = new Argument(getLexicalValue(), m_caseSensitive.getLexicalValue(), translatedCaseSensitiveContext, ARGUMENT_TYPES[2], FunctionCallExpression.argInputMode(m_caseSensitive));
      plan.add(puntedCaseSensitive);

      // The Call names containsWord on FullText and passes the arguments in the same order as
      // ARGUMENT_TYPES.
      Call puntedCall = new Call(getLexicalValue(), com.drabenix.xquery.dynamic.fulltext.FullText.class, CONTAINS_WORD, new Argument[] { puntedLhs, puntedRhs, puntedCaseSensitive }, RETURN_TYPE);
      return (Provider) plan.add(puntedCall);
   }
   
   
   protected boolean isComparisonAllowed(ItemType lhs, ItemType rhs)
   {
      // Comparison is reported as allowed only when the case operand is absent or static; a
      // dynamic flag such as a variable reference returns false.
      return (m_caseSensitive != null) ? m_caseSensitive.isStatic() : true;
   }
   

   public final int getOperand()
   {
      // Only an explicit FALSE gives the case-insensitive operator; TRUE or an unresolved null
      // gives the case-sensitive one.
      return (m_isCaseSensitive != null && !m_isCaseSensitive.booleanValue()) ? Operators.CONTAINS_WORD_CASE_INSENSITIVE : Operators.CONTAINS_WORD_CASE_SENSITIVE;
   }
   
   
   protected final int getOperator()
   {
      return (m_isCaseSensitive != null && !m_isCaseSensitive.booleanValue()) ? Operators.CONTAINS_WORD_CASE_INSENSITIVE : Operators.CONTAINS_WORD_CASE_SENSITIVE;
   }
   
   
   protected final String getOperatorName()
   {
      return OPERATOR_NAME;
   }
   
   
   protected final ItemType[] getSupportedTypes()
   {
      return SUPPORTED_TYPES;
   }
   
   
   protected final boolean compare()
   {
      XSBoolean containsWord;
      // Without a case operand, simplify has set the flag to FALSE, so the insensitive branch
      // runs; in these two branches a zero result from FullText counts as a match.
      if (m_caseSensitive == null)
      {
         if (m_isCaseSensitive != null && m_isCaseSensitive.booleanValue())
            containsWord = XSBoolean.getBoolean(com.drabenix.xquery.dynamic.fulltext.FullText.containsWordCaseSensitive(((LiteralExpression)m_lhs).getValue(), ((LiteralExpression)m_rhs).getValue()) == 0);
         else
            containsWord = XSBoolean.getBoolean(com.drabenix.xquery.dynamic.fulltext.FullText.containsWordCaseInsensitive(((LiteralExpression)m_lhs).getValue(), ((LiteralExpression)m_rhs).getValue()) == 0);
      }
      else
         containsWord = com.drabenix.xquery.dynamic.fulltext.FullText.containsWord(((LiteralExpression)m_lhs).getValue(), ((LiteralExpression)m_rhs).getValue(), (XSBoolean)((LiteralExpression)m_caseSensitive).getValue());

      return containsWord.getBooleanValue();
        
   }

   
   /**
    * Returns itself unchanged, so nothing is folded when only one side is static.
    */
   protected final Sequence compareSingleStaticSide(boolean isLhs)
   {
      return this;
   }
   

   public Sequence copy()
   {
      return new ContainsWordExpression(this);   
   }
}
