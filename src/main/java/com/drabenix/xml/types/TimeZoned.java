package com.drabenix.xml.types;

/**
 * A date or time value that may lack a timezone.
 */
public interface TimeZoned
{
    /**
     * Gives the value the implicit timezone of the current context when it has no explicit
     * timezone.
     */
    public void inferTimezone();
}
