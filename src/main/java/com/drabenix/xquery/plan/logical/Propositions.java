/*
 * Groups the propositions of one conditional and keeps its header and lexical text. When
 * constructed with collect set, it keeps a list of the Proposition steps added to it, counts as a
 * restriction, and its finish call ends the plan's restrictions. Without collect, no list exists
 * and addProposition must not be called. A failure flag is set by notPushed and never cleared, so
 * successfulSoFar returns false from the first notPushed call on.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.compile.conditional.PropositionHeader;
import com.drabenix.xquery.optimizer.RestrictionSet;
import com.drabenix.xquery.plan.ExecutionPlan;

import java.util.ArrayList;
import java.util.List;

public class Propositions
extends AbstractLogicalStep {

  private PropositionHeader m_header;

  protected CharArrayReference m_lexicalValue;
  
  private List m_restricts;
  
  private RestrictionSet m_restrictionSet;
  
  private boolean m_failed;
  
  
  public Propositions (PropositionHeader header, CharArrayReference lexicalValue, boolean collect) {
    m_header = header;
    m_lexicalValue = lexicalValue;

    m_failed = false;
    // m_restricts stays null when collect is false, and isRestriction tests exactly that.
    if (collect) {
      m_restricts = new ArrayList ();
    }
  }
  
  
  public int getStepType () { 
    return Logical.PROPOSITIONS;
  }

  
  public void render (QNameTable names, OutputSequence sequence, int level)
    throws TLException {
    sequence.storeElement (Logical.NAMESPACE_PREFIX, 
                           names.get (Logical.NAMESPACE_URI, LOCAL_NAME),
                           level, null, false);
    // The lexical text becomes the expression attribute, one level below the element.
    sequence.storeAttribute (null, names.get (null, EXPRESSION), m_lexicalValue,
                             level + 1, null, null, true); 
  }

  
  public boolean isIgnorable () {
    return true;
  }
  

  public void notPushed () {
    m_failed = true;
  }
  

  public boolean successfulSoFar () {
    return !m_failed;
  }
  

  public void addProposition (Proposition restrict) {
    assert m_restricts != null : "Propositions::addProposition - The value will be output, so there is no need to create or register Restricts.";
    m_restricts.add (restrict);
  }


  public boolean isRestriction () {
    return m_restricts != null;
  }
  
  
  public void attach (RestrictionSet set) {
    m_restrictionSet = set;
  }
  
  
  /**
   * Only collecting instances call endRestrictions, so for any other instance finish does nothing.
   */
  public void finish (ExecutionPlan plan) {
    if (isRestriction ()) {
      plan.endRestrictions ();
    }
  }


  private static final CharArrayReference LOCAL_NAME = new CharString ("Propositions");
  
  private static final CharArrayReference EXPRESSION = new CharString ("expression");
  
}
