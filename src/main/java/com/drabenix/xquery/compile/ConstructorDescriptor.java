package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Reusable descriptor for XSD Constructors.
 */
public class ConstructorDescriptor extends FunctionDescriptor implements Simplifier
{

    /**
     * Generates a descriptor for specified cast type.
     */
    public ConstructorDescriptor(ItemType castType)
    {
        // The return type has the constructor's cast type; every constructor shares the single
        // signature in SIGNATURES.
        super(SIGNATURES, new SequenceType[] { new SequenceType(castType, SequenceType.ZERO_OR_ONE) } );
        // The descriptor acts as its own simplifier, so every call is rewritten into a cast.
        m_simplifier = this;
        setName(null, castType.getTypeName());
    }

    /**
     * Attempts to reduce the function to a CastExpression
     */
    public final Sequence simplify(ArgumentList arguments)
    throws TLException
    {
        // Constructor function calls are equivalent to PrimaryExpr cast as SingleType
        CastExpression cast = new CastExpression(true,
        			m_returnType[0],
        			arguments.argumentAt(0),
        			arguments.getOwner().getLexicalValue());

        // Only the first argument is cast; the owner's lexical value is kept for error messages.
        return(cast.simplify());
    }

    //------------------------------------------------------------
    // SIGNATURES is a static pool for all available Constructor
    // return possiblities
    //------------------------------------------------------------
    private static final SequenceType[][] SIGNATURES =
    {
        { new ImmutableSequenceType(BaseAtomicType.XDT_ANY_ATOMIC_TYPE, SequenceType.ZERO_OR_ONE) },
    };

} // class ConstructorDescriptor
