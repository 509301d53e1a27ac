/*
 * Node adapter for a text node whose value can arrive in pieces. merge() appends each later piece
 * into a buffer this node owns and adopts the piece's completeness. The schema type given at
 * construction sets both the basic type id, which attach() uses to choose or build the typed-value
 * holder, and the item type reported to the compiler. Output depth is the caller's depth plus the
 * node's own.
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
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;

/** Node adapter for text nodes. */
public class Text extends Node
   {
   private CharArrayReference m_value;
   private int m_depth;
   private boolean m_isComplete;
   /**
    * True once m_value is an UnsyncStringBuffer created by merge(). setValue() clears it.
    */
   private boolean m_isMerged;
   private final SchemaComponent m_type;
   private final int m_basicType;

   public Text(Node root, int nodeId, CharArrayReference value, int depth,
               SchemaComponent type, boolean isComplete)
      {
      super(root, nodeId);
      m_value = value;
      m_depth = depth;
      // A complex type with simple content types the text by its simple content type.
      m_type = type != null && type.getSimpleContentType() != null ? type.getSimpleContentType() : type;
      // Without a type, the id falls back to the fixed value 4. attach() compares this id with the
      // holder's getTypeId().
      m_basicType = m_type != null ? m_type.getBasicType() : 4;
      m_isComplete = isComplete;
      // A complete text has no descendants, so as a context it holds no node but itself.
      if (isComplete) m_extent = 0;
      }

   public CharArrayReference getValue() {return m_value;}
   public final int getNodeType() {return 3;}

   public final void store(OutputSequence outputSequence, int depth)
      throws TLException
      {
      outputSequence.storeText(m_value, depth + m_depth, m_isComplete);
      // Sets the extent to 0 again at store time, which covers a text made complete after
      // construction by merge() or setIsComplete().
      if (m_isComplete) m_extent = 0;
      }

   public TypedValue attach(TypedValue typedValue) throws TLException
      {
      assert (typedValue != null): "Text::attach(): typedValue is null.";
      assert (m_isComplete) : "Text::attach(): typedValue not complete.";
      // If the holder's type id equals m_basicType, the value is attached in place and the same
      // object is returned. Otherwise the factory builds a new value of the node's basic type.
      if (m_basicType != typedValue.getTypeId())
         {
         // A user simple type is kept as the new value's annotation.
         typedValue = TypedValueFactory.typedValueFor(m_basicType, m_value);
         // Only a simple-type component is kept as an annotation; any other class of component
         // leaves the new value unannotated.
         if (m_type != null && m_type.getClassId() == SchemaComponent.SIMPLE_TYPE) typedValue.annotate(m_type);
         return typedValue;
         }
      typedValue.attach(m_value);
      return typedValue;
      }

   public void getName(XSQName xsQName) throws TLException {xsQName.makeEmpty();}

   public void getNodeKind(XSString xsString) {
      assert (xsString != null) : "Text::getNodeKind(): xsString is null.";
      NodeKind.attach(3, xsString);
      }

   public void release() {
      assert (m_value != null) : "Text::release(): m_value is null.";
      m_value.release();
      }

   public final boolean isComplete() {return m_isComplete;}

   public final void setIsComplete(boolean isComplete)
      {
      m_isComplete = isComplete;
      }

   public final void setName(QName qName)
      {throw new UnsupportedOperationException("AtomicValue::setName()");}

   public final void setValue(TypedValue typedValue)
      {
      if (m_value != null) m_value.release();
      m_value = typedValue.copy(false);
      // The copied value is not the merge buffer, so the next merge starts a fresh one.
      m_isMerged = false;
      }

   public final void merge(Node node) {
      assert (node != null): "Text::merge(): node is null.";
      // Only nodes whose type code is 3 are merged; any other node leaves this one unchanged.
      if (node.getNodeType() == 3) {
         Text text = (Text)node;
         // An empty piece appends nothing, but its completeness is still adopted below.
         if (text.m_value.length() > 0)
            {
            UnsyncStringBuffer buffer;
            if (m_isMerged)
               buffer = (UnsyncStringBuffer)m_value;
            else
               {
               // First merge example: "foo" plus "bar" gives a buffer sized 6 that holds "foo";
               // the append makes it "foobar".
               buffer = new UnsyncStringBuffer(m_value.length() + text.m_value.length()).append(m_value);
               m_value = buffer;
               m_isMerged = true;
               }
            buffer.append(text.m_value);
            }
         m_isComplete = text.m_isComplete;
         }
      }

   public final int getDepth() {return m_depth;}

   /** Get the item type of this node. */
   public final ItemType getItemType() {
      // m_type already holds any simple content type, so a complex type reaches this point only
      // when it has none. That case, like a null type, yields untyped atomic.
      if(m_type != null && m_type.getClassId() != SchemaComponent.COMPLEX_TYPE)
         return ItemTypeFactory.getItemType(m_type);
      return BaseAtomicType.XDT_UNTYPED_ATOMIC;
      }

   public boolean isAtomizationRoot() {return m_depth == 0;}
   /**
    * Text can be atomized at any depth, but it is an atomization root only at depth 0. The
    * atomized type is untyped atomic, whatever m_type is.
    */
   public boolean isAtomizable() {return true;}
   public final SchemaComponent getAtomizedType() {return BasicTypes.XDT_UNTYPED_ATOMIC;}

   public boolean equals(Object object)
      {
      boolean result = false;
      if (object instanceof Text)
         {
         Text text = (Text)object;
         // Equality uses depth and value only; node index and schema type are not compared.
         result = m_depth == text.m_depth && m_value.equals(text.m_value);
         }
      return result;
      }

   public String toString() {
      return "text " + m_value + " [" + m_nodeIndex + "," +  m_depth + "]";
      }
   }
