package com.drabenix.xquery.plan.physical;

import com.drabenix.xml.types.TypedValue;

/**
 * An XQuery constant expression; a literal value cast at compile time to a date or time type. It
 * keeps its value as cast: one without a timezone is given none.
 */
public class DynamicConstant extends Constant {
    /**
     * Creates a new <code>Constant</code> expression.
     *
     * @param value routine to provide the typed value to output
     */
    public DynamicConstant(TypedValue value) {
        super(value);
    }
}
