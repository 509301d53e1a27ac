package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.QueryException;

/** Interface to manage a collection of related nodes, each accompanied by a context. */

public interface NodeQueue
   {
   // Operations on the queue

   /** Test whether there is a next node in the queue for the given context node. */
   boolean hasNext(Node contextNode, Context owner) throws TLException;

   /** Remove and return the next node. */
   Node next(Context owner) throws TLException;

   /** Store all nodes on the queue that belong to the specified context node. */
   void storeAll(Node contextNode, OutputSequence outputSequence, int depth) throws TLException;

   /** Add a node to this queue. */
   void add(Node node);

   /** Add a context to a previously added node in the queue. */
   void addContext(Node context);

   /** Mark the end of the forest at the given node index and depth. */
   void end(int nodeId, int depth);

   /** Ensure that the current element of this node queue is in the given context. */
   void ensureInContext(Context owner) throws TLException;

   /** Mark this queue complete. */
   void setComplete();

   /** Peek at the next node in the queue. */
   Node peek() throws TLException;

   ///Methods used by the node queue buffering algorithm

   /** Peek at the context of the current element. */
   int peekContext() throws TLException;

   /** Check whether the queue contains only one forest ending at the given node index. */
   boolean isOnlyContainer(int nodeId, boolean includeSelf)
      throws QueryException;

   /** Release all resources associated with this queue. */
   void release();

   /// Methods for assisting buffering

   /** Reset the queue to include a new context node. */
   void reset(Node contextNode);

   /** Save the current matched node. */
   void saveCurrent();

   /** Save all matched nodes which belong to the same context as the current node. */
   void saveAll();

   /** Include the context node at the head of the node queue. */
   void includeSelf();

   /** Store the content following the argument node. Returns true if some content was
    * produced. */
   boolean contentAt(OutputSequence outputSequence, Node node, int position)
      throws TLException;

   /** Check whether there is no content at the given node and position. */
   boolean isEmptyAt(Node context, int position) throws TLException;

   /** Check whether the current node has been saved. */
   boolean isCurrentSaved();

   /** Check whether all the currently matching nodes are saved. */
   boolean areAllSaved();

   /** Check whether the context node is included in the queue. */
   boolean isSelfIncluded();

   /** Get the number of nodes currently in the queue. */
   int getNodeCount();
   }
