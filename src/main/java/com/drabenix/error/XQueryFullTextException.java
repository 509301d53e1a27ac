package com.drabenix.error;

/**
 * The errors of full-text expressions.
 */
public class XQueryFullTextException extends TLException
{
    /**
     * This constructor creates an exception with a code, a message format and its arguments.
     * @param code the code of this exception
     * @param messageFormat the message format with {0}-style placeholders
     * @param args the arguments of the message format
     */
    protected XQueryFullTextException(String code, String messageFormat, Object[] args)
    {
        super(code, messageFormat, args);
    }

    /**
     * Code xq-fulltext-00000: FTST0009: the language is not supported.
     * @param language the language
     * @param expression the full-text expression, or "" where the runtime does not know it
     * @return XQueryFullTextException
     */
    public static final XQueryFullTextException unknownLanguage(String language, String expression)
    {
        // An empty expression selects the format without {1}, so nothing is printed for the
        // unknown expression. A null expression throws NullPointerException here.
        return new XQueryFullTextException("xq-fulltext-00000", expression.length() == 0 ?
            "FTST0009: The language \"{0}\" is not supported." :
            "FTST0009: The language \"{0}\" in {1} is not supported.",
            new Object[] { language, expression });
    }

    /**
     * Code xq-fulltext-00001: XPTY0004: the language operand is not a single string.
     * @param operand the language operand
     * @param expression the full-text expression
     * @param type the type of the operand
     * @return XQueryFullTextException
     */
    public static final XQueryFullTextException ftLanguageOperandInvalid(String operand,
                                                                         String expression,
                                                                         String type)
    {
        // The placeholders follow the array order: {0} operand, {1} expression, {2} type.
        return new XQueryFullTextException("xq-fulltext-00001",
            "XPTY0004: The language operand {0} in {1} has the type {2}, but xs:string is required.",
            new Object[] { operand, expression, type });
    }
}
