package com.drabenix.xquery.io;

import com.drabenix.xml.io.OutputSequence;

/**
 * A sequence that is written as an <code>OutputSequence</code> on one side and read as an
 * <code>InputSequence</code> on the other.
 */
public interface ProxySequence extends InputSequence, OutputSequence {
}
