/*
 * Simplifies calls to fn:floor at compile time. An EMPTY argument stays EMPTY, and an argument
 * typed as xs:integer is returned unchanged. A static literal of type double, decimal or float is
 * floored into a fresh value of the same basic type through Numerics.floor. Any other argument
 * returns null, so no rewrite is made.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

/**
 * <p>Implements The XQuery <code>fn:floor</code> Function.</p>
 */
public class FNFloor implements Simplifier {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("floor"));

    private static FNFloor INSTANCE = new FNFloor();

    public static FNFloor getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new  instance.
     */
    private FNFloor() {
    }

    // BUILT-IN FUNCTION ==============================================================

    // Simplifier Interface ----------------------------------------------------------
    public final Sequence simplify(ArgumentList args) throws TLException {
        assert args != null : "FNFloor::simplify(): expression is null.";
        Sequence arg = args.argumentAt(0);
        // EMPTY is compared by identity, so this branch only catches the shared Expression.EMPTY
        // instance.
        if (arg == Expression.EMPTY) {
            return Expression.EMPTY;
        }
        SequenceType argSt = arg.getSequenceType();
        // The floor of an integer is the integer itself, so no new expression is needed.
        if (argSt.matchesItemType(BaseAtomicType.XS_INTEGER)) {
            return arg;
        } else if (arg.isStatic()) {
            // Static Evaluation --
            int atomicType = argSt.getItemType().getBasicType();
            // The result is created for the argument's own basic type, so the rewrite keeps the
            // type: for example, a decimal literal 2.7 becomes a new decimal literal 2.
            XSNumeric result = (XSNumeric) TypedValueFactory.typedValueFor(atomicType);
            // A static argument is taken to be a LiteralExpression here; the cast fails for any
            // other static sequence.
            XSNumeric origin = (XSNumeric) ((LiteralExpression) arg).getValue();
            // Basic type codes: 18 double, 17 decimal, 22 float
            if (atomicType == TypedValue.XS_DOUBLE) {
                Numerics.floor((XSDouble) result, (XSDouble) origin);
            } else if (atomicType == TypedValue.XS_DECIMAL) {
                Numerics.floor((XSDecimal) result, (XSDecimal) origin);
            } else if (atomicType == TypedValue.XS_FLOAT) {
                Numerics.floor((XSFloat) result, (XSFloat) origin);
            }
            return new LiteralExpression(result);
        }
        return null;
    }

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so callers need not handle a checked
	 * exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	static Class fnFloorClass = null;
}
