package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * The order by expression stores value pairs consisting of the sorting
 * expression and modifiers.
 *
 */
public class OrderByExpression
    extends Expression
{
    //
    // Constants
    //

    /** Class id. */
    public static final int CLASS_ID = getUniqueClassId();

    /** Empty greatest. */
    public static final int EMPTY_GREATEST = 0;

    /** Empty least. */
    public static final int EMPTY_LEAST = 1;

    /** Ascending. */
    public static final int ASCENDING = 0;

    /** Descending. */
    public static final int DESCENDING = 1;

    //
    // Data
    //

    /** Ordering. */
    private Sequence m_ordering;

    /** Next ordering. */
    private OrderByExpression m_next;

    // booleans first

    /** Is stable? */
    private boolean m_isStable;

    /** Empty greatest (false means empty least). */
    private boolean m_isEmptyGreatest;

    /** Ascending (false means descending). */
    private boolean m_isAscending;

    // references next

    /** Collation. */
    private CharArrayReference m_collation;

    //
    // Constructors
    //

    /** Default constructor. */
    public OrderByExpression()
    {
    } // <init>()

    /** Constructor. */
    public OrderByExpression(CharArrayReference collation)
    {
        m_collation = collation;
        m_next = null;
        m_isEmptyGreatest = false;
        m_isAscending = true;
    } // <init>(CharArrayReference)

    /** Constructor. */
    public OrderByExpression(Sequence ordering)
    {
        m_ordering = ordering;
        m_next = null;
        m_isEmptyGreatest = false;
        m_isAscending = true;
    } // <init>(Sequence)

    /** Constructor. */
    public OrderByExpression(Sequence ordering, boolean isStable, CharArrayReference collation)
    {
        m_ordering = ordering;
        m_isStable = isStable;
        m_collation = collation;
        m_next = null;
        m_isEmptyGreatest = false;
        m_isAscending = true;
    } // <init>(Sequence,boolean,CharArrayReference)

    /** Copy constructor. */
    private OrderByExpression(OrderByExpression expression)
    {
        super(expression);
        m_ordering = (expression.m_ordering != null)
                   ? expression.m_ordering.copy() : null;
        m_next = (expression.m_next != null)
               ? (OrderByExpression) expression.m_next.copy() : null;
        m_isStable = expression.m_isStable;
        m_isEmptyGreatest = expression.m_isEmptyGreatest;
        m_isAscending = expression.m_isAscending;
        m_collation = expression.m_collation;
    } // <init>(OrderByExpression)

    //
    // Public methods
    //

    /** Is static. */
    public final boolean isStatic()
    {
        // The order spec is static only when this key and every following key in the chain are
        // static.
        return (m_next != null) ? m_ordering.isStatic() && m_next.isStatic()
                                : m_ordering.isStatic();
    } // isStatic():boolean

    /** Return class id. */
    public int getClassId()
    {
        return CLASS_ID;
    } // getClassId():int

    /** Sets the base. */
    public final void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schemaDefinition, Stack scope)
    throws TLException
    {
        if (m_sequenceType != null) {
            m_sequenceType.resolve();
        }
        //REVISIT?: shouldn't order-by expressions be a sibling of
        //the TypeDeclaration for its ordering expressions?

        if (baseReferences != null) {
            baseReferences.incrementRefs();
        }
        // Every key in the chain is bound to the same base set, each with invalidate set to true.
        m_ordering.setBase(baseReferences, true, schemaDefinition, scope);
        if (m_next != null) {
            m_next.setBase(baseReferences, true, schemaDefinition, scope);
        }

    } // setBase(MetaReferenceSet,boolean,SchemaDefinition,Stack)

    /** Simplify. */
    public final Sequence simplify()
        throws TLException
    {
        // Simplify the ordering expression and all nodes.
        m_ordering = m_ordering.simplify();
        // An empty or constant key cannot affect the sort, so it is dropped and the chain
        // continues with the next key, or null.
        if (m_ordering.getCount() == 0 || m_ordering.isStatic()) {
            return (m_next != null) ? m_next.simplify() : null;
        }
        setSequenceType(m_ordering.getSequenceType());

    this.callFnData();
    m_ordering.callFnData();



        // Simplify the next ordering, if any.
        if (m_next != null) {
            Sequence next = m_next.simplify();
            // When the rest of the chain simplifies away, this key ends the chain.
            if (next == null || next.getCount() == 0 || m_ordering.isStatic()) {
                next = null; // this key alone remains
            }
            assert (next == null || next instanceof OrderByExpression)
                 : "OrderByExpression::simplify(): must simplify to an order-by or empty.";
            m_next = (OrderByExpression) next;
        }

        this.callFnData();
        m_ordering.callFnData();

        // Several item types, as xs:integer with the xs:decimal it derives from or the xs:double
        // it promotes to, are ordered, and checked by translate, as their common ancestor.
        setSequenceType(new SequenceType(m_sequenceType.lowestCommonAncestor(),
                                         m_sequenceType.getOccurrenceIndicator()));
        // Verify that the ordering is one of ordered types.
        int dataType = m_sequenceType.getItemType().getBasicType();
        // The key's type must be ordered, and with a collation it must also conform to basic type
        // 48.
        if (!AnalysisTools.isOrdered(dataType)) {
            logStaticError(TypeException.dataTypeNotOrdered(getLexicalValue().toString(),
                                              DataTypes.NAMES[dataType].toString()));
        }
        // A collation requires a string type.
        else if (m_collation != null && !AnalysisTools.conformDataType(dataType, 48)) {
            logStaticError(TypeException.stringTypeRequired(getLexicalValue().toString(),
                                              DataTypes.NAMES[dataType].toString()));
        }
        // Dropped when the key turned static; otherwise this spec stays at the head of the chain.
        return m_ordering.isStatic() ? m_next : this;
    } // simplify():Sequence

    /** Translate. */
    public final Provider translate(ExecutionPlan executionPlan, Provider lastStep)
        throws TLException
    {
        Provider step = m_ordering.translate(executionPlan, lastStep);
        SequenceType inputType = getSequenceType();
        // A key that may hold several items is retyped with occurrence code -3 before the runtime
        // argument check.
        if (inputType.mayBeMultiple()) {
            inputType =  new SequenceType(inputType, SequenceType.ZERO_OR_ONE);
        }

        Argument typeCheck = new Argument(getLexicalValue(), getLexicalValue(), step, inputType, FunctionCallExpression.argInputMode(m_ordering));
        executionPlan.add(typeCheck);
        return typeCheck;
    } // translate(ExecutionPlan,Provider):Provider

    /** Is stable. */
    public final boolean isStable()
    {
        return m_isStable;
    } // isStable():boolean

    /** Set is stable. */
    public final void setIsStable(boolean stable)
    {
        m_isStable = stable;
    } // setIsStable(boolean)

    /** Is empty greatest. */
    public final boolean isEmptyGreatest()
    {
        return m_isEmptyGreatest;
    } // isEmptyGreatest():boolean

    /** Set empty ordering. */
    public final void setEmptyOrdering(int ordering)
    {
        // Only EMPTY_LEAST or EMPTY_GREATEST is accepted; anything else trips the assertion.
        assert (ordering == EMPTY_LEAST || ordering == EMPTY_GREATEST)
            : "OrderByExpression::setEmptyOrdering: emptyOrdering is neither EMPTY_LEAST nor EMPTY_GREATEST.";

        m_isEmptyGreatest = (ordering == EMPTY_GREATEST);
    } // setEmptyOrdering(int)

    /** Is ascending. */
    public final boolean isAscending()
    {
        return m_isAscending;
    } // isAscending():boolean

    /** Set direction. */
    public final void setDirection(int direction)
    {
        assert (direction == ASCENDING || direction == DESCENDING)
            : "OrderByExpression::setDirection: direction is neither ASCENDING nor DESCENDING.";

        m_isAscending = (direction == ASCENDING);
    } // setDirection(int)

    /** Return ordering. */
    public final Sequence getOrdering()
    {
        return m_ordering;
    } // getOrdering():Sequence

    /** Sets the ordering. */
    public final void setOrdering(Sequence ordering)
    {
        m_ordering = ordering;
    } // setOrdering(Sequence)

    /** Return next order specification. */
    public final OrderByExpression getNext()
    {
        return m_next;
    } // getNext():OrderByExpression

    /** Sets the next ordering specification. */
    public final void setNext(OrderByExpression next)
    {
        // Appends at the tail of the chain, so keys keep the order in which they were added.
        if (m_next == null) {
            m_next = next;
        }
        else {
            m_next.setNext(next);
        }
    } // setNext(OrderByExpression)

    /** Return collation. */
    public final CharArrayReference getCollation()
    {
        return m_collation;
    } // getCollation():CharArrayReference

    /** Set collation. */
    public final void setCollation(CharArrayReference collation)
    {
        m_collation = collation;
    } // setCollation(CharArrayReference)

    /** Return modifier id. */
    public final short getModifier()
    {
        // Bit flags: 1 for ascending or 2 for descending, combined with 8 for empty greatest or 4
        // for empty least. For example, ascending with empty least gives 5.
        return (short) ((m_isAscending ? 1 : 2) |
                        (m_isEmptyGreatest ? 8 : 4));
    } // getModifier():short

    /** Copy. */
    public Sequence copy()
    {
        return new OrderByExpression(this);
    } // copy():Sequence

    public Sequence inline() throws TLException
    {
        m_ordering = m_ordering.inline();
        if (m_next != null)
        {
            m_next = (OrderByExpression) m_next.inline();
        }
        return this;
    } // inline():Sequence

} // class OrderByExpression
