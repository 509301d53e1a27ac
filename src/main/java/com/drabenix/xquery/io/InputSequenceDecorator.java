/*
 * Adds decorate to InputSequence, which hands the decorator another input sequence to pass
 * through.
 */
package com.drabenix.xquery.io;

public interface InputSequenceDecorator extends InputSequence
{
    public void decorate(InputSequence passThru);
}
