package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;

/**
 * The context a typed value consults while casting: namespace prefixes, the name table and the
 * current date, time and implicit timezone.
 */
public interface TypeContext
{
    /**
     * Deposits the current date into the given value.
     * @param date the value to fill
     * @return XSDate the same value
     */
    public XSDate getCurrentDate(XSDate date);

    /**
     * Deposits the current time into the given value.
     * @param time the value to fill
     * @return XSTime the same value
     */
    public XSTime getCurrentTime(XSTime time);

    /**
     * Deposits the current date and time into the given value.
     * @param dateTime the value to fill
     * @return XSDateTime the same value
     */
    public XSDateTime getCurrentDateTime(XSDateTime dateTime);

    /**
     * Deposits the implicit timezone into the given value.
     * @param duration the value to fill
     * @return XSDayTimeDuration the same value
     */
    public XSDayTimeDuration getCurrentTimezone(XSDayTimeDuration duration);

    /**
     * Returns the namespace URI bound to a prefix, or null when the prefix is unbound.
     * @param prefix the prefix (null or empty for the default namespace)
     * @return CharArrayReference
     * @throws TLException when the prefix cannot be resolved
     */
    public CharArrayReference resolve(CharArrayReference prefix) throws TLException;

    /**
     * Returns the name table of the context.
     * @return QNameTable
     */
    public QNameTable getNameTable();
}
