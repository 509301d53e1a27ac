package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Base adapter for nodes delivered by the stream filter. A node records the document it belongs
 * to, its index in the token stream and how far it extends, so positions can be compared across a
 * stream.
 */
public abstract class Node
{
   /**
    * Sentinel extent used until a node's end in the stream is known; being the largest int, it
    * compares as covering every later index.
    */
   static public final int INFINITE_SPAN = Integer.MAX_VALUE;

   /** Reference to the document node in whose tree this node appears. If this node is itself a
    * document, then m_root is null. */
   protected Node m_root;

   /** Node index assigned by the stream tokenizer. */
   protected int m_nodeIndex;

   /** Extent of this node in the stream, starting at m_nodeIndex. If the extent is not known,
    * this is INFINITE_SPAN. */
   protected int m_extent;

   /**
    * Never read or written by the code in this class; any meaning it has is given by subclasses.
    */
   protected boolean m_isRecursive;

   public Node(Node root, int nodeId) {
      m_root = root;
      m_nodeIndex = nodeId;
      // A new node's end is unknown, so its extent starts unbounded. A complete text, comment or
      // PI narrows it to 0.
      m_extent = INFINITE_SPAN;
   }

   /** Get the URI this node was fetched from. Returns null by default. */
   public CharArrayReference getDocumentURI() {
      return null;
   }

   /** Get the document URI of this node's root, or null if there is no root. */
   public CharArrayReference getOwnerDocumentURI() {
      return m_root != null ? m_root.getDocumentURI() : null;
   }

   /** Get the identifier for this node. */
   public int getNodeId() {return m_nodeIndex;}

   /** Get the identifier of this node relative to its root:
    *    getNodeId() - m_root.getNodeId() + 1
    * or the plain node id if there is no root. */
   public final int getRelativeNodeId() {
      // Worked example: a root with id 10 and this node with id 12 give 12 - (10 - 1) = 3, so a
      // root's first child is 2 and the root itself would be 1.
      return m_nodeIndex - (m_root != null ? m_root.getNodeId() - 1 : 0);
   }

   /** Get the node type for this node. */
   abstract public int getNodeType();

   /** Store a view of the node to an output sequence at depth 0. */
   public void store(OutputSequence outputSequence) throws TLException {
      store(outputSequence, 0);
   }

   /** Store a view of the node to an output sequence at the given depth. */
   abstract public void store(OutputSequence outputSequence, int depth) throws TLException;

   /** Provide the typed-value of this node through the argument value. This method should be
    * called only when the node is valid and complete. */
   abstract public TypedValue attach(TypedValue typedValue) throws TLException;

   /** Provide the name of this node in the given QName object. If the node is unnamed then the
    * object becomes empty. */
   abstract public void getName(XSQName xsQName) throws TLException;

   /** Provide the kind of this node through the argument value. */
   abstract public void getNodeKind(XSString xsString);

   /** Release all resources owned by this node. */
   abstract public void release();

   /// Additional methods for internal use

   public Node getRoot() {return m_root;}

   /** Check whether this node is the root of an atomization. */
   public boolean isAtomizationRoot() {return false;}

   /** Check whether the node can be atomized as a single unit. */
   public boolean isAtomizable() {return false;}

   /** Get the schema type to which this node will be atomized. */
   abstract public SchemaComponent getAtomizedType();

   /**
    * A node may arrive in pieces from the stream. Callers of attach() must wait until this is
    * true.
    */
   abstract public boolean isComplete();
   abstract public void setIsComplete(boolean isComplete);

   /** Set the name of a node. */
   abstract public void setName(QName qName);

   /** Set the value of a node. */
   abstract public void setValue(TypedValue typedValue);

   /** Merge the content of another node of the same type into this node. */
   public abstract void merge(Node node);

   /** Get the matching depth for this node. */
   public abstract int getDepth();

   /** Get the item type of this node. */
   abstract public ItemType getItemType();

   /** Get the value of the node. Returns null if there is no value. */
   public CharArrayReference getValue() {return null;}
}
