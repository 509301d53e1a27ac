package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntStack;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.io.InputMode;

/**
 * An implementation of the filter model.
 */
public class FilterModel {

   private boolean m_isActive;
   private FilterCompiler m_filterCompiler;
   private StateStack m_stateStack;
   private IntStack m_closure;
   private int m_depth;
   private int[][] m_automata;
   private BitVector m_start;
   private FilteredInputSequence[] m_sequences;

   private int m_counter;
   private FilterTest[] m_filterTests;

   private BitVector m_active;
   private BitVector m_redundant;

   private Document m_document;
   private NamespaceModel m_namespaceModel;
   private boolean m_isDocumentRoot;
   protected boolean m_containsPseudoRoot;

   private SchemaComponent m_currentType;

   private IntStack m_selfTransitions;

   private boolean m_lastWasComplete;

   /**
    * Bit mask for the "context node" type.
    */
   protected static final int CONTEXT_MASK = 1 << 30;
   /**
    * Bit mask for the "element" type.
    */
   protected static final int ELEMENT_MASK = 1 << 29;
   /**
    * Bit mask for the "attribute" type.
    */
   protected static final int ATTRIBUTE_MASK = 1 << 28;
   /**
    * Bit mask for the "text" type.
    */
   protected static final int TEXT_MASK = 1 << 27;
   /**
    * Bit mask for the "comment" type.
    */
   protected static final int COMMENT_MASK = 1 << 26;
   /**
    * Bit mask for the "CDATA" type.
    */
   protected static final int CDATA_MASK = 1 << 25;
   /**
    * Bit mask for the "processing instruction" type.
    */
   protected static final int PI_MASK = 1 << 24;
   /**
    * Bit mask for the "binary" type.
    */
   protected static final int BINARY_MASK = 1 << 23;
   /**
    * Bit mask for the "document" type.
    */
   protected static final int DOCUMENT_MASK = 1 << 22;
   /**
    * Bit mask for the "atomic" type.
    */
   protected static final int ATOMIC_MASK = 1 << 21;
   /**
    * Bit mask for the "namespace" type.
    */
   protected static final int NAMESPACE_MASK = 1 << 20;
   /**
    * Bit mask for the "maintain" bit.
    */
   protected static final int MAINTAIN_MASK = 1 << 16;
   /**
    * Bit mask for the "root" bit.
    */
   protected static final int ROOT_MASK = 1 << 17;
   /**
    * Bit mask for the "self of the pseudo root" bit: a named self step that stands on a document.
    */
   protected static final int SELF_MASK = 1 << 18;
   /**
    * Bit mask for the node type masks.
    */
   protected static final int MASK_ALL =
      ELEMENT_MASK
         | ATTRIBUTE_MASK
         | TEXT_MASK
         | COMMENT_MASK
         | CDATA_MASK
         | PI_MASK
         | BINARY_MASK
         | DOCUMENT_MASK
         | NAMESPACE_MASK;
   /**
    * Bit mask clearing all type and flag bits, leaving the input sequence index of an action.
    */
   protected static final int UNMASK_ALL = ~(MASK_ALL | CONTEXT_MASK | ATOMIC_MASK | ROOT_MASK);

   /**
    * Wildcard symbol (e.g. '*' selector) is represented by zero.
    */
   protected static final int FULL_WILDCARD = 0;

   /**
    * Type symbol index is zero.
    */
   protected static final int SYMBOL_INDEX = 0;

   /**
    * Mask index is one.
    */
   protected static final int MASK_INDEX = 1;

   /**
    * Action counter index is two.
    */
   protected static final int ACTION_COUNT_INDEX = 2;

   /**
    * Actions start index.
    */
   protected static final int ACTIONS_INDEX = 3;

   /**
    * Constructs a new FilterModel.
    * 
    * @param queryRuntime the query runtime.
    * @param stateCount number of states determined during compilation.
    */
   public FilterModel(QueryRuntime queryRuntime, int stateCount) {
      super();
      m_filterCompiler = new FilterCompiler(queryRuntime, stateCount);
      m_stateStack = new StateStack();
      m_closure = new IntStack();
      // Sized at twice the state count.
      m_active = new BitVector(stateCount << 1);
      m_redundant = new BitVector();
      m_counter = 0;
      m_isActive = false;
      // Minus one means no element is open; the first element is expected at depth 0.
      m_depth = -1;
      m_lastWasComplete = true;
      m_automata = null;
      m_start = null;
      m_currentType = BasicTypes.XDT_UNTYPED_ATOMIC;

      m_selfTransitions = new IntStack();
   }

   /**
    * Returns whether this FilterModel is active or not.
    * 
    * @return whether this FilterModel is active or not.
    */
   public final boolean isActive() {
      return m_isActive;
   }

   /**
    * Manually set the document. The unique id of the document is the first id given to the referenced nodes and
    * atomic values.
    * 
    * @param document the document.
    */
   public void setDocument(final UniqueIdDocument document) {
      // Open elements are closed before switching documents; the new document's ids start after
      // the last counter value used.
      closeElements(0);
      m_document = document;
      document.setBaseIndex(m_counter + 1);
   }

   /**
    * Registers a {@link FilteredInputSequence} for the pseudo root.
    * 
    * @param filteredInputSequence a filtered input sequence (not <code>null</code>).
    * @param inputMode the input mode.
    */
   public void register(
      final FilteredInputSequence filteredInputSequence,
      final int inputMode) {

      assert filteredInputSequence != null
          : "FilterModel::register(): filteredInputSequence is null.";

      m_isActive = true;
      m_filterCompiler.compilePseudoRoot(
         filteredInputSequence,
         inputMode
      );
   }

   /**
    * Registers a {@link FilteredInputSequence}.
    * 
    * @param genericMetaNode a meta node (not <code>null</code>).
    * @param filteredInputSequence a filtered input sequence (not <code>null</code>).
    * @param inputMode the input mode.
    * @throws TLException if compilation fails.
    */
   public void register(
      final GenericMetaNode genericMetaNode,
      final FilteredInputSequence filteredInputSequence,
      final int inputMode)
      throws TLException {

      assert genericMetaNode != null
          : "FilterModel::register(): genericMetaNode is null.";
      assert filteredInputSequence != null
          : "FilterModel::register(): filteredInputSequence is null.";

      m_isActive = true;
      m_filterCompiler.compile(
         filteredInputSequence,
         genericMetaNode,
         inputMode
      );
   }

   /**
    * Produces the query plan.
    */
   public void compile() {

      if (m_isActive) {
         m_filterCompiler.build();

         // The compiled tables are shared with the compiler, not copied.
         m_automata = m_filterCompiler.m_automata;
         m_start = m_filterCompiler.m_start;
         m_filterTests = m_filterCompiler.m_filterTests;
         m_sequences = m_filterCompiler.m_sequences;

         m_namespaceModel = m_filterCompiler.m_namespaceModel;

         // Must run after the tables are taken, since it seeds the state stack from m_start.
         initialize();
      }
   }

   /**
    * Checks a document.
    * 
    * @param documentURI the document URI. May be <code>null</code>.
    * @throws TLException if an error occurs.
    */
   public void checkDocument(CharArrayReference documentURI)
      throws TLException {

      assert m_stateStack != null
          : "FilterModel::checkDocument(): m_stateStack is null.";

      this.closeElements(0);
      this.closeAll();
      // Every document, element, attribute and other item takes the next counter value as its id,
      // so ids rise in document order.
      ++m_counter;
      documentURI = (documentURI != null) ? documentURI.copy(true) : null;
      int listLength = 0;
      m_document = new Document(m_counter, documentURI);
      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & DOCUMENT_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               if (0 < state[j] // action defined
                  && (state[j] & DOCUMENT_MASK) > 0) {
                  Document holder = m_document.copyDocument();
                  // The document action carries the sequence index plus one in its low bits, as
                  // element actions do.
                  int seq = ((state[j] & UNMASK_ALL) - 1);
                  m_sequences[seq].addContext(holder);
                  m_closure.push(seq);
                  ++listLength;
               }
            }
         }
      }
      // Marks that the next element is the document element, which affects the depth-zero test and
      // rooted context adds in checkElement.
      m_isDocumentRoot = true;
      m_lastWasComplete = true;
      // The count is pushed even when zero, so closeAll always finds a count for this document.
      m_closure.push(listLength);
   }

   public void checkXMLDeclaration(
      CharArrayReference version,
      CharArrayReference encoding,
      CharArrayReference standalone,
      CharArrayReference original)
         throws TLException {
      if (m_document != null) {
         m_document.setXMLDeclaration(version, encoding, standalone, original);
      }
   }

   public void checkDocTypeDeclaration(
      CharArrayReference name,
      CharArrayReference externalId,
      CharArrayReference declarations,
      DocTypeMarkup markup,
      boolean isComplete)
      throws TLException {
      if (m_document != null) {
         m_document.setDocTypeDeclaration(name, externalId, declarations, markup);
      }
   }

   /**
    * Checks an element.
    * 
    * @param prefix the element's prefix.
    * @param name the qualified name.
    * @param depth the depth in the document tree.
    * @param annotation the type or null.
    * @param isNil whether the value is 'nil' or not.
    * @throws TLException if an error occurs.
    */
   public void checkElement(
      CharArrayReference prefix,
      QName name,
      int depth,
      ElementAnnotation annotation,
      boolean isNil)
      throws TLException {

      assert name != null : "FilterModel::checkElement(): name is null.";
      assert m_automata != null
          : "FilterModel::checkElement(): m_automata is null.";
      assert m_stateStack != null
          : "FilterModel::checkElement(): m_stateStack is null.";

      // The first element ends the document prolog, so the document is flagged complete.
      if (m_document != null && !m_document.isComplete()) {
         m_document.setIsComplete(true);
      }
      // A sibling or an ancestor's sibling at the same or a shallower depth means every open
      // element at that depth or below has ended and must be closed first.
      if (depth <= m_depth) {
         closeElements(depth);
      }
      m_depth = depth;
      // A later element at depth 0 while a document is open (its count stays on m_closure) is one
      // more child of that document, as its first element is.
      m_isDocumentRoot = m_isDocumentRoot || depth == 0 && !m_closure.isEmpty();

      ++m_counter;
      int listLength = 0;

      // Both sets are reset per element: m_active tracks states queued for the next level,
      // m_redundant tracks sequences already fed.
      m_active.clear();
      m_redundant.clear();

      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         m_selfTransitions.clear();
         m_selfTransitions.push(m_stateStack.next(i));
         // Self transitions are followed within this one element: a popped target is tested
         // against the same name, and any targets it carries are pushed in turn.
         while (!m_selfTransitions.isEmpty()) {
            int current = m_selfTransitions.pop();
            int[] state = m_automata[current];
            int symbol = state[SYMBOL_INDEX];
            // A document is no element, so a named self step on it never takes its root element.
            if (m_isDocumentRoot && (state[MASK_INDEX] & SELF_MASK) != 0) {
               continue;
            }
            // for pseudo root 'irrelevant' model
            if (!m_isDocumentRoot && depth == 0
               && (state[MASK_INDEX] & ROOT_MASK) == 0) {
               if (!m_active.test(current)) {
                  m_active.set(current);
                  m_stateStack.addToNext(current);
               }
               if (!m_start.test(current)) {
                  continue;
               }
            }
            boolean match;
            // Non-negative symbols are name ids compared directly, with 0 matching any name;
            // negative symbols index m_filterTests as minus one minus the index.
            if (symbol >= 0) { // fast-track
               match = symbol == FULL_WILDCARD || symbol == name.getUniqueId();
            } else {
               match =
                  m_filterTests[-symbol - 1]
                     .accepts(name, annotation);
            }

            if (match) {
               for (int j = ACTIONS_INDEX,
                  m = j + state[ACTION_COUNT_INDEX];
                  j < m;
                  ++j) {
                  int action = state[j];
                  if (action > 0) {
                     if ((action & ELEMENT_MASK) != 0) {
                        // Bits below the type and flag masks hold the input sequence index plus
                        // one, so an action whose low bits are 5 feeds m_sequences[4]; the plus
                        // one keeps every add action strictly positive.
                        final int index = (action & UNMASK_ALL) - 1;
                        boolean isRooted =
                           !m_isDocumentRoot || (state[MASK_INDEX] & ROOT_MASK) == 0;
                        // m_redundant ensures each input sequence receives at most one item per
                        // event, even when several active states route to the same sequence.
                        if (!m_redundant.test(index)) {
                           m_redundant.set(index);
                           // A context add opens a fragment that must later be ended, so its
                           // sequence index is pushed on m_closure and counted for this depth.
                           if (isRooted && (action & CONTEXT_MASK) != 0) {
                              m_sequences[index].addContext(
                                 new Element(
                                    m_document,
                                    m_counter,
                                    prefix,
                                    name,
                                    depth,
                                    annotation,
                                    isNil));
                              m_closure.push(index);
                              ++listLength;
                           } else {
                              m_sequences[(action & UNMASK_ALL) - 1]
                                 .add(
                                 new Element(
                                    m_document,
                                    m_counter,
                                    prefix,
                                    name,
                                    depth,
                                    annotation,
                                    isNil));
                           }
                        }
                     }
                  } else if (action < 0) {
                     // A negative action encodes a target state as minus one minus the state
                     // number, so -1 means state 0 and -8 means state 7.
                     int next = -action - 1;
                     // skip states already queued
                     if (m_active.test(next)) {
                        continue;
                     }
                     m_active.set(next);
                     m_stateStack.addToNext(next);
                  } else {
                     // a zero action is followed by a self transition target
                     m_selfTransitions.push(state[++j]&UNMASK_ALL);
                  }
               }
            }
            // A state with the maintain bit stays active at the next level whether or not it
            // matched, which lets descendant steps keep matching at any depth.
            if ((state[MASK_INDEX] & MAINTAIN_MASK) != 0) {
               if (!m_active.test(current)) {
                  m_active.set(current);
                  m_stateStack.addToNext(current);
               }
            }
         }
      }
      m_isDocumentRoot = false;
      // Text under this element is typed with this element's schema type until the element closes.
      m_currentType = (annotation != null) ? annotation.getSchemaType() : BasicTypes.XDT_UNTYPED_ATOMIC;
      // Swaps in the states queued by addToNext as the active set for this element's children.
      m_stateStack.finish();

      // The count pushed last sits above the sequence indexes pushed for this element;
      // closeElements pops the count first, then that many indexes.
      m_closure.push(listLength);
      m_lastWasComplete = true;
   }

   /**
    * Checks an attribute.
    * 
    * @param prefix the element's prefix.
    * @param name the qualified name.
    * @param value the element's value.
    * @param depth the depth in the document tree.
    * @param annotation the type or null.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   public void checkAttribute(
      CharArrayReference prefix,
      QName name,
      CharArrayReference value,
      int depth,
      TypeAnnotation annotation,
      AttributeMarkup markup,
      boolean isComplete)
      throws TLException {

      assert name != null : "FilterModel::checkElement(): name is null.";
      assert m_automata != null
          : "FilterModel::checkElement(): m_automata is null.";
      assert m_stateStack != null
          : "FilterModel::checkElement(): m_stateStack is null.";

      if (depth <= m_depth) {
         closeElements(depth);
      }
      ++m_counter;

      m_redundant.clear();

      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         int current = m_stateStack.next(i);
         int[] state = m_automata[current];
         int symbol = state[SYMBOL_INDEX];
         boolean match;
         if (symbol >= 0) { // fast-track
            match = symbol == FULL_WILDCARD || symbol == name.getUniqueId();
         } else {
            match =
               m_filterTests[-symbol - 1]
                  .accepts(name, annotation);
         }
         // Only states whose mask allows attributes are scanned, and only attribute-flagged
         // actions are used.
         if (match && (state[MASK_INDEX] & ATTRIBUTE_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & ATTRIBUTE_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new Attribute(
                        m_document,
                        m_counter,
                        prefix,
                        name,
                        value.copy(false),
                        depth,
                        annotation,
                        isComplete));
               }
            }
         }
      }

      // A partial attribute makes the next fragment continue this one instead of opening a new
      // context.
      m_lastWasComplete = isComplete;
   }

   /**
    * Checks a namespace.
    * 
    * @param prefix the namespace prefix.
    * @param namespaceURI the namespace URI.
    * @param depth the depth in the document tree.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   @SuppressWarnings("unused")
   public void checkNamespace(
      CharArrayReference prefix,
      CharArrayReference namespaceURI,
      int depth,
      AttributeMarkup markup,
      boolean isComplete)
      throws TLException {

      assert namespaceURI != null
          : "FilterModel::checkNamespace(): namespaceURI is null.";

      if (m_namespaceModel != null) {
         // The namespace entry takes its own counter value before the namespace node is given the
         // next one, so the event consumes two ids.
         m_namespaceModel.add(
            new Namespace(
               m_document,
               ++m_counter,
               prefix,
               namespaceURI.copy(true),
               m_depth));
      }

      ++m_counter;

      m_redundant.clear();
      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkNamespace(): state is negative.";
         int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & NAMESPACE_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & NAMESPACE_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new Namespace(
                        m_document,
                        m_counter,
                        prefix,
                        namespaceURI.copy(false),
                        depth));
               }
            }
         }
      }

      m_lastWasComplete = isComplete;
   }

   /**
    * Checks a binary.
    * 
    * @param contentType the binary content type.
    * @param data the binary data.
    * @param start the start index in the byte array.
    * @param length the length (the amount of bytes to consider) in the byte array.
    * @param depth the dept in the document tree.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   public void checkBinary(
      CharArrayReference contentType,
      byte[] data,
      int start,
      int length,
      int depth,
      boolean isComplete)
      throws TLException {

      assert m_stateStack != null
          : "FilterModel::checkBinary(): m_stateStack is null.";

      if (depth <= m_depth) {
         closeElements(depth);
      }
      ++m_counter;

      m_redundant.clear();
      final int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         final int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & BINARY_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & BINARY_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new Binary(
                        m_document,
                        m_counter,
                        data,
                        start,
                        length,
                        contentType,
                        depth,
                        isComplete));
               } // flag
            } // transitions
         } // mask
      } // paths

      m_lastWasComplete = isComplete;
   }

   /**
    * Checks a CDATA section.
    * 
    * @param data the data.
    * @param depth the depth in the document tree.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   public void checkCData(CharArrayReference data, int depth, boolean isComplete)
      throws TLException {

      assert m_stateStack != null
          : "FilterModel::checkDocument(): m_stateStack is null.";

      if (depth <= m_depth) {
         closeElements(depth);
      }
      ++m_counter;

      m_redundant.clear();
      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & CDATA_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & CDATA_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new CDATASection(m_document, m_counter, data.copy(false),
                        depth, isComplete));
               }
            }
         }
      }

      m_lastWasComplete = isComplete;
   }

   /**
    * Checks a comment.
    * 
    * @param data the data.
    * @param depth the dept in the document tree.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   public void checkComment(CharArrayReference data, int depth, boolean isComplete)
      throws TLException {

      assert m_stateStack != null
          : "FilterModel::checkDocument(): m_stateStack is null.";

      if (depth <= m_depth) {
         closeElements(depth);
      }
      ++m_counter;

      m_redundant.clear();
      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & COMMENT_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & COMMENT_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new Comment(m_document, m_counter, data.copy(false),
                        depth, isComplete));
               }

            }
         }
      }

      m_lastWasComplete = isComplete;
   }

   /**
    * Checks a PI.
    * 
    * @param target the target string reference.
    * @param data the data.
    * @param depth the dept in the document tree.
    * @param whiteSpace the whitespace between the target and the data.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   public void checkPI(
      final CharArrayReference target,
      final CharArrayReference data,
      final int depth,
      @SuppressWarnings("unused") final CharArrayReference whiteSpace,
      final boolean isComplete)
      throws TLException {

      assert (m_stateStack != null)
          : "FilterModel::checkDocument(): m_stateStack is null.";

      if (depth <= m_depth) {
         closeElements(depth);
      }
      ++m_counter;

      m_redundant.clear();
      final int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         final int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & PI_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               final int action = state[j];
               if (action > 0 && (action & PI_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new ProcessingInstruction(
                        m_document,
                        m_counter,
                        target.copy(false),
                        data.copy(false),
                        depth,
                        isComplete));
               }

            }
         }
      }

      m_lastWasComplete = isComplete;

   }

   /**
    * Checks a text block.
    * 
    * @param data the data.
    * @param depth the dept in the document tree.
    * @param isComplete if this object is complete or not.
    * @throws TLException if an error occurs.
    */
   public void checkText(CharArrayReference data, int depth, boolean isComplete)
      throws TLException {
      
      assert m_stateStack != null
          : "FilterModel::checkDocument(): m_stateStack is null.";
      
      if (depth <= m_depth) {
         closeElements(depth);
      }
      ++m_counter;
      
      m_redundant.clear();
      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & TEXT_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & TEXT_MASK) != 0) {
                  checkAndAdd(
                     action,
                     new Text(
                        m_document,
                        m_counter,
                        data.copy(false),
                        depth,
                        m_currentType,
                        isComplete));
               }
               
            }
         }
      }
      
      m_lastWasComplete = isComplete;
   }
   
   /**
    * Checks a typed value.
    * 
    * @param typedValue the typed value.
    * @throws TLException if an error occurs.
    */
   public void checkTypedValue(TypedValue typedValue) throws TLException {
      
      assert m_stateStack != null
          : "FilterModel::checkDocument(): m_stateStack is null.";
      
      // A typed value stands outside any element, so all open elements are closed first.
      closeElements(0);
      ++m_counter;
      
      int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         int[] state = m_automata[m_stateStack.next(i)];
         if ((state[MASK_INDEX] & ATOMIC_MASK) != 0) {
            for (int j = ACTIONS_INDEX,
               m = j + state[ACTION_COUNT_INDEX];
               j < m;
               ++j) {
               int action = state[j];
               if (action > 0 && (action & ATOMIC_MASK) != 0) {
                  // Atomic values always start a new context and carry no document.
                  m_sequences[(action & UNMASK_ALL) - 1].addContext(
                     new AtomicValue(
                        m_counter,
                        typedValue.copyValue(true)));
               }
            }
         }
      }
      
      m_lastWasComplete = true;
   }

   /**
    * Adds an error signal to the input sequence.
    * 
    * @param errorPriority the error priority.
    * @param tlException the exception.
    */
   public void checkNotification(Priority errorPriority, TLException tlException) {
      assert m_stateStack != null
          : "FilterModel::checkNotification(): m_stateStack is null.";

      ++m_counter;

      m_redundant.clear();
      final int active = m_stateStack.getActive();
      for (int i = 0; i < active; ++i) {
         assert m_stateStack.next(i) >= 0
             : "FilterModel::checkDocument(): state is negative.";
         final int[] state = m_automata[m_stateStack.next(i)];
         for (int j = ACTIONS_INDEX,
            m = j + state[ACTION_COUNT_INDEX];
            j < m;
            ++j) {
            final int action = state[j];
            // A negative or zero action still yields an index here, so the bounds check guards the
            // lookup before the action sign is tested.
            final int inputSequenceIndex = (action & UNMASK_ALL) - 1;
            final FilteredInputSequence sequence =
               (inputSequenceIndex >= 0 && inputSequenceIndex < m_sequences.length)
                  ? m_sequences[inputSequenceIndex]
                  : null;
            // Notifications reach only sequences with input mode 0.
            if (action > 0
               && sequence != null
                  && sequence.m_inputMode == InputMode.NAVIGATE_ALL) {
               sequence.add(new Notification(m_counter, errorPriority, tlException));
            }
         }
      }
      m_lastWasComplete = true;
   }

   /**
    * Signal end of input.
    */
   public void end() {
      closeElements(0);
      closeAll();

      // Releasing and clearing the document makes later declaration events ignore it until a new
      // document is set.
      if (m_document != null) {
         m_document.release();
         m_document = null;
      }
   }

   /**
    * Returns the namespace model.
    * 
    * @return the namespace model.
    */
   public final NamespaceModel getNamespaceModel() {
      return m_namespaceModel;
   }

   /**
    * Closes fragment lists queued from a previously finished document.
    */
   protected void closeAll() {
      // Only the single count pushed by checkDocument is popped here; closeElements(0) must run
      // first so no element counts remain above it.
      if (m_closure.isEmpty()) {
         return;
      }
      int count = m_closure.pop();
      while (count-- > 0) {
         // Depth -1 ends a document-level context rather than one opened at an element depth.
         m_sequences[m_closure.pop()].end(m_counter, -1);
      }
   }

   /**
    * Closes the fragment lists expecting an end fragment.
    * 
    * @param depth the depth in the document tree.
    */
   protected void closeElements(int depth) {
      // Closes one level per pass from m_depth down to depth, so depth 0 closes everything that is
      // open; m_depth is left at depth minus one.
      while (depth <= m_depth) {

         m_currentType = BasicTypes.XDT_UNTYPED_ATOMIC;
         m_stateStack.unwind();
         // An empty closure stack counts as nothing to close, so the state and namespace scopes
         // still unwind for the level.
         int count = m_closure.isEmpty() ? 0 : m_closure.pop();
         while (count > 0) {
            m_sequences[m_closure.pop()].end(m_counter, m_depth);
            --count;
         }
         if (m_namespaceModel != null) {
            m_namespaceModel.unscope(m_depth);
         }
         --m_depth;
      }
   }

   /**
    * Initializes the filter model state stack holding the automaton's start states.
    */
   protected void initialize() {
      assert m_start != null
          : "FilterModel::initialize(): m_start is null.";

      m_stateStack.clear();
      m_closure.clear();
      m_active.clear();
      m_redundant.clear();
      m_depth = -1;
      // The iterator returns a negative value once no set bits remain.
      BitVector.Iterator iterator = m_start.iterator();
      int i = iterator.next();
      while (i >= 0) {
         m_stateStack.addToNext(i);
         i = iterator.next();
      }
      // Makes the start states the active set for the first event.
      m_stateStack.finish();
   }

   /**
    * Routes a non-element node to the sequence named by the action's index bits, as a new context
    * or as a continuation.
    */
   protected void checkAndAdd(final int action, final Node node) {
      int inputSequenceIndex = (action & UNMASK_ALL) - 1;
      FilteredInputSequence sequence = m_sequences[inputSequenceIndex];
      // Each checkAndAdd caller clears m_redundant once per event, so this test spans only the
      // actions of a single event.
      if (!m_redundant.test(inputSequenceIndex)) {
         m_redundant.set(inputSequenceIndex);
         // A node opens a new context only when the previous event was complete, the action asks
         // for context, and a document-root event is not itself flagged for the document;
         // otherwise it continues the current fragment.
         if ((m_lastWasComplete && ((action & CONTEXT_MASK) != 0)
            && ((!m_isDocumentRoot) || ((action & DOCUMENT_MASK) == 0)))) {
            sequence.addContext(node);
            // A complete node forms the whole fragment, so its sequence is ended right away
            // instead of waiting for a close.
            if (node.isComplete()) {
               sequence.end(m_counter, -1);
            }
         } else {
            sequence.add(node);
         }
      } else {
         // A node rejected as redundant is released here because no sequence took it.
         node.release();
      }
   }
}
