package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/**
 * The Node Iterator class.
 */
public interface NodeIterator
{

    /**
     * An empty iterator.
     */
    public static final NodeIterator EMPTY_ITERATOR = new NodeIterator() {

        /**
         * {@inheritDoc}
         */
        public boolean nextNode(final OutputSequence output) {
            // There is never a node, so the output is never written to.
            return false;
        }


        /**
         * {@inheritDoc}
         */
        public int getPosition() {
            // The largest int is used as the position because it lies beyond any real position.
            return Integer.MAX_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        public void resetSequence() {
        }
    };

    /**
     * Sets this node iterator on the next node of its associated sequence.
     *   
     * @param output the {@code OutputSequence} in which to deposit the next node.
     * 
     * @return {@code true} if there is a next node. {@code false} otherwise.
     * 
     * @exception TLException if an error occurs.  
     */
    public boolean nextNode(OutputSequence output) throws TLException;

    /**
     * Gets the position of this node iterator.
     * <p>
     * The number returned is the position previously set by {@code nextNode()}.
     *   
     * @return the position
     * 
     * @exception TLException if an error occurs.  
     */
    public int getPosition() throws TLException;

    /**
     * Resets this node iterator and its associated {@code InputSequence}.
     * <p>
     * Calling this method allows this {@code NodeIterator} to be used again.
     * 
     * @exception TLException if an error occurs.  
     */
    public void resetSequence() throws TLException;

}
