/*
 * Plain holder for one node's stream index, type code, depth and completeness flag. The
 * constructor and assign() set all four fields the same way, so one instance can be refilled for
 * each node without allocating a new one.
 */
package com.drabenix.xquery.io.filter;

/** Object representing the header of a node. */
public class NodeHeader
   {
   protected int m_nodeIndex;
   protected int m_nodeType;
   protected int m_depth;
   protected boolean m_isComplete;

   public NodeHeader() {}

   public NodeHeader(int nodeIndex,
                     int nodeType,
                     int depth,
                     boolean isComplete) {
      m_nodeIndex = nodeIndex;
      m_nodeType = nodeType;
      m_depth = depth;
      m_isComplete = isComplete;
      }

   public void assign(int nodeIndex,
                      int nodeType,
                      int depth,
                      boolean isComplete) {
      m_nodeIndex = nodeIndex;
      m_nodeType = nodeType;
      m_depth = depth;
      m_isComplete = isComplete;
      }

   public final int getNodeIndex() {return m_nodeIndex;}
   public final int getNodeType() {return m_nodeType;}
   public final int getDepth() {return m_depth;}
   public final boolean isComplete() {return m_isComplete;}

   /**
    * Shows only the index and depth, for example "[12,3]"; the type and completeness flag are left
    * out.
    */
   public String toString() {return "[" + m_nodeIndex + "," +  m_depth + "]";}
   }
