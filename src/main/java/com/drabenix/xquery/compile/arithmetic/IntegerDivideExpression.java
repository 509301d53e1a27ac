package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.physical.Arithmetic;

//-----------------------------------------------------------------------------
public class IntegerDivideExpression
  extends ArithmeticExpression
{
  public final static int    CLASS_ID   = Expression.getUniqueClassId();
  public final static String CLASS_NAME = "idiv";

  //-----------------------------------------------------------------------------
  // <summary>Default constructor.</summary>
  //
  public IntegerDivideExpression() 
  {
  }

  //-----------------------------------------------------------------------------
  // <summary>Value constructor.</summary>
  //
  public IntegerDivideExpression(Sequence lhs, Sequence rhs) 
  {
    super(lhs, rhs);
  }

  //-----------------------------------------------------------------------------
  // <summary>Copy constructor.</summary>
  //
  private IntegerDivideExpression(IntegerDivideExpression integerDivideExpression) 
  {
    super(integerDivideExpression);
  }

  //-----------------------------------------------------------------------------
  //
  protected final boolean includeScale()
  {
    return true;
  }

  //-----------------------------------------------------------------------------
  // <sumamry>ToString() implementation.</summary>
  //
  public String toString() 
  {
    StringBuffer result = new StringBuffer();

    result.append(m_lhs.toString());
    result.append(" ");
    result.append(CLASS_NAME);
    result.append(" ");
    result.append(m_rhs.toString());

    return result.toString();
  }

  //-----------------------------------------------------------------------------
  // <summary>Make a deep copy.</summary>
  //
  public Sequence copy() 
  {
    return new IntegerDivideExpression(this);
  }

  //-----------------------------------------------------------------------------
  // <summary>For the IDIV operatior if the static side is the denominator
  // and is 0, generate a divide by zero error; if it is 1 the numerator is
  // the result. If the static side is the numerator and is zero, the
  // numerator is the result. In any other cases no action is needed.</summary>
  protected Sequence foldStaticSide(boolean leftIsStatic, TypedValue staticValue, int typeId) 
    throws TLException
  {
    // The cast assumes the static side is always an xs:integer, which determineResultType enforces
    // by rejecting or casting non-integer operands first.
    int value = ((XSInteger) staticValue).getIntegerValue();
    if (leftIsStatic)
    {
      // A zero numerator folds to the numerator itself, so 0 idiv x becomes the literal 0 without
      // evaluating x; a zero denominator here would still be reported at run time.
      if (value == 0)
      {
        return m_lhs;
      }
    }
    else
    {
      // A literal zero denominator is only logged, not thrown, so compilation continues and the
      // expression is kept unchanged for the runtime to raise the error.
      if (value == 0)
      {
        StaticContext context = StaticContext.getInstance();

        context.log(
          2, 
          StaticException.divisionByZero(null, toString()));
      }
      // Dividing by one returns the left operand unchanged, so x idiv 1 compiles to just x.
      if (value == 1)
      {
        return m_lhs;
      }
    }
    return this;
  }

  //-----------------------------------------------------------------------------
  // <sumamry>Arithmetic with double type and promotions doesn't apply to
  // the integer divide operation. The results of such an operation are always
  // integers. For double literals record an error indicating illegal arithmetic 
  // operation.</summary>
  protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs) 
    throws TLException
  {
    StaticContext context = StaticContext.getInstance();

    context.log(
      2, 
      TypeException.illegalArithmeticOperation(
        getOperatorName(),
        m_lhs.getLexicalValue().toString(), m_lhs.getSequenceType().toString(),
        m_rhs.getLexicalValue().toString(), m_rhs.getSequenceType().toString()));
  }

  //-----------------------------------------------------------------------------
  // <sumamry>Arithmetic with float type and promotions doesn't apply to
  // the integer divide operation. The results of such an operation are always
  // integers. For float literals record an error indicating illegal arithmetic 
  // operation.</summary>
  protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs) 
    throws TLException
  {
    StaticContext context = StaticContext.getInstance();

    context.log(
      2, 
      TypeException.illegalArithmeticOperation(
        getOperatorName(),
        m_lhs.getLexicalValue().toString(), m_lhs.getSequenceType().toString(),
        m_rhs.getLexicalValue().toString(), m_rhs.getSequenceType().toString()));
  }

  //-----------------------------------------------------------------------------
  // <sumamry>Arithmetic with decimal type and promotions doesn't apply to
  // the integer divide operation. The results of such an operation are always
  // integers. For decimal literals record an error indicating illegal arithmetic 
  // operation.</summary>
  protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs) 
    throws TLException
  {
    StaticContext context = StaticContext.getInstance();

    context.log(
      2, 
      TypeException.illegalArithmeticOperation(
        getOperatorName(),
        m_lhs.getLexicalValue().toString(), m_lhs.getSequenceType().toString(),
        m_rhs.getLexicalValue().toString(), m_rhs.getSequenceType().toString()));
  }

  //-----------------------------------------------------------------------------
  // <sumamry>For integer literals just do the arithmetic; a failure is
  // recorded as a division by zero.</summary>
  protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs) 
    throws TLException
  {
    try
    {
      // Any TLException from the division is reported as division by zero, since that is the only
      // failure expected for two integer literals.
      Numerics.idivide(result, lhs, rhs);
    }
    catch (TLException e)
    {
      StaticContext context = StaticContext.getInstance();

      context.log(
        2, StaticException.divisionByZero(null, toString()));
    }
  }

  //-----------------------------------------------------------------------------
  // <summary>Arithmetic ops on dates doesn't apply to idiv op. An error is recorded
  // and then a default value of it's target xml type is returned.</summary>
  //
  protected TypedValue foldDates(int lhsId, int rhsId) 
    throws TLException
  {
    StaticContext context = StaticContext.getInstance();

    context.log(
      2, 
      TypeException.illegalArithmeticOperation(
        getOperatorName(),
        m_lhs.getLexicalValue().toString(), m_lhs.getSequenceType().toString(),
        m_rhs.getLexicalValue().toString(), m_rhs.getSequenceType().toString()));

    // The error is logged rather than thrown, so a placeholder of the left operand's type is
    // returned to let compilation carry on.
    return TypedValueFactory.typedValueFor(lhsId);
  }

  //-----------------------------------------------------------------------------
  //
  protected String getOperatorName() 
  {
    return CLASS_NAME;
  }

  //-----------------------------------------------------------------------------
  //
  public int getClassId()
  {
    return CLASS_ID;
  }

  //-----------------------------------------------------------------------------
  //
  protected final Arithmetic.Dispatch useDynamicDispatch()
  {
    return DISPATCH;
  }

  //-----------------------------------------------------------------------------
  // <summary>Resolve the overloaded idiv operator and return a dispatch 
  // object describing the opperation resolved.</summary>
  //
  protected Arithmetic.Dispatch determineResultType(ItemType lhsType, ItemType rhsType)
    throws TLException
  {
    // Both sides must be xs:integer; anything else, including untyped values, is reported as an
    // error and then recovered.
    if (!lhsType.matches(BaseAtomicType.XS_INTEGER) || !rhsType.matches(BaseAtomicType.XS_INTEGER)) 
    {
      StaticContext context = StaticContext.getInstance();

      context.error(
        TypeException.illegalArithmeticOperation(
          getOperatorName(),
          m_lhs.getLexicalValue().toString(), m_lhs.getSequenceType().toString(),
          m_rhs.getLexicalValue().toString(), m_rhs.getSequenceType().toString()));
      // Errors don't stop us from generating code, so we
      // fix it up by simulating a legal xs:integer by assuming an impicit promotion.
      // However, we must fix things up as best we can so we can at least 
      // get the code we have compiled this far. This is just extra work due
      // to the usual series of recoveries taking place.
      m_lhs = new CastExpression(true, XS_INTEGER, m_lhs, m_lhs.getLexicalValue());
      m_rhs = new CastExpression(true, XS_INTEGER, m_rhs, m_rhs.getLexicalValue());
    }
    // idiv has exactly one overload, so the same dispatch is returned whether or not the operands
    // needed recovery.
    return DISPATCH;
  }

  //-----------------------------------------------------------------------------
  // <summary>All the paramters for the interger divide operation are described
  // here.</summary>
  //
  private final static Arithmetic.Dispatch DISPATCH =
    new Arithmetic.Dispatch(
      Numerics.CLASS,
      Numerics.IDIVIDE,
      BaseAtomicType.XS_INTEGER,
      BaseAtomicType.XS_INTEGER,
      BaseAtomicType.XS_INTEGER,
      false);
}
