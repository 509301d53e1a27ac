/*
 * Compiles binary comparisons. simplify folds a comparison when its result is known at compile
 * time, and translate turns the rest into a general or value comparison node in an execution plan.
 * simplify simplifies both sides and derives one common item type from their fnDataSequenceType
 * results. It stores that type in m_commonDataType and checks it against the subclass's supported
 * types. It then reports a type error or hands literal sides to the subclass hooks: compare when
 * both sides are literals, compareSingleStaticSide when only one is. translate reads
 * m_commonDataType through getComparisonType, so that field must be set first, by simplify or by a
 * copy.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Distributable;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.GeneralCompare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ValueCompare;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

/**
 * Subclasses supply the operator code and name, their list of supported types, and the rules for
 * folding literal operands.
 */
public abstract class ComparisonExpression extends ConditionalExpression implements Distributable
{
  //-----------------------------------------------------------------------------------------
  // Public methods.

  public final Distributable distribute ()
  {
    // Distribution of a comparison yields the comparison itself, and isOr reports it as not a
    // disjunction.
    return this;
  } // end of distribute ()

  //-----------------------------------------------------------------------------------------

  public final boolean isOr ()
  {
    return false;
  } // end of isOr ()

  //-----------------------------------------------------------------------------------------

  public final boolean isGeneralComp ()
  {
    // True for the general forms such as = and >, false for the value forms such as eq and gt;
    // fixed at construction.
    return m_generalComparison;
  } // end of isGeneralComp ()

  //-----------------------------------------------------------------------------------------

  public Sequence simplify () throws TLException
  {
    assert ((m_lhs != null) && (m_rhs != null)) :
           "ComparisonExpression::simplify(): Null side in conditional!";

    // The counts, static flags and types read below all come from the sides after they have been
    // simplified.
    simplifySides();

    // An empty side decides the result at once: a general comparison folds to false and a value
    // comparison to the empty sequence, so () = 1 gives false and () eq 1 gives ().
    if ((m_lhs.getCount () == 0) || (m_rhs.getCount () == 0))
      {
      if (m_generalComparison)
        return FNFalse.FALSE;
      else
        return Expression.EMPTY;
      } // end if

    assert ((m_lhs.getSequenceType () != null) &&
            (m_rhs.getSequenceType () != null));

    StaticContext sc = StaticContext.getInstance ();


    // Adjust the types of the two sides to account for function semantics, construct the
    // common data type for a comparison, and determine whether the types are comparable.

    SequenceType lhsType =
      m_lhs.getSequenceType ().fnDataSequenceType (sc, m_lhs.getLexicalValue ());
    SequenceType rhsType =
      m_rhs.getSequenceType ().fnDataSequenceType (sc, m_rhs.getLexicalValue ());

    // Each side may carry several item types, so each is reduced to one item type, their lowest
    // common ancestor.
    ItemType lhsItemType = lhsType.lowestCommonAncestor ();
    ItemType rhsItemType = rhsType.lowestCommonAncestor ();

    ItemType commonType;

    boolean rhsUntyped = rhsType.isUntyped ();
    boolean lhsUntyped = lhsType.isUntyped ();

    // When exactly one side is untyped, the common type is the typed side's type, or xs:double
    // when that type is numeric; untyped against xs:integer gives xs:double, and untyped against
    // xs:date gives xs:date.
    if (rhsUntyped ^ lhsUntyped)
      {
      if (rhsUntyped)
        {
        commonType = lhsItemType.matches (BaseAtomicType.FS_NUMERIC) ?
                     BaseAtomicType.XS_DOUBLE : lhsItemType;
        } // end if
      else
        {
        commonType = rhsItemType.matches (BaseAtomicType.FS_NUMERIC) ?
                     BaseAtomicType.XS_DOUBLE : rhsItemType;
        } // end else
      } // end if
    else
      {
      // When both sides are untyped or both are typed, two numeric sides take the type that the
      // other side promotes to, for example xs:integer against xs:double gives xs:double. Any
      // other pair takes the lowest common ancestor of the two item types.
      if (lhsType.matchesItemType (BaseAtomicType.FS_NUMERIC) &&
          rhsType.matchesItemType (BaseAtomicType.FS_NUMERIC))
        {
        // A side of several item types, as xs:integer with the xs:decimal it derives from or the
        // xs:double it promotes to, is taken as their common ancestor.
        commonType = lhsItemType.isPromotableTo (rhsItemType) ? rhsItemType : lhsItemType;
        } // end if
      else
        commonType = lhsItemType.lowestCommonAncestor (rhsItemType);
      } // end else


    // Kept for getComparisonType, whose value translate hands to the plan's comparison node.
    m_commonDataType = commonType;


    ItemType [] supportedTypes = getSupportedTypes ();


    // An untyped side on either end makes the pair comparable without any further check.
    boolean typesComparable = (rhsUntyped || lhsUntyped);

    if (typesComparable == false)
      {
      // A common type of xdt:anyAtomicType counts only when one side itself has exactly that type,
      // not when it only arises as the ancestor of two different types.
      typesComparable = ((m_commonDataType == BaseAtomicType.XDT_ANY_ATOMIC_TYPE) &&
                         ((lhsItemType == m_commonDataType) ||
                          (rhsItemType == m_commonDataType)));

      if (typesComparable == false)
        {
        // Stops at the first supported type that the common type matches. The lists differ by
        // operator: xs:QName passes for equality but not for greater-than.
        for (int i = 0; (typesComparable == false) && (i < supportedTypes.length); ++i)
          {
          typesComparable = commonType.matches (supportedTypes [i]);
          } // end for
        } // end if
      } // end if


    // An incomparable pair is reported through the static context; if that call returns, the
    // method falls through and returns this unchanged.
    if (typesComparable == false)
      sc.error (TypeException.
                comparisonTypeError (m_lhs.getLexicalValue ().toString (),
                                     m_lhs.getSequenceType ().toString (),
                                     m_rhs.getLexicalValue ().toString (),
                                     m_rhs.getSequenceType ().toString (),
                                     getLexicalValue ().toString ()));
    else
      {
      // The casts to LiteralExpression below treat every static side as a literal.
      boolean lhsIsStatic = m_lhs.isStatic ();
      boolean rhsIsStatic = m_rhs.isStatic ();

      if (lhsIsStatic && rhsIsStatic)
        {
        if ((m_lhs.getCount () == 0) || (m_rhs.getCount () == 0))
          return FNFalse.FALSE;

        // Two literals fold to a boolean constant, unless either basic type id is set in
        // NOT_COMPARABLE; in that case the comparison is left for run time.
        if (isComparisonAllowed (lhsItemType, rhsItemType))
          return compare () ? FNTrue.TRUE : FNFalse.FALSE;
        } // end if
      else if (lhsIsStatic || rhsIsStatic)
        {
        if ((m_lhs.getCount () == 0) || (m_rhs.getCount () == 0))
          return FNFalse.FALSE;

        if (lhsIsStatic)
          {
          // In a numeric comparison, a NaN literal on either side folds to false before the
          // subclass hook is consulted.
          if (commonType.matches (BaseAtomicType.FS_NUMERIC) &&
              (((LiteralExpression) m_lhs).getValue () instanceof XSNumeric))
            {
            if (((XSNumeric) ((LiteralExpression) m_lhs).getValue ()).isNaN ())
              return FNFalse.FALSE;
            } // end if

          // The argument tells the subclass which side is the literal: true means the left side.
          return compareSingleStaticSide (true);
          } // end if
        else
          {
          if (commonType.matches (BaseAtomicType.FS_NUMERIC) &&
              (((LiteralExpression) m_rhs).getValue () instanceof XSNumeric))
            {
            if (((XSNumeric) ((LiteralExpression) m_rhs).getValue ()).isNaN ())
              return FNFalse.FALSE;
            } // end if

          return compareSingleStaticSide (false);
          } // end else
        } // end if
      } // end else


    // Reached when nothing could be folded, including two literals of a NOT_COMPARABLE type and a
    // reported type error.
    return this;
  } // end of simplify ()

  //-----------------------------------------------------------------------------------------

  /**
   *  Translates both sides and adds a general or value comparison to the plan.
   */
  public Provider translate (ExecutionPlan plan, Provider step) throws TLException
  {
    // Both sides are translated against the same input step. For value comparisons, a side whose
    // type may hold several items is wrapped in a CheckAtomic node that carries the error code
    // xq-dynamic-00003.
    Provider lhs = m_lhs.translate (plan, step);

    if ((m_generalComparison == false) &&
        (m_lhs.getSequenceType ().mayBeMultiple () == true))
      {
      lhs = (Provider)
            plan.add (new CheckAtomic (m_lhs.getLexicalValue (), lhs, "xq-dynamic-00003"));
      } // end if

    Provider rhs = m_rhs.translate (plan, step);

    if ((m_generalComparison == false) &&
        (m_rhs.getSequenceType ().mayBeMultiple () == true))
      {
      rhs = (Provider)
            plan.add (new CheckAtomic (m_rhs.getLexicalValue (), rhs, "xq-dynamic-00003"));
      } // end if


    Compare comparator;

    // The general and value forms differ only in the node class; both receive the operator code
    // and the DISPATCH entry for the common type.
    if (m_generalComparison)
      {
      comparator = new GeneralCompare (getLexicalValue (),
                                       lhs, rhs, getOperator (),
                                       getComparisonType ());
      } // end if
    else
      {
      comparator = new ValueCompare (getLexicalValue (),
                                     lhs, rhs, getOperator (),
                                     getComparisonType ());
      } // end else


    return (Provider) plan.add (comparator);
  } // end of translate ()

  //-----------------------------------------------------------------------------------------
  // Protected methods.

  protected boolean isComparisonAllowed (ItemType a_leftItemType,
                                         ItemType a_rightItemType)
  {
    assert a_leftItemType != null :
           "ComparisonExpression::isComparisonAllowed(): " +
           "leftItemType is null.";

    assert a_rightItemType != null :
           "ComparisonExpression::isComparisonAllowed(): " +
           "rightItemType is null.";

    // Allowed only when neither side's basic type id is set in NOT_COMPARABLE.
    return (NOT_COMPARABLE.test (a_leftItemType.getBasicType ()) == false) &&
           (NOT_COMPARABLE.test (a_rightItemType.getBasicType ()) == false);
  } // end of isComparisonAllowed (ItemType, ItemType)

  //-----------------------------------------------------------------------------------------

  protected abstract int getOperator ();

  //-----------------------------------------------------------------------------------------

  protected int getComparisonType ()
  {
    // Indexes DISPATCH by the common type's basic type id, so m_commonDataType must not be null
    // when this runs.
    return DISPATCH [m_commonDataType.getBasicType ()];
  } // end of getComparisonType ()

  //-----------------------------------------------------------------------------------------

  protected abstract String getOperatorName ();

  //-----------------------------------------------------------------------------------------

  protected abstract ItemType [] getSupportedTypes ();

  //-----------------------------------------------------------------------------------------

  protected abstract boolean compare ();

  //-----------------------------------------------------------------------------------------

  protected abstract Sequence compareSingleStaticSide (boolean a_lhsIsStatic);

  //-----------------------------------------------------------------------------------------
  // Constructors.

  public ComparisonExpression (Sequence a_lhs, Sequence a_rhs, boolean a_generalCompare)
  {
    super (a_lhs, a_rhs);

    m_generalComparison = a_generalCompare;
  } // end of ComparisonExpression (Sequence, Sequence, boolean)

  //-----------------------------------------------------------------------------------------

  protected ComparisonExpression (ComparisonExpression a_comparisonExpression)
  {
    super (a_comparisonExpression);

    // A copy also carries the common type, so a copy made after simplify can be translated without
    // simplifying it again.
    m_generalComparison = a_comparisonExpression.m_generalComparison;
    m_commonDataType = a_comparisonExpression.m_commonDataType;
  } // end of ComparisonExpression (ComparisonExpression)

  //-----------------------------------------------------------------------------------------
  // Protected data.

  protected final boolean m_generalComparison;
  /**
   * Null until simplify, a copy or a subclass setter assigns it.
   */
  protected ItemType m_commonDataType;

  // Basic types whose static values are not compared at compile time.
  protected static final BitVector NOT_COMPARABLE;
  /**
   * Bits are indexed by the basic type ids that getBasicType returns.
   */
  static
    {
    NOT_COMPARABLE = new BitVector ();

    NOT_COMPARABLE.set (14);
    NOT_COMPARABLE.set (15);
    NOT_COMPARABLE.set (49);
    NOT_COMPARABLE.set (26);
    NOT_COMPARABLE.set (27);
    NOT_COMPARABLE.set (24);
    NOT_COMPARABLE.set (25);
    NOT_COMPARABLE.set (23);
    } // end static

  //-----------------------------------------------------------------------------------------
  // Private data.

  // Comparison kind for each basic type id; -1 where no comparison exists.
  private static final int [] DISPATCH =
  {
  4, 4, 4, 4, 4, -1, -1, -1, -1, -1,
  10, 11, 12, 33, 14, 15, 16, 17, 18, -1,
  48, 48, 22, 23, 24, 25, 26, 27, 28, 48,
  48, 48, 33, 33, 48, 33, 48, 48, 33, 48,
  48, 33, 33, 48, 48, 33, 46, 33, 48, 49,
  48, 33, 33, 33, 33, 55, -1, 48, 48
  };

  //-----------------------------------------------------------------------------------------

} // end of ComparisonExpression class
