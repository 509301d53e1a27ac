/*
 * Records the output events of one pass as a list of Node objects, then checks that later passes
 * produce an equal list. While accumulating, most store methods build a Node numbered by a running
 * counter and hand it to add, which appends it or merges it into the last node if that node is
 * still incomplete. After enableVerification, add merges fragments until a node is complete, then
 * compares it with the next recorded node and throws VerifierException on a mismatch or an extra
 * node. setComplete throws if recorded nodes remain unmatched. The expected order is to accumulate
 * and call setComplete, then call enableVerification before each replay.
 */
package com.drabenix.xquery.framework.compliance;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.filter.AtomicValue;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.Binary;
import com.drabenix.xquery.io.filter.CDATASection;
import com.drabenix.xquery.io.filter.Comment;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.Namespace;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.ProcessingInstruction;
import com.drabenix.xquery.io.filter.Text;

import java.util.ArrayList;
import java.util.Iterator;

/**
 OutputVerifier records the nodes and values written to it and then
 verifies that a later output produces the same sequence.
*/

public class OutputVerifier implements OutputSequence
{
   /**
    * Used only to answer getNameTable.
    */
   protected final   QueryRuntime m_queryRuntime;
   /**
    * Recorded nodes in emission order; filled only while accumulating, walked by m_verifier while
    * verifying, and released and emptied by clear.
    */
   protected final   ArrayList    m_nodes;

   /**
    * True while recording and false while comparing; the constructor and clear set it true, and
    * only enableVerification sets it false.
    */
   protected   boolean   m_isAccumulating;
   /**
    * Number given to each node, incremented before the node is built and reset to 0 at the start
    * of every pass, so a replay numbers its nodes the same way the recording did.
    */
   protected  int      m_counter;
   /**
    * Position in m_nodes during verification; null while accumulating, which is why setComplete
    * tests m_isAccumulating before touching it.
    */
   protected Iterator  m_verifier;
   /**
    * Incomplete node being continued during verification; null when no fragment is pending.
    */
   private Node  m_pending;

   public final QNameTable getNameTable ()
      { return ( m_queryRuntime.getNameTable() ); }

   /**
    * The URI is copied only when present, and the node is marked complete so no later node is ever
    * merged into it.
    */
   public final void storeDocument (CharArrayReference documentURI) throws TLException
      {
        Document document = new Document(++m_counter, documentURI != null ? documentURI.copy(true) : null);
        document.setIsComplete(true);
        add(document);
      }

   public void storeNamespace (CharArrayReference prefix, CharArrayReference namespaceURI,
                               int depth,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete) throws TLException
      {
        add(new Namespace(null, ++m_counter, prefix, namespaceURI, 0));
        // An incomplete fragment gives its number back so the fragment that continues it reuses
        // it: with the counter at 4, an incomplete node is numbered 5 and the counter drops to 4,
        // then the completing fragment is numbered 5 again.
        if (!isComplete) m_counter--;
      }

   public void storeAttribute (CharArrayReference prefix,
                               QName name,
                               CharArrayReference value,
                               int depth,
                               TypeAnnotation annotation,
                               AttributeMarkup markup,
                               boolean isComplete) throws TLException
      {
        add(new Attribute(null,
                          ++m_counter,
                          prefix,
                          name,
                          value.copy(true),
                          depth,
                          annotation,
                          isComplete));
        if (!isComplete) m_counter--;
      }

   public void storeBinary( CharArrayReference contentType,
                            byte[] data,
                            int off,
                            int len,
                            int depth,
                            boolean isComplete) throws TLException
      {
        add(new Binary(null,
                       ++m_counter,
                       data, 
                       off,
                       len,
                       contentType,
                       depth,
                       isComplete));
        if (!isComplete) m_counter--;
      }
   
   public void storeCData (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
        add(new CDATASection(null, 
                             ++m_counter,
                             data.copy(true),
                             depth,
                             isComplete));
        if (!isComplete) m_counter--;
      }

   public void storeComment (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
        add(new Comment(null,
                        ++m_counter,
                        data.copy(true),
                        depth,
                        isComplete));
        if (!isComplete) m_counter--;
      }

   /**
    * Document type declarations are not recorded, so they take no number and are never compared.
    */
   public void storeDocTypeDeclaration (CharArrayReference name,
                                        CharArrayReference externalId,
                                        CharArrayReference declarations,
                                        DocTypeMarkup docTypeMarkup,
                                        boolean isComplete) throws TLException
      {
      }

   /**
    * There is no completeness flag here, so every element takes a fresh number that is never given
    * back.
    */
   public void storeElement (CharArrayReference prefix,
                             QName name,
                             int depth,
                             ElementAnnotation annotation,
                             boolean nilled) throws TLException
      {
        add(new Element(null,
                        ++m_counter,
                        prefix,
                        name,
                        depth,
                        annotation,
                        nilled));
      }

   /**
    * The whiteSpace argument is not stored in the node, so it cannot affect the comparison.
    */
   public void storePI (CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete) throws TLException
      {
        add(new ProcessingInstruction(null,
                                      ++m_counter,
                                      target.copy(true),
                                      data.copy(true),
                                      depth, 
                                      isComplete));
        if (!isComplete) m_counter--;
      }

   public void storeText (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
        // Every text node is typed as untyped atomic, whatever the caller produced.
        add(new Text(null, 
                     ++m_counter,
                     data.copy(true),
                     depth,
                     BasicTypes.XDT_UNTYPED_ATOMIC,
                     isComplete));
        if (!isComplete) m_counter--;
      }

   /**
    * Whitespace events, like XML declarations below, are dropped in both modes, so differences in
    * them never fail verification.
    */
   public void storeWhiteSpace (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
      }

   public void storeXMLDeclaration (CharArrayReference version,
                                    CharArrayReference encoding,
                                    CharArrayReference standalone,
                                    CharArrayReference original) throws TLException
      {
      }

   public void storeTypedValue (TypedValue typedValue) throws TLException
      {
        // Atomic values arrive whole: each takes a fresh number and a copy of the value.
        add(new AtomicValue(++m_counter, typedValue.copyValue(true)));
      }

   /**
    * Ends a pass. While verifying, recorded nodes still left mean the output was too short,
    * reported by the no-argument VerifierException. While accumulating, it checks nothing.
    */
   public void setComplete () throws TLException
      {
        if (!m_isAccumulating && m_verifier.hasNext()) throw new VerifierException();
      }

   /**
    * Diagnostics are ignored; they are neither recorded nor compared.
    */
   public void notify (Priority priority, TLException exception) throws TLException
      {
      }

   /**
    * Starting a recording discards any earlier one, because clear releases the old nodes and
    * switches back to accumulation.
    */
   public final void enableAccumulation ()
      {
          clear();
      }

   /**
    * Can be called again after a verify pass to compare another replay against the same recording,
    * starting from its first node.
    */
   public final void enableVerification ()
      {
          m_isAccumulating = false;
          resetVerifier();
      }

   /**
    * Rewinds to the first recorded node, restarts numbering at 0 and drops any half-merged
    * fragment left from the previous pass.
    */
   public final void resetVerifier ()
      {
          m_verifier = m_nodes.iterator();
          m_counter  = 0;
          m_pending  = null;
      }

   public final void clear ()
      {
        m_isAccumulating = true;
        m_verifier       = null;
        m_counter        = 0;
        m_pending        = null;

        // Each node is released before the list is emptied; the list object itself is kept and
        // reused.
        for (Iterator iter=m_nodes.iterator(); iter.hasNext(); ) {
          (( Node )iter.next()).release();
        }

        m_nodes.clear();
      }

  // Constructor; starts in accumulation mode.

  public OutputVerifier (QueryRuntime queryRuntime)
      {
        assert (queryRuntime != null) :
          "OutputVerifier(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;

        m_nodes = new ArrayList();
        m_isAccumulating = true;
      }

  /**
   * Common sink for every store method that records something; what it does depends on the mode.
   */
  protected void add (Node node) throws TLException
      {
        assert (node != null) :
          "OutputVerifier::add(): node is null.";

        if ( m_isAccumulating ) {
          if ( !m_nodes.isEmpty() ) {
            Node last;

            // an incomplete node is continued by the next one
            last = ( Node )m_nodes.get (m_nodes.size() - 1);
            // Fragments that arrive while the last recorded node is incomplete are merged into it
            // instead of taking a slot of their own.
            if ( !last.isComplete() ) {
              last.merge (node);
            } else {
              m_nodes.add (node);
            }

          } else {
            // When the list is empty, the first node is always appended, even if it is incomplete.
            m_nodes.add (node);
          }

        } else {
          // Verification mode: each incoming node must equal the next recorded one. Fragments of an
          // incomplete node are merged first, so the complete node is compared.
          Node            current;

          if ( m_pending != null ) {
            m_pending.merge (node);
            node = m_pending;
          }
          if ( !node.isComplete() ) {
            m_pending = node;
            return;
          }
          // Once a node is complete, the pending slot is cleared so the next node starts fresh.
          m_pending = null;

          current = null;
          if ( m_verifier.hasNext() ) {
            current = ( Node )m_verifier.next();

            // Equality is decided by Node.equals on the recorded node; the exception lists the
            // recorded node first and the produced node second.
            if ( !current.equals (node) ) throw new VerifierException (current,
                                                                       node);
          } else {
            // Output longer than the recording fails at its first extra node.
            throw new VerifierException (node);
          }
        }

      }

   /**
    * The three constructors match the three failures: too few output nodes (from setComplete), an
    * extra node, and a mismatched node.
    */
   public static final class VerifierException extends TLException
      {
        public VerifierException ()
          { super ("Insufficient nodes in verified result."); }

        public VerifierException (Node expected)
          { super ("No corresponding node for " + expected + "."); }

        public VerifierException (Node expected,
                                  Node actual)
          { super ("Node comparison failed for " + expected + " = " + actual +
            "."); }
      }
}
