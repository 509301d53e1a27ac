/*
 * Node-identity comparisons and an operand-size check for node comparison expressions. The
 * sequence form of compare reads the UniqueId of each side's current item and defers to the id
 * form. The id form maps the operator code onto the result of UniqueId.compareTo and returns the
 * shared XSBoolean constants.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

public class Nodes
{
    // ---------------------------------------------------------------------------------------
    // Public Members
    // ---------------------------------------------------------------------------------------
    public static final XSBoolean compare(InputSequence left, InputSequence right, int operator)
        throws TLException
    {
        assert left != null : "Nodes::compare: left is null!";
        assert right != null : "Nodes::compare: right is null!";
        
        // Only the current item of each sequence takes part.
        return compare(left.getUniqueId(), right.getUniqueId(), operator);
    }


    public static final XSBoolean compare(UniqueId left, UniqueId right, int operator)
    {
        assert left != null : "Nodes::compare: left is null!";
        assert right != null : "Nodes::compare: right is null!";

        // 0: same node, 2: left precedes right, 4: left follows right.
        switch (operator) {
        case 0:
            return (left.compareTo(right) == 0 ? XSBoolean.TRUE : XSBoolean.FALSE);
        case 2:
            // True only when compareTo returns exactly -1, so any other negative value gives
            // FALSE.
            return (left.compareTo(right) == -1 ? XSBoolean.TRUE : XSBoolean.FALSE);
        case 4:
            // True only when compareTo returns exactly 1.
            return (left.compareTo(right) == 1 ? XSBoolean.TRUE : XSBoolean.FALSE);
        default:
            // Any other operator code ends in an unchecked RuntimeException that carries the code.
            throw new RuntimeException("!!!Internal Error!!! Invalid node comparison operator(" + operator + ").");
        }
    }

    /**
     * Throws nodeCompareOperandTooMany with the description and operand whenever correctSize is
     * true, and otherwise returns. The sequence is only asserted non-null.
     */
    public static final void checkSingle(InputSequence sequence, boolean correctSize, String description, String operand)
        throws DynamicException
    {
        assert sequence != null : "Nodes::checkSingle: sequence is null.";

        if (correctSize)
            throw DynamicException.nodeCompareOperandTooMany(description, operand);
    }
}
