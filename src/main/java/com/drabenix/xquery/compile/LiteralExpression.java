/*
 * Represents one atomic constant in a compiled query. It holds a typed value, derives an
 * exactly-one sequence type from that value's type id, and translates into a Constant operator, or
 * into a DynamicConstant when built as dynamic. Shared constants for the empty string, integer
 * zero, double zero and NaN are built once at class load. Its effective boolean value folds to the
 * shared true or false literal, while inline and distribute return the literal itself.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.DynamicConstant;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Class <code>LiteralExpression</code> defines a data type containing only literalTypedValue type data (number, string)<dt><b>WARNING</b></dt>
 * <dd>Class <code>LiteralExpression</code> will set the corresponding <code>SequenceType</code></dd>
 */

public class LiteralExpression extends Expression implements Distributable {
    /**
     * Each shared constant wraps its value's character array from offset 0 to its full length.
     */
    public static final LiteralExpression ZERO_LENGTH_STRING
            = new LiteralExpression(new XSString(Strings.EMPTY_STRING, 0,
            Strings.EMPTY_STRING.length));

    public static final LiteralExpression ZERO
            = new LiteralExpression(new XSInteger(XSNumeric.ZERO, 0, XSNumeric.ZERO.length));

    public static final LiteralExpression ZERO_POINT_ZERO_E_ZERO
            = new LiteralExpression(new XSDouble(XSDouble.ZERO_POINT_ZERO_E_ZERO, 0,
            XSDouble.ZERO_POINT_ZERO_E_ZERO.length));

    public static final LiteralExpression DOUBLE_NAN
            = new LiteralExpression(XSDouble.NAN);

    /**
     * Drawn once at class load, so every literal reports the same id from getClassId.
     */
    public static final int CLASS_ID = Expression.getUniqueClassId();


    private TypedValue m_typedValue;

    // If true, the value is produced at run time by a DynamicConstant
    // rather than a Constant.
    private final boolean m_dynamic;

    /////////////////////////////////
    // constructor / member functions
    /////////////////////////////////


    public LiteralExpression(TypedValue lexicalValue) {
        // Only this form derives the sequence type from the value's type id; the other forms use
        // the given item type with exactly-one occurrence.
        super(AnalysisTools.atomicSequenceType(lexicalValue.getTypeId()));
        m_typedValue = lexicalValue;
        // The typed value doubles as the lexical value and is assigned directly, because
        // setLexicalValue below ignores its argument.
        m_lexicalValue = lexicalValue;

        m_dynamic = false;
    }

    public LiteralExpression(TypedValue lexicalValue, ItemType type) {
        this(lexicalValue, type, false);
    }

    public LiteralExpression(TypedValue lexicalValue, ItemType type, boolean dynamic) {
        super(new SequenceType(type, SequenceType.EXACTLY_ONE));
        m_lexicalValue = lexicalValue;
        m_typedValue = lexicalValue;

        m_dynamic = dynamic;
    }

    /**
     * Clone Constructor
     */
    public LiteralExpression(LiteralExpression sequence) {
        super(sequence);
        // The clone shares the same typed value object, since only the reference is assigned.
        m_typedValue = sequence.m_typedValue;

        m_dynamic = sequence.m_dynamic;
    }

    public final boolean isStatic() {
        return !m_dynamic;
    }

    public final int getClassId() {
        return CLASS_ID;
    }

    public final Sequence simplify() {
        // Replaces any item type passed to the constructor with the base atomic type for the
        // value's type id, keeping exactly-one occurrence.
        setSequenceType(new SequenceType(BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId()),
                SequenceType.EXACTLY_ONE));
        return this;
    }

    /**
     * ** There's nothing to do here ***
     */
    public void setBase(MetaReferenceSet base, boolean invalidate, SchemaDefinition schema,
                        Stack ctxMetaNodes) throws TLException {
    }

    public final Provider translate(ExecutionPlan plan, Provider contextSteps) throws TLException {
        // Both branches register the operator through plan.add and return what that call gives
        // back, cast to Provider.
        if (m_dynamic) {
            return (Provider) plan.add(new DynamicConstant(m_typedValue));
        } else {
            return (Provider) plan.add(new Constant(m_typedValue));
        }
    }

    public final long getSource() {
        return 0;
    }

    // setLexicalValue does not make sense for this object.
    public final void setLexicalValue(CharArrayReference lexicalValue) {
    }

    public final TypedValue getValue() {
        return m_typedValue;
    }

    public final LiteralExpression effectiveBooleanValue() {
        assert m_typedValue != null : "LiteralExpression::effectiveBooleanValue: m_typedValue is null.";
        // Starting from true means a value whose type is none of boolean, string or numeric counts
        // as true.
        boolean ret = true;


        if (m_sequenceType.matchesItemType(BaseAtomicType.XS_BOOLEAN)) {
            ret = ((XSBoolean) m_typedValue).getBooleanValue();
        } else if (m_sequenceType.matchesItemType(BaseAtomicType.XS_STRING)) {
            // A string is true exactly when it is non-empty: a zero-length string gives FALSE,
            // while "abc" gives TRUE.
            ret = m_typedValue.getLength() != 0;
        } else if (m_sequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC)) {
            ret = ((XSNumeric) m_typedValue).booleanValue();
        }

        // Returns the shared function literals rather than creating a new LiteralExpression.
        return (ret ? FNTrue.TRUE : FNFalse.FALSE);
    }

    @Override
    public Sequence copy() {
        return new LiteralExpression(this);
    }

    public Sequence inline() throws TLException {
        return this;
    }

    @Override
    public String toString() {
        return m_typedValue.toString();
    }

    public Distributable distribute() {
        return this;
    }

    public boolean isOr() {
        return false;
    }
}
