package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.framework.InsertOutputSequenceWrapper;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.Node;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The default XQuery update processor.
 */

public class DefaultUpdateProcessor extends AbstractOutputSequence
   implements UpdateProcessor
{
   /**
    * The runtime.
    */

   protected QueryRuntime m_queryRuntime;

   /**
    * The queriable.
    */

   protected Queriable m_queriable;

   /**
    * The writeable.
    */

   protected Writeable m_writeable;

   /**
    * The node iterator.
    */

   protected NodeIterator m_nodeIterator;

   /**
    * The output sequence.
    */

   protected OutputSequence m_outputSequence;

   /**
    * The input sequence.
    */

   protected InputSequence m_inputSequence;

   /**
    * The attribute set.
    */

   protected BitVector m_attributeSet;

   /**
    * The last update.
    */

   protected UpdateParameters m_lastUpdate;

   /**
    * The node capture output sequence.
    */

   protected NodeCaptureSequence m_captureSequence;

   /**
    * The node.
    */

   protected Node m_node;

   /**
    * The element name.
    */

   protected QName m_elementName;

   /**
    * The depth filter.
    */

   protected DepthFilter m_depthFilter;

   /**
    * The failed update count.
    */

   private int m_failedUpdateCount;

   /**
    * The node list.
    */

   private ArrayList m_nodeList;

   /**
    * The attribute set for the look ahead algorithm.
    */

   private BitVector m_lookAHeadAttributeSet;

   /**
    * The child stack.
    */

   private Stack m_childStack;

   /**
    * The root stack.
    */

   private Stack m_rootStack;

   /**
    * The check child stack flag.
    */

   private boolean m_checkChildStack;

   /**
    * The avoid on end commit flag.
    */

   private boolean m_avoidCommitOnEnd;

   /**
    * Constructor.
    *
    * @param queriable The queriable.
    * @param writeable The writeable.
    */

   public DefaultUpdateProcessor(Queriable queriable, Writeable writeable)
   {
      m_queriable = queriable;
      m_writeable = writeable;
      m_attributeSet = new BitVector();
      m_lastUpdate = new UpdateParameters();
      m_nodeList = new ArrayList();
      m_captureSequence = new NodeCaptureSequence(m_nodeList);
      m_rootStack = new Stack();
      m_childStack = new Stack();
      m_checkChildStack = false;
      m_depthFilter = new DepthFilter();
      m_lookAHeadAttributeSet = new BitVector();
   }

   //
   // UpdateProcessor Methods
   //

   /**
    * @inheritDoc
    */

   public void initialize(QueryRuntime queryRuntime)
   throws TLException
   {
      assert queryRuntime != null :
         "DefaultUpdateProcessor::initialize(): queryRuntime is null.";

      // Add any initialization for the update processor here...

      m_queryRuntime = queryRuntime;
   }

   /**
    * @inheritDoc
    */

   public void bindTo(InputSequence inputSequence)
   throws TLException
   {
      assert inputSequence != null :
         "DefaultUpdateProcessor::bindTo(): inputSequence is null.";
      assert (inputSequence instanceof com.drabenix.xquery.io.Iterable) :
         "DefaultUpdateProcessor::bindTo(): inputSequence is"+
         "not instance"+
         "of Iterable.";

      // Add any initialization for the bound input sequence here...
   }

   /**
    * @inheritDoc
    */

   public void start()
   throws TLException
   {
      assert m_queryRuntime != null : "DefaultUpdateProcessor::start(): "+
         "m_queryRuntime is null.";

      // Add any run initialization here...

      m_avoidCommitOnEnd = false;
   }

   /**
    * @inheritDoc
    */

   public void end()
   throws TLException
   {
      try
      {
         try
         {
            // Add any run cleanup here...

            if ((m_nodeIterator != null) && (m_avoidCommitOnEnd == false))
            {
               commitCurrent();
            }
            else if (m_outputSequence != null)
            {
               setComplete();
            }
         }
         finally
         {
            endRead(m_inputSequence);
         }
      }
      finally
      {
         release(true);
      }
   }

   // Update Implementation

   /**
    * @inheritDoc
    */

   public void insert(UniqueId uniqueId, InputSequence content, boolean isAfter)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::insert(): uniqueId is null.";
      assert content != null :
         "DefaultUpdateProcessor::insert(): content is null.";

      // Sets the update operation...

      int operation = (isAfter) ? 0 : 1;

      // Several inserts of the same kind against the same target as the previous sibling insert
      // are chained. The target has already been written, and its following sibling is held in
      // m_node, so only the new content is added at the target depth.
      if (m_lastUpdate.equals(operation, uniqueId))
      {
         // Retrieves the target node...

         Node target = m_lastUpdate.getTargetNode();

         int targetDepth = target.getDepth();

         // Stores the content in the plan...

         storeContent(content, targetDepth);
      }
      else
      {
         // Finds the target...

         Node target = findTarget(uniqueId);

         // Stores the content and stores the desired nodes...

         if (target != null)
         {
            int targetDepth = target.getDepth();

            // For an insert after, the target and its whole subtree are written out first. The
            // first node at or above the target depth is then held back in m_node so that the
            // content lands between the target and its next sibling.
            if (isAfter)
            {
               target.store(this);

               // Moves the next node sibling to the plan...

               m_nodeList.clear();
               m_captureSequence.setFilter(NodeFilter.ALL_FILTER);

	            while (m_nodeIterator.nextNode(m_captureSequence))
               {
                  // The capture sequence adds exactly one node to m_nodeList per successful
                  // nextNode call, so the head of the list is the node that was just read.
                  Node node = (Node)m_nodeList.remove(0);
                  if (node.getDepth() <= targetDepth)
                  {
                     m_node = node;
                     break;
                  }

                  node.store(this);
                  node.release();
               }

               // Stores the content in the plan...

               storeContent(content, targetDepth);
               target.release();
            }
            else
            {
               // Stores the content in the plan...

               storeContent(content, targetDepth);

               // Stores the target node...

               m_node = target;
            }

            m_lastUpdate.assign(operation, uniqueId, target);
         }
      }
   }

   /**
    * @inheritDoc
    */

   public void insertChild(UniqueId uniqueId, InputSequence content,
      boolean asLast)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::insertChild(): uniqueId is null.";
      assert content != null :
         "DefaultUpdateProcessor::insertChild(): content is null.";

      // Processes the content per item type...

      ItemType itemType = content.getItemType();
      if (itemType != null)
      {
         if (itemType.getNodeType() == 2)
         {
            insertChildAttribute(uniqueId, content, asLast);
         }
         else
         {
            insertChildContent(uniqueId, content, asLast);
         }
      }
   }

   /**
    * Inserts an element, text, comment, cdata, or PI.
    */

   public void insertChildContent(UniqueId uniqueId, InputSequence content,
      boolean asLast)
   throws TLException
   {
      // Sets the update operation...

      int operation = (asLast) ? 3 : 2;

      // Finds the target...

      Node target = null;
      // A repeated child insert on the same target skips the lookup, because the target and its
      // leading attributes have already been written.
      if (m_lastUpdate.isTargetEqual(uniqueId))
      {
         target = m_lastUpdate.getTargetNode();
      }
      else
      {
         target = findTarget(uniqueId);
         if (target != null)
         {
            // Marking a childless element as non-empty before it is stored keeps it from being
            // written as an empty element when content is about to be added under it. A
            // non-element target can only be the document node, which resets the capture document
            // state instead.
            if (target.getNodeType() == 1)
            {
               if (((Element)target).isEmpty() == true)
               {
                  if (content.isEmpty() == false)
                  {
                     ((Element)target).markAsNonEmpty();
                  }
               }
            }
            else
            {
               m_captureSequence.resetDocument();
            }

            // Stores the target...

            target.store(this);
            target.release();
         }
      }

      // Stores the node for target depth below...

      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();
         int targetNodeType = target.getNodeType();
         assert (targetNodeType == 9) ||
            (targetNodeType == 1) :
            "DefaultUpdateProcessor::insertChildContent(): invalid target "+
            "node type."+NodeTypes.getNameById(targetNodeType);

         // Handles the case of insert as last...

         if (asLast == true)
         {
            saveAction(operation, uniqueId, target, content);
         }
         else if (asLast == false)
         {
            // Moves the next child node at target depth to the plan...

            m_nodeList.clear();
            m_captureSequence.setFilter(NodeFilter.ALL_FILTER);

            boolean capture = true;
            while (capture && m_nodeIterator.nextNode(m_captureSequence))
            {
               Node node = (Node)m_nodeList.remove(0);

               // Checks for desired node types...

               switch (node.getNodeType())
               {
                  // Types 0, 2, 10 and 13 are passed through ahead of the content, so new first
                  // children go after the element's attributes and namespaces. The first node of
                  // any other type is held in m_node and written after the content.
                  case 0:
                  case 2:
                  case 10:
                  case 13:
                  {
                     node.store(this);
                     node.release();

                     break;
                  }

                  default:
                  {
                     capture = false;
                     m_node = node;
                  }
               }
            }

            // Stores the content as the first children...

            storeContent(content, targetDepth + 1);
         }

         // Updates the last update...

         m_lastUpdate.assign(operation, uniqueId, target);
      }
   }

   /**
    * Inserts an attribute.
    */

   public void insertChildAttribute(UniqueId uniqueId, InputSequence content,
      boolean asLast)
   throws TLException
   {
      // Sets the update operation...

      int operation = (asLast) ? 3 : 2;

      // Finds the target...

      Node target = null;
      if (m_lastUpdate.isTargetEqual(uniqueId))
      {
         target = m_lastUpdate.getTargetNode();
      }
      else
      {
         target = findTarget(uniqueId);

         // Attributes are located immediately after their element node...

         if (target != null)
         {
            target.store(this);
            target.release();
         }
      }
      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();
         int targetNodeType = target.getNodeType();
         assert (targetNodeType == 9) ||
            (targetNodeType == 1) :
            "DefaultUpdateProcessor::insertChildAttribute(): invalid target "+
            "node type."+NodeTypes.getNameById(targetNodeType);

         // Handles the case of insert as last...

         if (asLast == true)
         {
            saveAction(operation, uniqueId, target, content);
         }
         else
         {
            // Captures the nodes following the target...

            m_nodeList.clear();
            m_captureSequence.setFilter(NodeFilter.ALL_FILTER);

            // Look ahead the next target attributes...

            m_lookAHeadAttributeSet.clear();
            int i = 0;
            while (m_nodeIterator.nextNode(m_captureSequence))
            {
               Node node = (Node)m_nodeList.get(i);
	            int nodeType = node.getNodeType();
               if((2 == nodeType)
                  || (13 == nodeType))
               {
                  int uid = ((Attribute)node).getName().getUniqueId();
                  m_lookAHeadAttributeSet.set(uid);
                  i++;
               }
               else
               {
                  // Restores the node...

                  m_nodeList.remove(i);
                  m_node = node;
                  break;
               }
            }

            // Stores the action in the plan...

            storeContent(content, targetDepth + 1);

            // Stores any remaining captured nodes...

            m_lookAHeadAttributeSet.clear();
            Iterator iterator = m_nodeList.iterator();
            while (iterator.hasNext())
            {
               Node node = (Node)iterator.next();

               node.store(this);
               node.release();
            }

            // Clears the captured node list...

            m_nodeList.clear();
         }

         // Updates the last update...

         m_lastUpdate.assign(operation, uniqueId, target);
      }
   }

   /**
    * @inheritDoc
    */

   public void delete(UniqueId uniqueId)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::delete(): uniqueId is null.";

      // Finds the target...

      Node target = findTarget(uniqueId);

      // Stores the node for target depth below...

      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();
         int targetNodeType = target.getNodeType();
         // A document node cannot be deleted. An error is reported through the runtime, and the
         // last update is still recorded when the runtime does not throw.
         if (targetNodeType != 9)
         {
            // Completes the target...

            if (target.isComplete() == false)
            {
               // Completes the target node...

               m_nodeList.clear();
               m_captureSequence.setFilter(NodeFilter.COMPLETE_FILTER);
               while (m_nodeIterator.nextNode(m_captureSequence))
               {
                  if (m_nodeList.size() > 0)
                  {
                     Node node = (Node)m_nodeList.remove(0);

                     // Releases the unused node...

                     node.release();
                     break;
                  }
               }
            }

            // Moves the next sibling to the plan...

            m_depthFilter.setDepth(targetDepth);
            m_nodeList.clear();
            m_captureSequence.setFilter(m_depthFilter);
            while (m_nodeIterator.nextNode(m_captureSequence))
            {
               if (m_nodeList.size() > 0)
               {
                  m_node = (Node)m_nodeList.remove(0);
                  break;
               }
            }

            // Releases the target...

            target.release();
         }
         else
         {
            XSString kind = new XSString();
            target.getNodeKind(kind);

            TLException tlException = XQueryUpdateException.
               updateTargetInvalid(kind.toString());

            error(tlException);
         }

         // Updates the last update...

         m_lastUpdate.assign(4, uniqueId, target);
      }
   }

   /**
    * @inheritDoc
    */

   public void replace(UniqueId uniqueId, InputSequence content)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::replace(): uniqueId is null.";
      assert content != null :
         "DefaultUpdateProcessor::replace(): content is null.";

      // Finds the target...

      Node target = findTarget(uniqueId);

      // Stores the node for target depth below...

      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();
         int targetNodeType = target.getNodeType();

         // Stores the content in the plan...

         storeContent(content, Math.max(targetDepth, 0));

         if (targetNodeType != 9)
         {
            // Completes the target...

            if (target.isComplete() == false)
            {
               // Completes the target node...

               m_nodeList.clear();
               m_captureSequence.setFilter(NodeFilter.COMPLETE_FILTER);
               while (m_nodeIterator.nextNode(m_captureSequence))
               {
                  if (m_nodeList.size() > 0)
                  {
                     Node node = (Node)m_nodeList.remove(0);

                     // Releases the unused node...

                     node.release();
                     break;
                  }
               }
            }

            // Moves the next sibling to the plan...

            m_nodeList.clear();
            m_depthFilter.setDepth(targetDepth);
            m_captureSequence.setFilter(m_depthFilter);
            while (m_nodeIterator.nextNode(m_captureSequence))
            {
               if (m_nodeList.size() > 0)
               {
                  m_node = (Node)m_nodeList.remove(0);
                  break;
               }
            }
         }
         else
         {
            // Skips the rest of the document content...

            m_nodeIterator = NodeIterator.EMPTY_ITERATOR;
         }

         // Releases the target...

         target.release();

         // Updates the last update...

         m_lastUpdate.assign(5, uniqueId, target);
      }
   }

   /**
    * @inheritDoc
    */

   public void replaceValue(UniqueId uniqueId, TypedValue content)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::replaceValue(): uniqueId is null.";
      assert content != null :
         "DefaultUpdateProcessor::replaceValue(): content is null.";

      // Finds the target...

      Node target = findTarget(uniqueId);

      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();

         // Validates the target...

         int targetNodeType = target.getNodeType();
         assert (targetNodeType == 1) ||
            (targetNodeType == 2) ||
            (targetNodeType == 3) ||
            (targetNodeType == 8) ||
            (targetNodeType == 7) ||
            (targetNodeType == 4) :
            "DefaultUpdateProcessor::replaceValue(): invalid target node"+
            " type: "+NodeTypes.getNameById(targetNodeType);

         // Replaces the value...

         switch (targetNodeType)
         {
            // Uses the streaming replace value on typed value...

            case 1:
            {
               Element element = (Element)target;

               // Elements are never complete until ensured otherwise...

               if (content.isEmpty() == false)
               {
                  if (element.isEmpty() == true)
                  {
                     element.markAsNonEmpty();
                  }
               }
               else if (element.isEmpty() == false)
               {
                  element.markAsEmpty();
               }

               // We simply need to stores the node without it's subtree...

               target.store(this);

               // Moves the child attributes and next sibling to the plan...

               m_nodeList.clear();
               m_captureSequence.setFilter(NodeFilter.ALL_FILTER);
               while (m_nodeIterator.nextNode(m_captureSequence))
               {
                  Node node = (Node)m_nodeList.remove(0);
                  int nodeType = node.getNodeType();

                  // Attributes and namespaces of the target are kept. Child nodes deeper than the
                  // target are read and never stored, which drops the old content. The first node
                  // at or above the target depth ends the loop and is held in m_node.
                  if (((nodeType == 2) ||
                     (nodeType == 13)) &&
                     (node.getDepth() == (targetDepth + 1)))
                  {
                     node.store(this);
                     node.release();
                  }
                  else if (node.getDepth() <= targetDepth)
                  {
                     m_node = node;
                     break;
                  }
               }

               // Stores the new text...

               if (content.isEmpty() == false)
               {
                  m_outputSequence.storeText(content, targetDepth + 1, true);
               }

               break;
            }

            // Uses the typed value based on static type information...

            case 8:
            case 3:
            case 4:
            case 7:
            case 2:
            case 13:
            {
               // Completes the target...

               if (target.isComplete() == false)
               {
                  // Completes the target node...

                  m_nodeList.clear();
                  m_captureSequence.setFilter(NodeFilter.COMPLETE_FILTER);
                  while (m_nodeIterator.nextNode(m_captureSequence))
                  {
                     if (m_nodeList.size() > 0)
                     {
                        Node node = (Node)m_nodeList.remove(0);

                        // Releases the unused node...

                        node.release();
                        break;
                     }
                  }
                  // Once the remaining parts have been consumed, the target is marked complete so
                  // that it is written as a single node carrying its new value.
                  target.setIsComplete(true);
               }

               // Sets the new value for the target...

               target.setValue(content);

               // Stores the node with it's value...

               target.store(this, targetDepth);

               break;
            }
         }

         // Releases the target...

         target.release();

         // Updates the last update...

         m_lastUpdate.assign(6, uniqueId, target);
      }
   }

   /* ---------------------------------------- */

   /**
    * @inheritDoc
    */

   public void replaceValue(UniqueId uniqueId, InputSequence content)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::replaceValue(): uniqueId is null.";
      assert content != null :
         "DefaultUpdateProcessor::replaceValue(): content is null.";

      // Finds the target...

      Node target = findTarget(uniqueId);

      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();

         // Validates the target...

         int targetNodeType = target.getNodeType();
         assert (targetNodeType == 1) ||
            (targetNodeType == 9) :
            "DefaultUpdateProcessor::replaceValue(): invalid target node"+
            " type: "+NodeTypes.getNameById(targetNodeType);

         // Replaces the value...

         switch (targetNodeType)
         {
            // Uses the typed value based on static type information...

            case 1:
            {
               // Elements are never complete until ensured otherwise...

               if ((content.isEmpty() == false) &&
                  (((Element)target).isEmpty() == true))
               {
                  ((Element)target).markAsNonEmpty();
               }

               // We simply need to stores the node without it's subtree...

               target.store(this);

               // Moves the child attributes and next sibling to the plan...

               m_nodeList.clear();
               m_captureSequence.setFilter(NodeFilter.ALL_FILTER);
               while (m_nodeIterator.nextNode(m_captureSequence))
               {
                  Node node = (Node)m_nodeList.remove(0);
                  int nodeType = node.getNodeType();

                  // As in the typed-value overload, only attributes directly on the target, at
                  // depth targetDepth + 1, are kept.
                  if (((nodeType == 2) ||
                     (nodeType == 13)) &&
                     (node.getDepth() == (targetDepth + 1)))
                  {
                     node.store(this);
                     node.release();
                  }
                  else if (node.getDepth() <= targetDepth)
                  {
                     m_node = node;
                     break;
                  }
               }

               // Stores the new content...

               storeContent(content, targetDepth + 1);

               break;
            }

            // Replaces the whole document content...

            case 9:
            {
               // We simply need to stores the node without it's subtree...

               target.store(this);

               // Stores the new content...

               storeContent(content, 0);

               // Skips the rest of the document content...

	            m_nodeIterator = NodeIterator.EMPTY_ITERATOR;

               break;
            }
         }

         // Releases the target...

         target.release();

         // Updates the last update...

         m_lastUpdate.assign(6, uniqueId, target);
      }
   }

   /* ---------------------------------------- */

   /**
    * @inheritDoc
    */

   public void rename(UniqueId uniqueId, QName newName)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::rename(): uniqueId is null.";
      assert newName != null :
         "DefaultUpdateProcessor::rename(): newName is null.";

      // Finds the target...

      Node target = findTarget(uniqueId);

      // Sets the new value for the target...

      if (target != null)
      {
         // Retrieves the target depth...

         int targetDepth = target.getDepth();

         // Validates the target...

         int targetNodeType = target.getNodeType();
         assert (targetNodeType == 1) ||
            (targetNodeType == 2) ||
            (targetNodeType == 7) :
            "DefaultUpdateProcessor::rename(): invalid target node type: "+
            NodeTypes.getNameById(targetNodeType);

         // Sets the new node name...

         target.setName(newName);

         // Stores the node with it's new name...

         target.store(this);

         // Processes the remaining parts of an incomplete target...

         if (target.isComplete() == false)
         {
            // Saves the node for name change...

            m_nodeList.clear();
            m_captureSequence.setFilter(NodeFilter.ALL_FILTER);
            while (m_nodeIterator.nextNode(m_captureSequence))
            {
               Node node = (Node)m_nodeList.remove(0);

               // Renames the node's name...

               boolean complete = node.isComplete();
               assert (targetDepth == node.getDepth()) :
                  "DefaultUpdateProcessor::rename(): node depth is"+
                  " differernt than target node.";

               // Sets the new node name...

               node.setName(newName);

               // Stores the node with it's new name...

               node.store(this);
               node.release();

               // Checks the completion of the node...

               if (complete == true)
               {
                  break;
               }
            }
         }

         // Releases the target node...

         target.release();

         // Updates the last update...

         m_lastUpdate.assign(7, uniqueId, target);
      }
   }

   //
   // UpdateWriteable Methods
   //

   /**
    * @inheritDoc
    */

   public void beginUpdate()
   {
      // Add any run setup here...
   }

   /**
    * @inheritDoc
    */

   public void endUpdate()
   throws TLException
   {
      // Add any run cleanup here...
   }

   /**
    * @inheritDoc
    */

   public final boolean isDocumentOrderRequired()
   {
      return true;
   }

   /**
    * @inheritDoc
    */

   public final int countFailedUpdates()
   {
      return m_failedUpdateCount;
   }

   // Output Processing

   /**
    * Completes the output sequence.
    *
    * @param queryRuntime The runtime.
    * @param outputSequence The output sequence.
    *
    * @throws TLException If an error occurs.
    */

   protected void endWrite(QueryRuntime queryRuntime,
      OutputSequence outputSequence)
   throws TLException
   {
      assert queryRuntime != null :
         "DefaultUpdateProcessor::endWrite(): queryRuntime is null.";
      assert outputSequence != null :
         "DefaultUpdateProcessor::endWrite(): outputSequence is null.";

      // Completes the output sequence...

      outputSequence.setComplete();
   }

   /**
    * Tests if the current update is a new document.
    *
    * @param uniqueId The document target identifier.
    *
    * @return True if it is a new document.
    */

   protected boolean isNewUpdate(UniqueId uniqueId)
   {
      return !m_lastUpdate.isDocumentEqual(uniqueId);
   }

   /**
    * Checks the child stack.
    *
    * @param depth The depth.
    * @param nodeType The node type.
    *
    * @throws TLException If an error occurs.
    */

   public void checkChildStack(int depth, int nodeType)
   throws TLException
   {
      if (m_checkChildStack == true)
      {
         while (m_childStack.getSize() > 0)
         {
            // Retrieves the content action to add as last child...

            StoreContentAction action = (StoreContentAction)m_childStack.peek();
            Node target = action.getTargetNode();
            int targetNodeType = target.getNodeType();
            int targetDepth = Math.max(target.getDepth(), 0);

            // Releases empty action...

            InputSequence content = action.getContent();
            ItemType itemType = content.getItemType();
            if (itemType == null)
            {
               // Releases the action...

               action.release();

               m_childStack.pop();

               continue;
            }

            // Validates if the insert needs to be performed now...

            int itemNodeType = itemType.getNodeType();
            // Non-attribute content is held back while the stream is still inside the target,
            // since depth greater than the target depth means a descendant is being written. For
            // example, a target at depth 2 keeps its action pending while depth-3 children arrive
            // and performs it when a depth-2 or shallower node shows up.
            if ((itemNodeType != 2) && (depth > targetDepth))
            {
               break;
            }
            else if ((itemNodeType == 2) &&
               (nodeType == 2))
            {
               break;
            }

            // Stores this content to the output...

            m_checkChildStack = false;

            // Content inserted into a document node goes at depth 0; for an element it goes one
            // level below the target.
            action.perform(this,
               (targetNodeType == 9) ? 0 : targetDepth + 1);

            // Releases the action...

            action.release();
            m_checkChildStack = true;

            // Removes this action...

            m_childStack.pop();
         }

         // Updates the child stack flag...

         m_checkChildStack = (m_childStack.getSize() > 0);
      }
   }

   /**
    * Clears the child stack.
    */

   public void clearChildStack()
   {
      // Pops all items from the child stack...

      while (m_childStack.getSize() > 0)
      {
         StoreContentAction action = (StoreContentAction)m_childStack.pop();

         // Releases the action...

         action.release();
      }

      // Pops all items from the root stack...

      while (m_rootStack.getSize() > 0)
      {
         StoreContentAction action = (StoreContentAction)m_rootStack.pop();

         // Releases the action...

         action.release();
      }
   }

   /**
    * Processes the root stack.
    *
    * @throws TLException If an error occurs.
    */

   public void flushRootStack()
   throws TLException
   {
      // Stores content of each action in the plan...

      while (m_rootStack.getSize() > 0)
      {
         // Processes this action...

         StoreContentAction action = (StoreContentAction)m_rootStack.pop();
         action.perform(this, 0);

         // Releases the action...

         action.release();
      }
   }

   //
   // Output Sequence Methods
   //

   /**
    * Returns the name table of the runtime.
    */

   public final QNameTable getNameTable()
   {
      return m_queryRuntime.getNameTable();
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeDocument(CharArrayReference) method.
    */

   public void storeDocument(CharArrayReference documentURI)
   throws TLException
   {
      // Handles the new incoming document...

      m_outputSequence.storeDocument(documentURI);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeNamespace(CharArrayReference,
    * CharArrayReference, int, AttributeMarkup, boolean) method.
    */

   public void storeNamespace(CharArrayReference prefix,
      CharArrayReference namespaceURI, int depth, AttributeMarkup attributeMarkup,
      boolean isComplete) throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 13);

      // Stores the node on the underlying dtm...

      m_outputSequence.storeNamespace(prefix, namespaceURI, depth, attributeMarkup,
         isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeAttribute(CharArrayReference, QName,
    * CharArrayReference, int, TypeAnnotation, AttributeMarkup, boolean) method.
    */

   public void storeAttribute(CharArrayReference prefix, QName name,
      CharArrayReference value, int depth, TypeAnnotation annotation,
      AttributeMarkup markup,boolean isComplete) throws TLException
   {
      // Validates the unique attribute with the naming hash map...

      int uniqueId = name.getUniqueId();
      assert uniqueId >= 0 :
         "DefaultUpdateProcessor::storeAttribute(): uniqueId <  0.";

      if (isComplete == true)
      {
         // An attribute name counts as a duplicate when the current element already has it, or
         // when it is among the original attributes that a look-ahead found further on. The
         // look-ahead set catches clashes between inserted attributes and ones not yet streamed.
         if ((m_attributeSet.test(uniqueId) == true) ||
            (m_lookAHeadAttributeSet.test(uniqueId) == true))
         {
            XSString uri = new XSString();
            m_inputSequence.getDocumentURI(uri);

            // The count is raised before the error is reported. If the runtime rethrows, the
            // commit on end is suppressed, the output is notified as fatal, and the exception is
            // passed on. Otherwise the attribute is just dropped.
            m_failedUpdateCount++;

            try
            {
               TLException tlException = XQueryUpdateException.
                  updateAttributeAlreadyPresent(name.toString(),
                  m_elementName.toString(), uri.toString());

               error(tlException);
            }
            catch (TLException tlException)
            {
               m_avoidCommitOnEnd = true;
               m_outputSequence.notify(ErrorPriority.FATAL, tlException);
               throw tlException;
            }
            return;
         }

         // Only complete attributes are recorded, so a partial attribute event can neither trigger
         // nor block the duplicate check.
         m_attributeSet.set(uniqueId);
      }

      // Stores the node on the underlying dtm...

      m_outputSequence.storeAttribute(prefix, name, value, depth, annotation,
         markup, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeBinary(CharArrayReference, byte[], int,
    * int, int, boolean) method.
    */

   public void storeBinary(CharArrayReference contentType, byte[] data,
      int offset, int length, int depth, boolean isComplete)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 18);

      // Stores the node on the underlying dtm...

      m_outputSequence.storeBinary(contentType, data, offset, length, depth,
         isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeCData(CharArrayReference, int,
    * boolean) method.
    */

   public void storeCData(CharArrayReference data, int depth, boolean isComplete)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 4);

      // Stores the node on the underlying dtm...

      m_outputSequence.storeCData(data, depth, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeComment(CharArrayReference, int,
    * boolean) method.
    */

   public void storeComment(CharArrayReference data, int depth, boolean isComplete)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 8);

      // Stores the node on the underlying dtm...

      m_outputSequence.storeComment(data, depth, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeElement(CharArrayReference, QName, int,
    * ElementAnnotation, boolean) method.
    */

   public void storeElement(CharArrayReference prefix, QName name, int depth,
      ElementAnnotation annotation, boolean isNil)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 1);

      // Clears the current element's attributes set...

      m_attributeSet.clear();
      // The element name is kept only for the duplicate-attribute error message. The attribute set
      // is cleared first so that each element starts with no names seen.
      m_elementName = name;

      // Stores the node on the underlying dtm...

      m_outputSequence.storeElement(prefix, name, depth, annotation, isNil);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storePI(CharArrayReference, CharArrayReference,
    * int, CharArrayReference, boolean) method.
    */

   public void storePI(CharArrayReference target, CharArrayReference data,
      int depth, CharArrayReference whiteSpace, boolean isComplete)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 7);

      // Stores the node on the underlying dtm...

      m_outputSequence.storePI(target, data, depth, whiteSpace, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeText(CharArrayReference, int,
    * boolean) method.
    */

   public void storeText(CharArrayReference data, int depth, boolean isComplete)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 3);

      // Stores the node on the underlying dtm...

      m_outputSequence.storeText(data, depth, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeWhiteSpace(CharArrayReference, int,
    * boolean) method.
    */

   public void storeWhiteSpace(CharArrayReference data, int depth,
      boolean isComplete)
   throws TLException
   {
      // Issues insert AFTER actions...

      checkChildStack(depth, 19);

      // Stores the node on the underlying dtm...

      m_outputSequence.storeWhiteSpace(data, depth, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeXMLDeclaration(CharArrayReference,
    * CharArrayReference, CharArrayReference, CharArrayReference) method.
    */

   public void storeXMLDeclaration(CharArrayReference version,
      CharArrayReference encoding, CharArrayReference standalone,
      CharArrayReference original)
   throws TLException
   {
      m_outputSequence.storeXMLDeclaration(version, encoding, standalone, original);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeDocTypeDeclaration(CharArrayReference,
    * CharArrayReference,CharArrayReference, DocTypeMarkup, boolean) method.
    */

   public void storeDocTypeDeclaration(CharArrayReference name,
      CharArrayReference externalId, CharArrayReference declarations,
      DocTypeMarkup markup, boolean isComplete)
   throws TLException
   {
      // Stores the node on the underlying dtm...

      m_outputSequence.storeDocTypeDeclaration(name, externalId, declarations,
         markup, isComplete);
   }

   /**
    * Forwards the call to
    * InsertOutputSequenceWrapper::storeTypedValue(TypedValue) method.
    */

   public void storeTypedValue(TypedValue typedValue)
   throws TLException
   {
      m_outputSequence.storeTypedValue(typedValue);
   }

   /**
    * Flushes pending child actions and completes the output sequence.
    */

   public void setComplete()
   throws TLException
   {
      try
      {
         // Verifies any pending action...

         checkChildStack(Short.MIN_VALUE, 19);
      }
      finally
      {
         // Ends the write sequence...

         endWrite(m_queryRuntime, m_outputSequence);
      }
   }

   //
   // Internal Methods
   //

   /**
    * Commits the current output.
    *
    * @throws TLException If an error occurs.
    */

   protected void commitCurrent()
   throws TLException
   {
      assert m_outputSequence != null :
         "DefaultUpdateProcessor::commitCurrent(): m_outputSequence is null.";
      // Every capture loop must empty m_nodeList before a commit. Leftover nodes there would be
      // lost without being written.
      assert m_nodeList.size() == 0 :
         "DefaultUpdateProcessor::commitCurrent(): m_nodeList.size() != 0.";

      // Updates the check child stack flag...

      m_checkChildStack = (m_childStack.getSize() > 0);

      try
      {
         // Processes the node...

         if (m_node != null)
         {
            // Release the node...

            m_node.store(this);
            m_node.release();
            m_node = null;
         }

         // Stores any remaining items...

         while (m_nodeIterator.nextNode(this));

         // Flushes the root stack...

         flushRootStack();
      }
      finally
      {
         // The output is completed even when writing fails, and the stacks are cleared only after
         // a successful pass.
         setComplete();
      }

      // Clears the child stack...

      clearChildStack();

      // Resets the check child stack flag...

      m_checkChildStack = false;
   }

   /**
    * Handles the reception of a new update.
    *
    * @param uniqueId The target unique id.
    *
    * @throws TLException If an error occurs.
    */

   private void newUpdateReceived(UniqueId uniqueId)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::newUpdateReceived(): uniqueId is null.";

      // A target in a different document commits the current one first. Then both sequences are
      // reopened on the new document and the capture state is rebound, because node ids are only
      // compared within one document.
      if (isNewUpdate(uniqueId) == true)
      {
         // Completes the pending action stack...

         if (m_outputSequence != null)
         {
            commitCurrent();
         }

         // Initializes the replace parameters...

         CharArrayReference uri = uniqueId.getDocumentId();

         m_inputSequence = beginRead(m_queryRuntime, uri);
         m_nodeIterator =
            ((com.drabenix.xquery.io.Iterable)m_inputSequence).getIterator();

         // Opens the output sequence...

         m_outputSequence = decorate(beginWrite(m_queryRuntime, uri));

         // Assigns the capture output sequence node iterator to this new document...

         m_captureSequence.setNodeIterator(m_nodeIterator);
         m_captureSequence.setFilter(NodeFilter.ALL_FILTER);

         // Resets the last update...

         m_lastUpdate.release();
      }
   }

   /**
    * Decorates the output sequence to handle the insert AFTER case.
    *
    * @param outputSequence The outputSequence to decorate.
    *
    * @throws TLException
    */

   protected OutputSequence decorate(OutputSequence outputSequence)
   throws TLException
   {
      // Declares the AFTER case as an abstract wrapper...

      return InsertOutputSequenceWrapper.wrap(m_queryRuntime, outputSequence);
   }

   /**
    *  Finds the target node.
    *
    * @param uniqueId The target unique id.
    *
    * @return The target node.
    *
    * @throws TLException If an error occurs.
    */

   private Node findTarget(UniqueId uniqueId)
   throws TLException
   {
      assert uniqueId != null :
         "DefaultUpdateProcessor::findTarget(): uniqueId is null.";

      // Declares the return variable...

      Node result = null;

      // Verifies if this requires to open a different file...

      newUpdateReceived(uniqueId);

      // Updates the check child stack flag...

      m_checkChildStack = (m_childStack.getSize() > 0);

      // Skips the plan with the current node iterator...

      int nodeId = uniqueId.getUniqueId();
      if (m_node != null)
      {
         // Node ids follow document order. A held node with an id lower than the target is written
         // and dropped; one with a higher id stays held because the target lies before it.
         if (nodeId >= m_node.getNodeId())
         {
            if (nodeId == m_node.getNodeId())
            {
               result = m_node;
            }
            else
            {
               // Release the node...

               m_node.store(this);
               m_node.release();
            }
            m_node = null;
         }
      }
      if (result == null)
      {
         int position = m_nodeIterator.getPosition();
         // The targets come in document order, so a node id that is already behind the iterator is
         // not searched for, and is reported below. The iterator is first advanced straight
         // through this class up to nodeId - 1, and nodes are captured only from there on.
         if (position <= nodeId)
         {
            // Advances the node iterator...

            for (int i = position, nextcount = nodeId - 1; i<nextcount;
               i = m_nodeIterator.getPosition())
            {
               m_nodeIterator.nextNode(this);
            }

            // Searches for the target id...

            m_captureSequence.setFilter(NodeFilter.ALL_FILTER);
            while (m_nodeIterator.nextNode(m_captureSequence))
            {
               // Retrieves the node...

               Node node = (Node)m_nodeList.remove(0);

               // Tests for the node unique id...

               if (node.getNodeId() == nodeId)
               {
                  result = node;
                  break;
               }
               // Nodes that are passed over on the way to the target are still written, so none
               // are lost from the output.
               node.store(this);
               node.release();
            }

         }
      }

      // A target already passed in the single pass over the document, as when a second update
      // of one node follows one that wrote it, is reported like a duplicate attribute.
      if (result == null)
      {
         XSString uri = new XSString();
         m_inputSequence.getDocumentURI(uri);
         m_failedUpdateCount++;
         try
         {
            error(XQueryUpdateException.updateTargetAlreadyWritten(uri.toString(), nodeId));
         }
         catch (TLException tlException)
         {
            m_avoidCommitOnEnd = true;
            m_outputSequence.notify(ErrorPriority.FATAL, tlException);
            throw tlException;
         }
      }

      return result;
   }

   /**
    * Stores the content in the pipeline.
    *
    * @param content The content to store.
    * @param depth The content depth.
    *
    * @throws TLException If an error occurs.
    */

   protected void storeContent(InputSequence content, int depth)
   throws TLException
   {
      assert content != null :
         "DefaultUpdateProcessor::storeContent(): "+
         "content is null.";

      // Stores each item of the content...

      do
      {
         // storeAll is called before next(), so the current item is stored first and then each
         // further item until next() returns false.
         content.storeAll(this, depth);
      }
      while (content.next());
   }

   /**
    * Releases the run global variables.
    *
    * @param isUpdateComplete The is update complete flag.
    */

   private void release(boolean isUpdateComplete)
   {
      // Performs global variable release...

      if (m_inputSequence != null)
      {
         if (isUpdateComplete == false)
         {
            DynamicUtility.safeEnd(m_inputSequence);
         }
         m_queriable.release(m_inputSequence);
         m_inputSequence = null;
      }
      if (m_outputSequence != null)
      {
         // m_outputSequence always holds the wrapper made by decorate, so the writeable gets back
         // the sequence it handed out.
         m_writeable.release(((InsertOutputSequenceWrapper)m_outputSequence).
            getWrapped());
         m_outputSequence = null;
      }
      if (m_node != null)
      {
         m_node.release();
         m_node = null;
      }
      if (m_nodeIterator != null)
      {
         m_nodeIterator = null;
      }
      if (m_checkChildStack == true)
      {
         m_checkChildStack = false;
      }

      // Clears any pending action...

      clearChildStack();

      // Clears the captured node list...

      if (m_nodeList.size() > 0)
      {
         Iterator i = m_nodeList.iterator();
         while (i.hasNext())
         {
            Node node = (Node)i.next();

            node.release();
         }
         m_nodeList.clear();
      }

      // Releases update specific variables...

      m_attributeSet.clear();
      m_lastUpdate.release();
   }

   //
   // Error Methods
   //

   /**
    * Logs a fatal error on the runtime.
    */

   public final void fatal(TLException tlException)
   throws com.drabenix.error.TLException
   {
      m_queryRuntime.log(1, tlException);
   }

   /**
    * Handles an error.
    *
    * @param tlException The error to handle.
    *
    * @throws TLException If an error occurs.
    */

   private final void error(TLException tlException)
   throws TLException
   {
      m_queryRuntime.error(tlException);
   }

   //
   // Utility Methods
   //

   /**
    * Save the action in the appropriate stack.
    *
    * @param operation The update operation.
    * @param uniqueId The target UniqueId.
    * @param target The target node.
    * @param content The content to store.
    *
    * @throws TLException If an error occurs.
    */

   private final void saveAction(int operation, UniqueId uniqueId,
      Node target, InputSequence content)
   throws TLException
   {
      // Chooses the select stack...

      Stack targetStack = null;
      int targetNodeType = target.getNodeType();
      // Actions aimed at the document node go on the root stack, which is flushed at depth 0 after
      // the whole source has been written. All other actions go on the child stack, which is
      // performed as the stream leaves each target.
      if (targetNodeType == 9)
      {
         targetStack = m_rootStack;
      }
      else
      {
         targetStack = m_childStack;
      }

      // Creates the store content action...

      StoreContentAction storeContentAction = new StoreContentAction();
      storeContentAction.assign(operation, uniqueId, target, content);
      // The content is copied here because the action may be performed much later, after the
      // caller's input sequence has moved on.
      storeContentAction.copyContent(m_queryRuntime);

      // Aggregates the action with the last one in stack...

      if (targetStack.isEmpty() == false)
      {
         StoreContentAction previousAction =
            (StoreContentAction)targetStack.peek();

         // Consecutive saved actions for the same target id are merged into one, which keeps a
         // single stack entry per target at the top.
         if (previousAction.getTargetId().getUniqueId() == uniqueId.getUniqueId())
         {
            previousAction.aggregateWith(storeContentAction);
            storeContentAction = null;
         }
      }

      // Pushes the action in stack...

      if (storeContentAction != null)
      {
         targetStack.push(storeContentAction);
      }
   }

   /**
    * Initializes the input sequence iteration.
    *
    * @param inputSequence The input sequence to initialize.
    *
    * @throws TLException
    */

   protected void initializeRead(InputSequence inputSequence)
   throws TLException
   {
      // Initializing the m_inputSequence input sequence...

      inputSequence.create(AxisTypes.CHILD, InputMode.NAVIGATE_ALL, false);
      inputSequence.includeMetaNode(0, 0);
      ((com.drabenix.xquery.io.Iterable)inputSequence).useIteration();
      inputSequence.start();
   }

   /**
    * Opens the input sequence of the target document.
    *
    * @param queryRuntime The runtime.
    * @param uri The document uri.
    *
    * @throws TLException If an error occurs.
    */

   protected InputSequence beginRead(QueryRuntime queryRuntime,
      CharArrayReference uri)
   throws TLException
   {
      assert queryRuntime != null :
         "DefaultUpdateProcessor::beginRead(): queryRuntime is null.";
      assert uri != null :
         "DefaultUpdateProcessor::beginRead(): uri is null.";

      // Verifies that the default input sequence is matching...

      InputSequence inputSequence = m_queriable.targetDocument(queryRuntime,
         m_inputSequence, uri);

      assert (inputSequence instanceof com.drabenix.xquery.io.Iterable) :
         "DefaultUpdateProcessor::beginRead(): m_inputSequence is not"+
         " Iterable.";

      // Initialize the sequence if this is a different input sequence...

      if (inputSequence != m_inputSequence)
      {
         initializeRead(inputSequence);
      }

      boolean hasNext = inputSequence.next();
      assert hasNext : "DefaultUpdateProcessor::beginRead(): no matching"+
         " document!";
      return inputSequence;
   }

   /**
    * Ends the given input sequence.
    *
    * @param inputSequence The input sequence.
    *
    * @throws TLException If an error occurs.
    */

   protected void endRead(InputSequence inputSequence)
   throws TLException
   {
      if (inputSequence != null)
      {
         inputSequence.end();
      }
   }

   /**
    * Opens the output sequence of the target document.
    *
    * @param queryRuntime The runtime.
    * @param uri The document uri.
    *
    * @throws TLException If an error occurs.
    */

   protected OutputSequence beginWrite(QueryRuntime queryRuntime,
      CharArrayReference uri)
   throws TLException
   {
      assert queryRuntime != null :
         "DefaultUpdateProcessor::beginWrite(): queryRuntime is null.";
      assert uri != null :
         "DefaultUpdateProcessor::beginWrite(): uri is null.";

      // Allocates the file from the writeable...

      return m_writeable.targetDocument(queryRuntime,
         getOutputSequence(m_outputSequence), uri, 1,
         new XSString());
   }

   /**
    * Extracts the OutputSequence from  an InsertWrapper if any.
    *
    * @param outputSequence The produced  OutputSequence.
    *
    * @return outputSequence The wrapped OutputSequence.
    */

   protected OutputSequence getOutputSequence(OutputSequence outputSequence)
   {
      // Extracts the wrapped output sequence...

      if (outputSequence != null)
      {
         // Extracts the output sequence...

      	outputSequence = ((InsertOutputSequenceWrapper)outputSequence).
            getWrapped();
      }

      // Returns the output sequence...

      return outputSequence;
   }

   //
   // Inner Classes
   //

   /**
    * The depth filter.
    */

   public class DepthFilter  implements NodeFilter
   {
      /**
       * The target depth.
       */

      protected int m_depth;

      /**
       * Constructor.
       */

      public DepthFilter()
      {
         m_depth = -1;
      }

      /**
       * Sets the fragment depth.
       *
       * @param depth The fragment depth.
       */

      public void setDepth(int depth)
      {
         m_depth = depth;
      }

      /**
       * Implements the NodeFilter.filter(int, int, int, boolean)
       * method.
       */

      public boolean filter(int nodeIndex, int nodeType, int depth, boolean isComplete)
      {
		   // A node passes only when it sits at or above the stored depth, so the capture stops at
		   // the first sibling or ancestor that follows a deleted or replaced subtree. With a
		   // depth of -1 nothing passes until setDepth is called.
		   return depth <= m_depth;
      }
   }
}
