package com.drabenix.error;

/**
 * The errors of update expressions. The static factories give each error its code and
 * message; an exception built from a bare code, as generated code does, finds the message of
 * that code here and gets its arguments through {@link #setArguments(Object[])}.
 */
public class XQueryUpdateException extends TLException
{
    /**
     * The message formats, indexed by the number at the end of the code.
     */
    private static final String[] FORMATS = {
        /* 00000 */ "XUTY0008: The target {0} is not a valid target for this update.",
        /* 00001 */ "XUTY0010: The content {0} is not valid for this update.",
        /* 00002 */ "XPTY0004: The expression {0} of an update must give exactly one item.",
        /* 00003 */ "XUDY0014: The target {0} is a constructed node, which cannot be updated outside a transform.",
        /* 00004 */ "XUDY0014: The target {0} cannot be updated.",
        /* 00005 */ "The target {0} of the update {1} is inconsistent with the update {2}.",
        /* 00006 */ "XUDY0021: The attribute {0} is already present on the element {1} in the document {2}.",
        /* 00007 */ "The update inside the join {0}, which also ranges over {1}, is not supported.",
        /* 00008 */ "The node {1} of the document {0} is the target of an update after an earlier update wrote it; this processor does not combine these updates.",
        /* 00009 */ "The updates of {0} cannot be ordered with order by."
    };

    /**
     * The prefix of the codes.
     */
    private static final String PREFIX = "xq-update-";

    /**
     * This constructor creates an exception for a code such as "xq-update-00002"; its message
     * format is the one of that code, if known.
     * @param code the code
     */
    public XQueryUpdateException(String code)
    {
        // A code outside the table gives a null format, so getMessage falls back to the code and a
        // list of arguments; for example, "xq-update-00042" with {"a"} gives "xq-update-00042: a".
        super(code, formatOf(code), null);
    }

    /**
     * This constructor creates an exception with a code, a message format and its arguments.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format
     */
    protected XQueryUpdateException(String code, String messageFormat, Object[] args)
    {
        super(code, messageFormat, args);
    }

    /**
     * Returns the message format of the code, or null if the code is unknown.
     */
    private static String formatOf(String code)
    {
        if (code != null && code.startsWith(PREFIX)) {
            try {
                // Leading zeros are accepted, so "xq-update-00006" gives index 6. A suffix that is
                // empty or not a number throws NumberFormatException, which the catch below turns
                // into null.
                int index = Integer.parseInt(code.substring(PREFIX.length()));
                // Negative or too-large indexes give null, so only codes with a table entry get a
                // format.
                if (index >= 0 && index < FORMATS.length) {
                    return FORMATS[index];
                }
            }
            catch (NumberFormatException e) {
                // not a numbered code
            }
        }
        return null;
    }

    /**
     * Creates the exception of the numbered code with the arguments.
     */
    private static XQueryUpdateException create(int index, Object[] args)
    {
        // Adding 100000 and dropping the first digit pads the number to five digits: 7 becomes
        // "100007", then "00007", which matches the form that formatOf parses back.
        String number = Integer.toString(100000 + index).substring(1);
        // The index must lie within FORMATS or this throws ArrayIndexOutOfBoundsException. Codes
        // are array positions, so reordering or inserting entries changes the meaning of every
        // later code.
        return new XQueryUpdateException(PREFIX + number, FORMATS[index], args);
    }

    /**
     * Code xq-update-00000: the target is not valid for the update.
     * @param target the target
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateTargetInvalid(String target)
    {
        return create(0, new Object[] { target });
    }

    /**
     * Code xq-update-00001: the content is not valid for the update.
     * @param content the content
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateContentInvalid(String content)
    {
        return create(1, new Object[] { content });
    }

    /**
     * Code xq-update-00003: the target is a constructed node.
     * @param target the target
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateTargetConstructed(String target)
    {
        return create(3, new Object[] { target });
    }

    /**
     * Code xq-update-00004: the target cannot be updated.
     * @param target the target
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateTargetNotAllowed(String target)
    {
        return create(4, new Object[] { target });
    }

    /**
     * Code xq-update-00005: the target of an update is inconsistent with an enclosing update.
     * @param target the target
     * @param update the update
     * @param enclosingUpdate the enclosing update
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateTargetInconsistent(String target,
                                                                       String update,
                                                                       String enclosingUpdate)
    {
        // The array order fills {0} target, {1} update and {2} enclosing update.
        return create(5, new Object[] { target, update, enclosingUpdate });
    }

    /**
     * Code xq-update-00006: the attribute is already present on the element.
     * @param name the attribute name
     * @param element the element name
     * @param uri the URI of the document
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateAttributeAlreadyPresent(String name,
                                                                            String element,
                                                                            String uri)
    {
        // The array order fills {0} attribute, {1} element and {2} document URI.
        return create(6, new Object[] { name, element, uri });
    }

    /**
     * Code xq-update-00007: an update inside a join is not supported.
     * @param join the join
     * @param binding the sequence of the other binding of the join
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateJoinNotSupported(String join, String binding)
    {
        return create(7, new Object[] { join, binding });
    }

    /**
     * Code xq-update-00008: a node is updated again after the processor has written it.
     * @param document the URI of the document
     * @param node the node number
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateTargetAlreadyWritten(String document, int node)
    {
        // The format lists {1} before {0}, so the node appears first in the text even though the
        // document is the first argument.
        return create(8, new Object[] { document, Integer.toString(node) });
    }

    /**
     * Code xq-update-00009: an order by in a for or let whose return is an update.
     * @param flwr the for or let expression
     * @return XQueryUpdateException
     */
    public static final XQueryUpdateException updateOrderNotSupported(String flwr)
    {
        return create(9, new Object[] { flwr });
    }
}
