/*
 * Node adapter for a processing instruction read from the stream, holding its target and data as
 * character references. A PI can arrive in pieces: merge() appends each later piece's data into a
 * buffer this node owns and takes on that piece's completeness. store() writes the PI at the
 * caller's depth plus its own. attach() exposes the data as an xs:string. release() frees both
 * references.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

/** Node adapter for processing instructions.  */

public class ProcessingInstruction extends Node
   {
   /**
    * Serves as the node's name. setName() replaces it with the local part of a QName.
    */
   private CharArrayReference m_target;
   private CharArrayReference m_data;
   /**
    * Added to the depth passed to store(). At 0 the node is an atomization root and can be
    * atomized.
    */
   private int m_depth;
   private boolean m_isComplete;
   /**
    * True once m_data has been replaced by an UnsyncStringBuffer created in merge(), so later
    * merges append to it in place. setValue() clears it.
    */
   private boolean m_isMerged;

   public ProcessingInstruction(Node root,
                                int nodeId,
                                CharArrayReference target,
                                CharArrayReference data,
                                int depth,
                                boolean isComplete) {
      super(root, nodeId);
      m_target = target;
      m_data = data;
      m_depth = depth;
      m_isComplete = isComplete;
      // A complete PI has no descendants, so as a context it holds no node but itself.
      if (isComplete) m_extent = 0;
      }

   public final int getNodeType() {return 7;}

   public void store(OutputSequence outputSequence, int depth)
      throws TLException
      {
      // Example: a PI at depth 1 stored at depth 2 is written at depth 3. The completeness flag is
      // passed on unchanged.
      outputSequence.storePI(m_target, m_data, depth + m_depth, CharArrayReference.SPACE, m_isComplete);
      }

   public TypedValue attach(TypedValue typedValue) throws TLException {
      // Its typed value is an xs:string, also where an atomizing sequence offers an untyped holder.
      if (!(typedValue instanceof XSString)) typedValue = new XSString();
      assert (m_isComplete) : "ProcessingInstruction::attach(): not complete.";
      // The data is attached to the holder, whether that is the caller's string or the fresh
      // XSString.
      typedValue.attach(m_data);
      return typedValue;
      }

   public void getName(XSQName xsQName) throws TLException {
      assert (xsQName != null) : "ProcessingInstruction::getName(): xsQName is null.";
      xsQName.attach(m_target);
      }

   public void getNodeKind(XSString xsString) {
      assert (xsString != null) : "ProcessingInstruction::getNodeKind(): xsString is null.";
      NodeKind.attach(7, xsString);
      }

   public void release() {
      assert (m_target != null) : "ProcessingInstruction::release(): m_target is null.";
      assert (m_data != null) : "ProcessingInstruction::release(): m_data is null.";
      // Both references are nulled after release, so a second call fails the asserts, or throws a
      // NullPointerException when assertions are off.
      m_target.release();
      m_target = null;
      m_data.release();
      m_data = null;
      }

   public final boolean isComplete() {return m_isComplete;}

   public final void merge(Node node) {
      assert (node != null) : "ProcessingInstruction::merge(): node is null.";
      assert (node instanceof ProcessingInstruction) :
                    "ProcessingInstruction::merge(): node is not a processing instruction.";
      // Precondition: the argument is a ProcessingInstruction. Any other node fails the cast.
      ProcessingInstruction data = (ProcessingInstruction)node;
      UnsyncStringBuffer buffer;
      // After the first merge, m_data is known to be the owned buffer, so the cast holds.
      if (m_isMerged)
         buffer = (UnsyncStringBuffer)m_data;
      else
         {
         // First merge example: data "ab" and incoming "cd" give a buffer sized 4 that holds "ab";
         // the append below makes it "abcd".
         buffer = new UnsyncStringBuffer(m_data.length() + data.m_data.length()).append(m_data);
         m_data = buffer;
         m_isMerged = true;
         }
      buffer.append(data.m_data);
      // Completeness is taken from the incoming piece, so the last piece merged decides it.
      m_isComplete = data.m_isComplete;
      }

   public final int getDepth() {return m_depth;}

   /**
    * Builds a new item type from the target on every call.
    */
   public final ItemType getItemType()
      {return new com.drabenix.xquery.compile.types.ProcessingInstruction(m_target);}

   public final void setIsComplete(boolean isComplete) {m_isComplete = isComplete;}
   public void setName(QName qName) {
      if (m_target != null) m_target.release();
      // The previous target is released first. Only the QName's local name is kept.
      m_target = qName.getLocalName();
      }
   public final void setValue(TypedValue typedValue) {
      if (m_data != null) m_data.release();
      m_data = typedValue.copy(false);
      // The copy is not this node's merge buffer, so the flag is cleared and the next merge starts
      // a fresh buffer instead of casting the copy.
      m_isMerged = false;
      }

   public boolean equals(Object object) {
      boolean result = false;
      if (object instanceof ProcessingInstruction) {
         ProcessingInstruction processingInstruction = (ProcessingInstruction)object;
         // Node index and root are ignored: PIs at the same depth with equal target and data are
         // equal.
         result = m_depth == processingInstruction.m_depth &&
                  m_target.equals(processingInstruction.m_target) &&
                  m_data.equals(processingInstruction.m_data);
         }
      return result;
      }

   public boolean isAtomizationRoot() {return m_depth == 0;}
   public boolean isAtomizable() {return m_depth == 0;}

   public final SchemaComponent getAtomizedType() {return BasicTypes.XS_STRING;}
   public CharArrayReference getValue() {return m_data;}
   }
