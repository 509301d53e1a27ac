/*
 * A pseudo-node that carries a log priority and an exception through the node stream in place of
 * content. Storing it hands that pair to the output sequence's notify() and writes no markup. Its
 * typed value, name and kind all come back empty. It counts as complete, merge does nothing, and
 * the setters throw UnsupportedOperationException.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

public class Notification extends Node
   {
   private final Priority m_level;
   private final TLException m_exception;

   public Notification(int nodeId,
                       Priority level,
                       TLException exception)
      {
      // A null root makes getOwnerDocumentURI() return null and getRelativeNodeId() equal the
      // plain node id.
      super(null, nodeId);
      m_level = level;
      m_exception = exception;
      }

   public final int getNodeType() {return -1;}

   public final void store(OutputSequence outputSequence, int depth)
      throws TLException
      {
      // The depth argument is ignored, because the notification has no position in the output
      // tree.
      outputSequence.notify(m_level, m_exception);
      }

   public final TypedValue attach(TypedValue typedValue) throws TLException
      {
      typedValue.makeEmpty();
      return typedValue;
      }

   public final void getName(XSQName xsQName) throws TLException
      {
      xsQName.makeEmpty();
      }

   public final void getNodeKind(XSString xsString)
      {
      xsString.makeEmpty();
      }

   public final void release() {}

   public final boolean isComplete() {return true;}

   /**
    * Completeness is fixed at true, so any attempt to change it is rejected.
    */
   public final void setIsComplete(boolean isComplete)
      {throw new UnsupportedOperationException("Notification::setIsComplete()");}

   public final void setName(QName qName)
      {throw new UnsupportedOperationException("Notification::setName()");}

   public final void setValue(TypedValue typedValue)
      {throw new UnsupportedOperationException("Notification::setValue");}

   public final void merge(Node node) {return;}

   /**
    * Reports Integer.MAX_VALUE instead of a real tree level.
    */
   public final int getDepth() {return Integer.MAX_VALUE;}

   public final ItemType getItemType() {return null;}

   public final SchemaComponent getAtomizedType() {return null;}
   }
