package com.drabenix.xml.types;

import com.drabenix.error.TLException;

/**
 * xs:boolean (type id 12). TRUE, FALSE and EMPTY are shared values that must not be changed;
 * code compares them by identity.
 */
public class XSBoolean extends XSAnyAtomicType
{
    /** The characters of true. */
    private static final char[] TRUE_LIT = {'t', 'r', 'u', 'e'};

    /** The characters of false. */
    private static final char[] FALSE_LIT = {'f', 'a', 'l', 's', 'e'};

    /** The shared true value. */
    public static final XSBoolean TRUE = new XSBoolean(true);

    /** The shared false value. */
    public static final XSBoolean FALSE = new XSBoolean(false);

    /** The shared empty value. */
    public static final XSBoolean EMPTY = new XSBoolean();

    /**
     * This field contains the value, when known.
     */
    private boolean m_value;

    /**
     * This field tells whether m_value holds the value of the lexical form.
     */
    private boolean m_known;

    /**
     * This constructor creates an empty value.
     */
    public XSBoolean()
    {
    }

    /**
     * This constructor creates a value holding a boolean.
     * @param value the value
     */
    public XSBoolean(boolean value)
    {
        attach(value);
    }

    /**
     * This constructor creates a value attached to a lexical form.
     * @param s the lexical form
     */
    public XSBoolean(String s)
    {
        attach(s);
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 12;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * Returns the shared value for a boolean.
     * @param value the boolean
     * @return XSBoolean TRUE or FALSE
     */
    public static XSBoolean getBoolean(boolean value)
    {
        return value ? TRUE : FALSE;
    }

    /**
     * Attaches the value to a boolean.
     * @param value the boolean
     */
    public void attach(boolean value)
    {
        // TRUE_LIT and FALSE_LIT are declared above TRUE and FALSE because those constants run
        // this method during class initialization; if reordered, literal would still be null here.
        char[] literal = value ? TRUE_LIT : FALSE_LIT;
        attach(literal, 0, literal.length);
        // Set after attach, because attach runs changed(), which clears m_known.
        m_value = value;
        m_known = true;
    }

    /**
     * Attaches the value to a Boolean (generated Java-call code binds object results this way); null
     * makes it empty.
     * @param value the value
     */
    public void attach(Boolean value)
    {
        if (value == null) {
            makeEmpty();
        }
        else {
            attach(value.booleanValue());
        }
    }

    /**
     * @see XSAnyType#changed()
     */
    protected void changed()
    {
        // Any new lexical form drops the cached value, so getBooleanValue parses again.
        m_known = false;
    }

    /**
     * Returns the value; the empty value and invalid forms are false.
     * @return boolean
     */
    public boolean getBooleanValue()
    {
        if (m_empty) {
            return false;
        }
        if (!m_known) {
            // Surrounding white space is ignored and "1" counts as true; any other text, valid or
            // not, is false. For example, " 1 " is true and "yes" is false.
            String s = trimmed();
            m_value = s.equals("true") || s.equals("1");
            m_known = true;
        }
        return m_value;
    }

    /**
     * Returns the conjunction of the effective boolean values.
     * @param other the other value
     * @return XSBoolean TRUE or FALSE
     */
    public XSBoolean and(XSBoolean other)
    {
        // A null other counts as false, and other is not read when this is false. The result is
        // always a shared constant, so callers may compare it by identity.
        return getBoolean(getBooleanValue() && other != null && other.getBooleanValue());
    }

    /**
     * Returns the disjunction of the effective boolean values.
     * @param other the other value
     * @return XSBoolean TRUE or FALSE
     */
    public XSBoolean or(XSBoolean other)
    {
        return getBoolean(getBooleanValue() || other != null && other.getBooleanValue());
    }

    /**
     * @see TypedValue#effectiveBooleanValue()
     */
    public boolean effectiveBooleanValue()
    {
        return getBooleanValue();
    }

    /**
     * Booleans are cast from strings, untyped values, numbers and booleans.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        return primitiveId == 48 || primitiveId == 4 || primitiveId == 12 || primitiveId == XS_DECIMAL
            || primitiveId == XS_DOUBLE || primitiveId == XS_FLOAT;
    }

    /**
     * Numbers are false when zero or NaN, true otherwise.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        if (value instanceof XSNumeric) {
            XSNumeric numeric = (XSNumeric) value;
            // A malformed number fails the cast rather than becoming false.
            if (!numeric.isWellFormed()) {
                return false;
            }
            attach(numeric.booleanValue());
            return true;
        }
        return super.convert(value);
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        String s = trimmed();
        return s.equals("true") || s.equals("false") || s.equals("1") || s.equals("0");
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        // "1" and "0" become "true" and "false"; invalid forms are returned unchanged.
        return isValid() ? (getBooleanValue() ? "true" : "false") : toString();
    }

    /**
     * Orders false before true.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        if (!(value instanceof XSBoolean)) {
            return super.compare(value);
        }
        boolean left = getBooleanValue();
        boolean right = ((XSBoolean) value).getBooleanValue();
        // For example, true against false gives 1.
        return left == right ? 0 : (left ? 1 : -1);
    }
}
