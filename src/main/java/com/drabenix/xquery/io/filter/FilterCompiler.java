/*
 * Compiles query step paths into a shared table of automaton states whose actions route input
 * events to registered filtered input sequences. compile walks a step path from its last step up
 * to the pseudo root, then emits a row per step, first step to last: each step links to its
 * parent's row, and the last step gets the routes for the sequence through processAction.
 * compilePseudoRoot does the same for a sequence that starts at the pseudo root (state 0) and has
 * no steps. Each row's actions are encoded accepted states (negative), include pairs (0 then the
 * target) and routes (mask ORed with the sequence index plus one). Name tests become positive name
 * ids, while wildcards and typed tests become negative references into the filter test list.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.io.InputMode;

import java.util.Iterator;

/**
 * All compile and compilePseudoRoot calls on one instance share a single state table, start set
 * and test list. Steps with the same handle therefore merge into one row across sequences.
 */
class FilterCompiler
{
  protected final QueryRuntime      m_queryRuntime;
  /**
   * One row per state, indexed by a step's handle, by 0 for the pseudo root, or by an index from
   * createAccumulationState. A row holds its symbol at SYMBOL_INDEX, the ORed route masks and
   * flags at MASK_INDEX, its action count at ACTION_COUNT_INDEX, and its actions from
   * ACTIONS_INDEX on; rows stay null until created.
   */
  protected int[][]                 m_automata;
  /**
   * This is the next index createAccumulationState hands out; because it starts at the
   * constructor's stateCount, the first accumulation state gets that index.
   */
  protected int                     m_stateCount;
  /**
   * States a match may begin in: 0 for the pseudo root, the first step of each compiled path, and
   * any step whose parent includes any root.
   */
  protected BitVector               m_start;
  /**
   * Sequences in registration order; a sequence's position here, plus one, is what its route
   * actions store.
   */
  protected FilteredInputSequence[] m_sequences;
  protected int                     m_sequenceCount;
  /**
   * Distinct filter tests; a symbol of -i - 1 refers to the test at index i.
   */
  protected FilterTest[]            m_filterTests;
  protected int                     m_testCount;
  /**
   * Created on first use by a namespace-mode sequence and shared by all later ones.
   */
  protected NamespaceModel          m_namespaceModel;

  /**
   * This is the initial length of every row, sequence array and test array, and the step by which
   * each one grows.
   */
  private static final int DEFAULT_MACHINE_SIZE = 8;

  private static final int MASK_CHILDREN = 1874853888;
  private static final int PARENT_MASK = 1610612736;

  FilterCompiler(QueryRuntime queryRuntime, int stateCount)
  {
    assert queryRuntime != null   : "FilterCompiler(): queryRuntime is null.";
    assert stateCount >= 0        : "FilterCompiler(): stateCount is negative.";

    m_queryRuntime = queryRuntime;
    // Holds twice stateCount plus one rows, so stateCount 3 gives 8 rows, which leaves room for
    // accumulation states before the table must grow.
    m_automata = new int[(stateCount + 1) << 1][];
    m_stateCount = stateCount;
    m_start = new BitVector();
    m_sequences = null;
    m_sequenceCount = 0;
    m_filterTests = null;
    m_testCount = 0;
  }

  public void build() {}
  
  /**
   * Registers seq and routes its events from the pseudo-root state 0 and from accumulation states
   * hanging off it, with masks chosen by input mode; no step rows are involved.
   */
  public void compilePseudoRoot(FilteredInputSequence seq, int mode)
  {
    // Grows once at most one free slot remains: with length 8 and 7 sequences, the array becomes
    // 15 long before the eighth sequence is stored at index 7.
    if(m_sequences == null || m_sequenceCount + 1 >= m_sequences.length)
    {
      FilteredInputSequence[] newInputSeqs = new FilteredInputSequence[m_sequenceCount + DEFAULT_MACHINE_SIZE];

      if(m_sequences != null)
      {
        System.arraycopy(m_sequences, 0, newInputSeqs, 0, m_sequenceCount);
      }

      m_sequences = newInputSeqs;
    }

    m_sequences[m_sequenceCount] = seq;

    // The count before the increment is this sequence's index, which every route below uses.
    final int seqIndex = m_sequenceCount++;

    int[] row;

    // State 0 is shared by every pseudo-root sequence, so its row is made once with symbol 0 and
    // later calls keep its earlier routes.
    if(m_automata[0] == null)
    {
      row = new int[DEFAULT_MACHINE_SIZE];
      row[FilterModel.SYMBOL_INDEX] = 0;
      m_automata[0] = row;
    }
    else
    {
      row = m_automata[0];
      assert row[FilterModel.SYMBOL_INDEX] == 0  : "FilterCompiler::compilePseudoRoot(): row symbol inconsistent.";
    }

    m_start.set(0);

    int accumulationStateIndex = 0;

    switch(mode)
    {
      case(InputMode.NAVIGATE_ALL):
        // Top-level events are routed from state 0 itself; the rest go through an accumulation
        // state that is accepted from state 0, marked maintained and routed with a second mask.
        route(0, 2146566144, seqIndex);
        m_stateCount++;
        accumulationStateIndex = createAccumulationState();
        accept(0, accumulationStateIndex);
        maintain(accumulationStateIndex);
        route(accumulationStateIndex, 1070596096, seqIndex);
        break;

      case(InputMode.NAVIGATE_CONTENT):
        // A top-level comment or processing instruction is taken too, as its own content.
        route(0, 136314880 | FilterModel.COMMENT_MASK | FilterModel.PI_MASK, seqIndex);
        // Content below the top level is taken in an accumulation state, as in mode 8: a
        // maintained pseudo-root state would give the other sequences it routes every node below
        // the top level as a top-level one.
        accumulationStateIndex = createAccumulationState();
        accept(0, accumulationStateIndex);
        maintain(accumulationStateIndex);
        route(accumulationStateIndex, 136314880, seqIndex);
        break;

      // Context mode adds a single route on state 0 and no accumulation state.
      case(InputMode.NAVIGATE_CONTEXT):
        route(0, 2146566144, seqIndex);
        break;

      case(InputMode.NAVIGATE_COMMENT):
      case(InputMode.NAVIGATE_PI):
      case(InputMode.NAVIGATE_TEXT):
        // A top-level comment, PI or text is taken itself, the children of that kind of a
        // top-level node through a self state that a document skips: a document's root element is
        // its child, no top-level node. On a descendant axis the kind is taken at any depth under
        // any top-level node, a document's root element included, and so on a self axis, whose
        // context may lie at any depth.
        route(0, kindMask(mode), seqIndex);
        int selfStateIndex = createAccumulationState();
        include(0, selfStateIndex);
        m_automata[selfStateIndex][FilterModel.MASK_INDEX] |= FilterModel.SELF_MASK | FilterModel.ROOT_MASK;
        accumulationStateIndex = createAccumulationState();
        accept(selfStateIndex, accumulationStateIndex);
        route(accumulationStateIndex, kindMask(mode), seqIndex);
        if(seq.m_axis == AxisTypes.DESCENDANT || seq.m_axis == AxisTypes.DESCENDANT_OR_SELF || seq.m_axis == AxisTypes.SELF)
        {
          accept(0, accumulationStateIndex);
          maintain(accumulationStateIndex);
        }
        break;

      // Binary mode routes from state 0 and then binary events from an accumulation state that,
      // unlike the atomize and children ones, is not marked maintained.
      case(InputMode.NAVIGATE_BINARY):
        route(0, 1082130432, seqIndex);
        accumulationStateIndex = createAccumulationState();
        accept(0, accumulationStateIndex);
        route(accumulationStateIndex, FilterModel.BINARY_MASK, seqIndex);
        break;

      case(InputMode.NAVIGATE_ATOMIZE):
        // A text at the top level, such as a document's text content, is taken too, and so is a
        // top-level comment or processing instruction, which the queue keeps as its own value.
        route(0, 1885470720 | FilterModel.TEXT_MASK | FilterModel.COMMENT_MASK | FilterModel.PI_MASK, seqIndex);
        // This is a second route for the same state and sequence, so route ORs ATOMIC_MASK into
        // the entry created by the call above instead of adding a new one.
        route(0, FilterModel.ATOMIC_MASK, seqIndex);
        accumulationStateIndex = createAccumulationState();
        accept(0, accumulationStateIndex);
        maintain(accumulationStateIndex);
        route(accumulationStateIndex, FilterModel.TEXT_MASK, seqIndex);
        break;

      // Namespace mode creates the shared NamespaceModel on first use and routes from state 0
      // only.
      case(InputMode.NAVIGATE_NAMESPACE):
        if(m_namespaceModel == null)
        {
          m_namespaceModel = new NamespaceModel(m_queryRuntime);
        }

        route(0, 1610743808, seqIndex);
        break;

      // CDATA mode routes nothing from state 0 itself, only from an accumulation state accepted
      // from it.
      case(InputMode.NAVIGATE_CDATA):
        accumulationStateIndex = createAccumulationState();
        accept(0, accumulationStateIndex);
        route(accumulationStateIndex, FilterModel.CDATA_MASK, seqIndex);
        break;

      case(InputMode.NAVIGATE_CHILDREN):
        // State 0 routes the top-level nodes, while a maintained accumulation state accepted from
        // it routes the events beneath them.
        accumulationStateIndex = createAccumulationState();
        accept(0, accumulationStateIndex);
        // On the self axis a document is its own top-level node, its root element inside it.
        route(0, seq.m_axis == AxisTypes.SELF ? 1871708160 | FilterModel.DOCUMENT_MASK | FilterModel.ROOT_MASK : 1871708160, seqIndex);
        route(accumulationStateIndex, 1070596096, seqIndex);
        maintain(accumulationStateIndex);
        break;

      default:
        assert false : "FilterCompiler::processAction(): unknown input mode.";
        break;
    }
  }

  /**
   * Registers seq and compiles the path ending at stepTree into rows keyed by step handles, with
   * the last step carrying seq's routes. An unsupported axis throws QueryException part way, after
   * seq is registered and the rows of earlier steps are written.
   */
  public void compile(
      FilteredInputSequence seq, 
      GenericMetaNode stepTree,
      int mode)
  throws TLException
  {
    // Same growth rule as in compilePseudoRoot: at most one free slot left triggers growth by 8.
    if(m_sequences == null || m_sequenceCount + 1 >= m_sequences.length)
    {
      FilteredInputSequence[] newInputSeqs = new FilteredInputSequence[m_sequenceCount + DEFAULT_MACHINE_SIZE];

      if(m_sequences != null)
      {
        System.arraycopy(m_sequences, 0, newInputSeqs, 0, m_sequenceCount);
      }

      m_sequences = newInputSeqs;
    }

    m_sequences[m_sequenceCount] = seq;

    final int seqIndex = m_sequenceCount++;
   
    Stack stack = new Stack();

    GenericMetaNode node;

    GenericMetaNode step = stepTree;

    // Climbs the parent chain from the last step and stops before the pseudo root, so the first
    // step ends on top: for a/b/c, c is pushed first and a last.
    while(step != null)
    {
      stack.push(step);
      step =  
         step.getParent() != SchemaDefinition.PSEUDO_ROOT ? 
             (GenericMetaNode)step.getParent() : null;
    }

    // The first step is a start state. A null stepTree leaves the stack empty, so seq is only
    // registered.
    if(!stack.isEmpty())
    {
      step = (GenericMetaNode)stack.peek();
      m_start.set(step.getHandle());
    }
  
    node = null;
    step = null;
    
    // Pops steps in path order, passing the previous step as parent (null for the first) and
    // isLeaf true once the stack is empty, so only the last step reaches processAction.
    while(!stack.isEmpty())
    {
      step = (GenericMetaNode)stack.pop();

      // The symbol is computed before the axis is checked, so a step on an unsupported axis may
      // still have added a filter test.
      int symbol = getSymbol(step.getName(), step.getTypeTest(), 
                        step.getAxisType() == AxisTypes.ATTRIBUTE);

      // Attribute and child steps share processSingleStep; ancestor, ancestor-or-self, parent and
      // any other unlisted axis throw.
      switch(step.getAxisType())
      {
        case(AxisTypes.ANCESTOR):
        {
          throw QueryException.axisUnsupported("ancestor");
        }
        case(AxisTypes.ANCESTOR_OR_SELF):
        {
          throw QueryException.axisUnsupported("ancestor-or-self");
        }
        case(AxisTypes.SELF):
        {
          processSelfStep(node, step, symbol, 
                            stack.isEmpty(), mode, seqIndex); 
          break;
        }
        case(AxisTypes.ATTRIBUTE):
        case(AxisTypes.CHILD):
        {
          processSingleStep(node, step, symbol, 
                            stack.isEmpty(), mode, seqIndex); 
          break;
        }
        case(AxisTypes.DESCENDANT):
        {
          processDescendantStep(node, step, symbol, 
                            stack.isEmpty(), mode, seqIndex);
          break;
        }
        case(AxisTypes.DESCENDANT_OR_SELF):
        {
          processDescendantOrSelfStep(node, step, symbol, 
              stack.isEmpty(), mode, seqIndex);
          break;
        }
        case(AxisTypes.PARENT):
        {
          throw QueryException.axisUnsupported("parent");
        }
        default:
        {
          throw QueryException.axisUnsupported(AxisTypes.NAMES[step.getAxisType()].toString());
        }
      }
      node = step;
    }
  }

  /**
   * Creates an empty row at m_stateCount and returns that index. Once at most one free row
   * remains, the table grows to m_stateCount + 8 rows: with 16 rows and m_stateCount 15 it becomes
   * 23 rows.
   */
  protected int createAccumulationState()
  {
    if(m_stateCount + 1 >= m_automata.length)
    {
      int[][] newRows = new int[m_stateCount + DEFAULT_MACHINE_SIZE][];

      System.arraycopy(m_automata, 0, newRows, 0, m_stateCount);

      m_automata = newRows;
    }

    // The zero-filled row has symbol 0, the same value getSymbol gives a step with neither a name
    // nor a type test.
    m_automata[m_stateCount] = new int[DEFAULT_MACHINE_SIZE];

    return m_stateCount++;
  }

  /**
   * Works like processSingleStep, except that it marks the step's state maintained and does not
   * consult includesAnyRoot for m_start.
   */
  protected void processDescendantStep(
      GenericMetaNode parent, 
      GenericMetaNode step,
      int symbol, 
      boolean isLeaf,
      int mode,
      int seqIndex)
  {
    assert step != null  : "FilterCompiler::processDescendantStep(): step is null.";

    final int stepIndex = step.getHandle();

    int[] row;

    // A handle can occur in many compiled paths, so its row is created once; later calls assert
    // the same symbol and keep the actions already added.
    if(m_automata[stepIndex] == null)
    {
      row = new int[DEFAULT_MACHINE_SIZE];
      row[FilterModel.SYMBOL_INDEX] = symbol;
      m_automata[stepIndex] = row;
    }
    else
    {
      row = m_automata[stepIndex];
      assert row[FilterModel.SYMBOL_INDEX] == symbol  : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
    }

    if(parent != null)
    {
      // The parent's row gets an encoded transition to this step's state.
      accept(parent.getHandle(), stepIndex);
    }

    maintain(stepIndex);

    if(isLeaf)
    {
      processAction(
          step,
          mode,
          seqIndex,
          step.getAxisType() == AxisTypes.ATTRIBUTE);
    }
  }

  /**
   * The parent's row gets both a transition to this step and an include of it, and the step's
   * state is marked maintained.
   */
  protected void processDescendantOrSelfStep(
      GenericMetaNode parent, 
      GenericMetaNode step,
      int symbol,
      boolean isLeaf,
      int mode,
      int seqIndex)
  {
    assert step != null  : "FilterCompiler::processDescendantOrSelfStep(): step is null.";

    final int stepIndex = step.getHandle();

    int[] row;

    if(m_automata[stepIndex] == null)
    {
      row = new int[DEFAULT_MACHINE_SIZE];
      row[FilterModel.SYMBOL_INDEX] = symbol;
      m_automata[stepIndex] = row;
    }
    else
    {
      row = m_automata[stepIndex];
      assert row[FilterModel.SYMBOL_INDEX] == symbol  : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
    }

    if(parent != null)
    {
      accept(parent.getHandle(), stepIndex);
      // include appends its 0-and-target pair after the transition that accept added.
      include(parent.getHandle(), stepIndex);
    }

    maintain(stepIndex);

    if(isLeaf)
    {
      processAction(
          step,
          mode,
          seqIndex, 
          step.getAxisType() == AxisTypes.ATTRIBUTE);
    }
  }

  /**
   * Links the step to its parent by a transition only. This serves both child and attribute steps;
   * the attribute case is told apart in processAction.
   */
  protected void processSingleStep(
      GenericMetaNode parent,
      GenericMetaNode step, 
      int symbol, 
      boolean isLeaf, 
      int mode,
      int seqIndex)
  {
    assert step != null  : "FilterCompiler::processSingleStep(): step is null.";

    final int stepIndex = step.getHandle();

    int[] row;

    // Same reuse rule as for the other step kinds: the row is made once per handle and later calls
    // keep its actions.
    if(m_automata[stepIndex] == null)
    {
      row = new int[DEFAULT_MACHINE_SIZE];
      row[FilterModel.SYMBOL_INDEX] = symbol;
      m_automata[stepIndex] = row;
    }
    else
    {
      row = m_automata[stepIndex];
      assert row[FilterModel.SYMBOL_INDEX] == symbol  : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
    }

    if(parent != null)
    {
      accept(parent.getHandle(), stepIndex);
      // When the parent includes any root, a match may also begin at this step, so it joins
      // m_start.
      if(parent.includesAnyRoot())
      {
        m_start.set(step.getHandle());
      }
    }

    if(isLeaf)
    {
      processAction(
          step, 
          mode, 
          seqIndex, 
          step.getAxisType() == AxisTypes.ATTRIBUTE);
    }
  }

  /**
   * A self step stays on its parent's node, so the parent's row gets an include of it and no
   * transition.
   */
  protected void processSelfStep(
      GenericMetaNode parent, 
      GenericMetaNode step,
      int symbol, 
      boolean isLeaf,
      int mode,
      int seqIndex)
  {
    assert step != null  : "FilterCompiler::processSelfStep(): step is null.";

    final int stepIndex = step.getHandle();

    int[] row;

    if(m_automata[stepIndex] == null)
    {
      row = new int[DEFAULT_MACHINE_SIZE];
      row[FilterModel.SYMBOL_INDEX] = symbol;
      m_automata[stepIndex] = row;
    }
    else
    {
      row = m_automata[stepIndex];
      assert row[FilterModel.SYMBOL_INDEX] == symbol  : "FilterCompiler::processSingleStep(): row symbol inconsistent.";
    }

    if(parent != null)
    {
      include(parent.getHandle(), stepIndex);
      if(parent.includesAnyRoot())
      {
        m_start.set(step.getHandle());
      }
    }
    else if(step.getName() != null)
    {
      // A named self step on the pseudo root never takes a document's root element.
      row[FilterModel.MASK_INDEX] |= FilterModel.SELF_MASK;
    }
    if(isLeaf)
    {
        // isAttributeStep is always false here, because a self step never sits on the attribute
        // axis.
        processAction(step, mode, seqIndex, false);
        // A node() step's nodes of other kinds than element, taken where its state stands, are
        // their own self::node() too.
        if(mode == InputMode.NAVIGATE_CHILDREN && parent != null && parent.getName() == null && step.getName() == null
          && parent.getAxisType() >= AxisTypes.CHILD && parent.getAxisType() <= AxisTypes.DESCENDANT_OR_SELF)
        {
          route(parent.getHandle(), MASK_CHILDREN & ~(FilterModel.DOCUMENT_MASK | FilterModel.ELEMENT_MASK), seqIndex);
        }
    }
  }


  /**
   * Adds the routes that deliver the last step's events to the sequence at seqIndex, chosen by
   * mode. Most modes also create an accumulation state accepted from the step's state to route the
   * remaining events.
   */
  protected void processAction(
      GenericMetaNode step, 
      int mode, 
      int seqIndex, 
      boolean isAttributeStep)
  {
    final int stepIndex = step.getHandle();

    assert stepIndex >= 0 && stepIndex < m_automata.length        : "FilterCompiler::processAction(): step is out of range.";
    assert seqIndex >= 0 && seqIndex < m_sequences.length         : "FilterCompiler::processAction(): sequence out of range.";

    int accumulationStateIndex = 0;

    // True for an unnamed step on an axis that AxisTypes.isSelfAxis accepts; it picks the first
    // mask of each pair below.
    boolean isRootElement = 
        AxisTypes.isSelfAxis(step.getAxisType()) && step.getName() == null;

    final int routeEventOnlyMask = isRootElement  ?
                              1070596096 :
                              1066401792;

    final int parentListenEventMask = isRootElement ?
                                     1614807040 :
                                     PARENT_MASK;

    // A descendant text, comment or PI lies at any depth under the step's nodes, and so may the
    // context of one on a self axis.
    final int axis = m_sequences[seqIndex].m_axis;
    final boolean isAnyDepth = axis == AxisTypes.DESCENDANT || axis == AxisTypes.DESCENDANT_OR_SELF || axis == AxisTypes.SELF;

    // A self axis takes a nameless step's own nodes, and a node() step on the pseudo root takes a
    // document too, whose comments and PIs are top-level nodes: both where that step's own state
    // stands, which for a descendant step is any depth.
    if(mode == InputMode.NAVIGATE_TEXT || mode == InputMode.NAVIGATE_COMMENT || mode == InputMode.NAVIGATE_PI)
    {
      // Returns early: the step's own state carries the only route, and no accumulation state is
      // made.
      if(axis == AxisTypes.SELF && step.getName() == null)
      {
        route(stepIndex, kindMask(mode), seqIndex);
        return;
      }
      // Text mode skips this. For comments and PIs under a step that includes any root, the step's
      // own state routes them in addition to the accumulation state the switch adds.
      if(mode != InputMode.NAVIGATE_TEXT && step.includesAnyRoot())
      {
        route(stepIndex, kindMask(mode), seqIndex);
      }
    }

    switch(mode)
    {
      case(InputMode.NAVIGATE_ALL):
      {
        // An attribute leaf routes from its own state and gets no accumulation state, because
        // attributes have no content.
        if(isAttributeStep)
        {
          route(stepIndex, 1342177280, seqIndex);
          break;
        }
        route(stepIndex, parentListenEventMask, seqIndex);
        accumulationStateIndex = createAccumulationState();
        accept(stepIndex, accumulationStateIndex);
        maintain(accumulationStateIndex);
        route(accumulationStateIndex, routeEventOnlyMask, seqIndex);
        break;
      }

      // For content mode, kindMask gives TEXT_MASK, so a non-attribute step accumulates text; the
      // test on the maintain call below leaves that state unmaintained.
      case(InputMode.NAVIGATE_CONTENT):
      {
        if(isAttributeStep)
        {
          route(stepIndex, FilterModel.ATTRIBUTE_MASK, seqIndex);
          break;
        }
        // non-attribute steps fall through to mode 6
      }

      case(InputMode.NAVIGATE_TEXT):
      case(InputMode.NAVIGATE_COMMENT):
      case(InputMode.NAVIGATE_PI):
      {
        accumulationStateIndex = createAccumulationState();
        accept(stepIndex, accumulationStateIndex);
        route(accumulationStateIndex, kindMask(mode), seqIndex);
        // The state is maintained only when the sequence's axis reaches any depth, so a comment
        // sequence on the child axis leaves it unmaintained.
        if(mode != InputMode.NAVIGATE_CONTENT && isAnyDepth)
        {
          maintain(accumulationStateIndex);
        }
        break;
      }

      case(InputMode.NAVIGATE_CONTEXT):
      {
        if(isAttributeStep)
        {
          route(stepIndex, 1342177280, seqIndex);
          break;
        }

        // An unnamed step routes its event-only mask with the 0x10000000 bit cleared, a named one
        // routes ELEMENT_MASK, and both add CONTEXT_MASK on the step's own state.
        final int fork = 
                  step.getName() == null ?                      // any child?
                    routeEventOnlyMask & 0xefffffff :
                    FilterModel.ELEMENT_MASK;

        route(stepIndex, fork | FilterModel.CONTEXT_MASK, seqIndex);
        break;
      }

      // Binary mode has no attribute branch and adds nothing to the step's own state.
      case(InputMode.NAVIGATE_BINARY):
      {
        accumulationStateIndex = createAccumulationState();
        accept(stepIndex, accumulationStateIndex);
        route(accumulationStateIndex, FilterModel.BINARY_MASK, seqIndex);
        break;
      }

      // Same shape as the all mode, but the maintained accumulation state routes only TEXT_MASK.
      case(InputMode.NAVIGATE_ATOMIZE):
      {
        if(isAttributeStep)
        {
          route(stepIndex, 1342177280, seqIndex);
          break;
        }
        route(stepIndex, parentListenEventMask, seqIndex);
        accumulationStateIndex = createAccumulationState();
        accept(stepIndex, accumulationStateIndex);
        maintain(accumulationStateIndex);
        route(accumulationStateIndex, FilterModel.TEXT_MASK, seqIndex);
        break;
      }

      // The shared NamespaceModel is made on first use; the route goes on the step's own state
      // only.
      case(InputMode.NAVIGATE_NAMESPACE):
      {
        if(m_namespaceModel == null)
        {
          m_namespaceModel = new NamespaceModel(m_queryRuntime);
        }

        route(stepIndex, PARENT_MASK, seqIndex);
        break;
      }

      case(InputMode.NAVIGATE_CDATA):
      {
        accumulationStateIndex = createAccumulationState();
        accept(stepIndex, accumulationStateIndex);
        route(accumulationStateIndex, FilterModel.CDATA_MASK, seqIndex);
        break;
      }

      case(InputMode.NAVIGATE_CHILDREN):
      {
        // Attribute steps get no route in children mode.
        if(!isAttributeStep)
        {
          accumulationStateIndex = createAccumulationState();
          accept(stepIndex, accumulationStateIndex);

          // Only a self-axis step (isRootElement) may select the document itself; as the first
          // step, self takes a document's root element into the document, not as a second item
          // as descendant-or-self does.
          final int maskChildren = step.getName() == null ?
              (isRootElement ? (step.includesAnyRoot() && step.getAxisType() == AxisTypes.SELF ? MASK_CHILDREN | FilterModel.ROOT_MASK : MASK_CHILDREN)
                  : MASK_CHILDREN & ~FilterModel.DOCUMENT_MASK) : 1871708160;

          route(stepIndex, maskChildren, seqIndex);
          route(accumulationStateIndex, routeEventOnlyMask, seqIndex);
          maintain(accumulationStateIndex);
        }
        break;
      }

      default:
      {
        assert false : "FilterCompiler::processAction(): unknown input mode.";
        break;
      }
    }
  }

  /**
   * Appends a transition stored as -acceptedSymbol - 1, so it is negative even for state 0: state
   * 5 is stored as -6. A transition that is already present is not added twice.
   */
  protected void accept(int stepIndex, int acceptedSymbol)
  {
    assert stepIndex >= 0 && stepIndex < m_automata.length        : "FilterCompiler::accept(): stepId out of bounds.";
    assert acceptedSymbol >= 0 && acceptedSymbol < m_automata.length  : "FilterCompiler::accept(): accepted out of bounds.";

    // The row is grown first so that writing at row[rowLength] stays in bounds.
    ensureCapacity(stepIndex);

    int[] row = m_automata[stepIndex];

    final int encodedAcceptedSymbol = -acceptedSymbol - 1;

    final int rowLength = row[FilterModel.ACTION_COUNT_INDEX] + FilterModel.ACTIONS_INDEX;

    boolean containsSymbol = false;

    // The scan can pass over include pairs without skipping them, since their 0 marker and
    // unencoded target are never negative and so never equal an encoded transition.
    for(int i = FilterModel.ACTIONS_INDEX; i < rowLength; i++)
    {
      if(row[i] == encodedAcceptedSymbol)
      {
        containsSymbol = true;
        break;
      }
    }
    if(!containsSymbol)
    {
      row[rowLength] = encodedAcceptedSymbol;
      row[FilterModel.ACTION_COUNT_INDEX]++;
    }
  }

  /**
   * Appends the pair 0, targetIndex and counts both slots. There is no duplicate check, so
   * repeated includes store repeated pairs.
   */
  protected void include(int stepIndex, int targetIndex)
  {
    assert stepIndex >= 0 && stepIndex < m_automata.length        : "FilterCompiler::accept(): stepId out of bounds.";
    assert targetIndex >= 0 && targetIndex < m_automata.length    : "FilterCompiler::accept(): accepted out of bounds.";

    ensureCapacity(stepIndex);

    int[] row = m_automata[stepIndex];

    int rowLength = row[FilterModel.ACTION_COUNT_INDEX] + FilterModel.ACTIONS_INDEX;

    row[rowLength] = 0;
    row[rowLength + 1] = targetIndex;     // Target is stored unencoded.

    row[FilterModel.ACTION_COUNT_INDEX]+=2;
  }

  /**
   * Records that events matching mask in this state go to the sequence at seqIndex. The index is
   * stored plus one so that sequence 0 still gives a nonzero entry, distinct from an include's 0
   * marker: seqIndex 2 with mask M stores M | 3. The assertion keeps the mask bits apart from
   * those index bits.
   */
  protected void route(int stepIndex, int mask, int seqIndex)
  {
    assert stepIndex >= 0 && stepIndex < m_automata.length        : "FilterCompiler::route(): stepId out of bounds.";
    assert seqIndex >= 0 && seqIndex < m_sequences.length         : "FilterCompiler::route(): sequence out of bounds.";
    assert (mask & (seqIndex + 1)) == 0  : "FilterCompiler::route(): sequence and mask not disjoint.";

    ensureCapacity(stepIndex);

    int[] row = m_automata[stepIndex];

    boolean containsSymbol = false;

    seqIndex++;
    final int action = mask | seqIndex;

    // The row mask collects every mask routed from this state, whichever sequence it is for.
    row[FilterModel.MASK_INDEX] |= mask;

    final int rowLength = row[FilterModel.ACTION_COUNT_INDEX] + FilterModel.ACTIONS_INDEX;

    for(int i = FilterModel.ACTIONS_INDEX; i < rowLength; i++)
    {
      // An entry belongs to this sequence when its bits outside the mask, under 0x800dffff, equal
      // the stored seqIndex + 1. Matching entries get the new mask ORed in, so repeated routes to
      // one sequence merge into a single entry. An include's target follows its 0 marker
      // unencoded, so it is skipped: it is no sequence's entry.
      if(row[i] == 0)
      {
        i++;
      }
      else if((row[i] & 0x800dffff) == seqIndex)
      {
        containsSymbol = true;
        row[i] |= mask;
      }
    }
    if(!containsSymbol)
    {
      row[rowLength] = action;
      row[FilterModel.ACTION_COUNT_INDEX]++;
    }
  }

  /**
   * Only sets MAINTAIN_MASK in the row's mask; it takes no action slot and needs the row to exist
   * already.
   */
  protected void maintain(int stepIndex)
  {
    assert stepIndex >= 0 && stepIndex < m_automata.length        : "FilterCompiler::maintain(): stepId out of bounds.";

    m_automata[stepIndex][FilterModel.MASK_INDEX]|=FilterModel.MAINTAIN_MASK;
  }


  /**
   * Returns a positive name id for a plain name test, a negative test reference from addFilterTest
   * for wildcards and typed tests, and 0 when there is neither a name nor a type test.
   */
  protected int getSymbol(QName name, SchemaComponent typeTest, boolean isAttributeStep)
  {
    FilterTest filterTest;

    if(name != null && name.isAnyNamespace() == false)            // NCName or QName.
    {
      if(name.isAnyLocalName())                                   // Wildcard.
      {
        filterTest = new AnyLocalNameTest(name.getNamespaceURI());

        if(typeTest != null)
        {
          filterTest = new TypeTest(typeTest, filterTest);
        }

        return addFilterTest(filterTest);
      }

      // A name with no type test, or with a non-complex type whose basic type is untyped, is
      // matched by the name's unique id alone.
      if(typeTest == null ||
          typeTest.getClassId() != SchemaComponent.COMPLEX_TYPE  &&
          AnalysisTools.isUntyped(typeTest.getBasicType()))
      {
        return name.getUniqueId();
      }

      // Otherwise the in-scope schemas' substitutions for the name choose between a
      // SubstitutedNameTest and a NameTest, and either one is wrapped in a TypeTest.
      ValidationDocument schemas = m_queryRuntime.getInScopeSchemas();

      Iterator it = schemas.getSubstitutions(name);

      if(it != null && it.hasNext())              // Schema-aware name test.
      {
        filterTest = new SubstitutedNameTest(name, it);
      }
      else
      {
        filterTest = new NameTest(name);
      }

      return addFilterTest(new TypeTest(typeTest, filterTest));
    }

    if(name != null && name.isAnyLocalName() == false)            // *:NCName
    {
      filterTest = new AnyNamespaceTest(name.getLocalName());

      if(typeTest != null)
      {
        filterTest = new TypeTest(typeTest, filterTest);
      }

      return addFilterTest(filterTest);
    }

    // No name, or a name that is any-namespace and any-local at once, gives a bare TypeTest when a
    // type test exists.
    if(typeTest != null)
    {
      return addFilterTest(new TypeTest(typeTest));
    }

    return 0;
  }

  /**
   * Stores filterTest unless an equal test exists, and returns -(index + 1) either way: the third
   * new test returns -3, and a duplicate of the first returns -1. The array grows by 8 when full
   * before the search runs, so it can grow even when a duplicate is then found.
   */
  protected int addFilterTest(FilterTest filterTest)
  {
    if(m_filterTests == null)
    {
      m_filterTests = new FilterTest[DEFAULT_MACHINE_SIZE];
    }
    else if(m_testCount == m_filterTests.length)
    {
      FilterTest[] newSymbols = new FilterTest[m_testCount + DEFAULT_MACHINE_SIZE];

      System.arraycopy(m_filterTests, 0, newSymbols, 0, m_testCount);
      m_filterTests = newSymbols;
    }

    for(int i = 0; i < m_testCount; i++)
    {
      if(m_filterTests[i].equals(filterTest))
      {
        return -i - 1;
      }
    }

    m_filterTests[m_testCount] = filterTest;
    m_testCount++;

    return -m_testCount;
  }

  /**
   * Returns the event mask of the kind an input mode takes: comments for 3, processing
   * instructions for 5, texts otherwise (6, and 1 for a non-attribute step).
   */
  private static int kindMask(int mode)
  {
    return mode == InputMode.NAVIGATE_COMMENT ? FilterModel.COMMENT_MASK : mode == InputMode.NAVIGATE_PI ? FilterModel.PI_MASK : FilterModel.TEXT_MASK;
  }

  /**
   * Grows a row by 8 slots once at most one action slot is free beyond the count. So a row of
   * length 8 grows to 16 when its count reaches 7 - ACTIONS_INDEX.
   */
  private void ensureCapacity(int rowIndex)
  {
    assert rowIndex >= 0 && rowIndex < m_automata.length        : "FilterCompiler::ensureCapacity(): rowIndex is out of bounds.";
    assert m_automata[rowIndex] != null                         : "FilterCompiler::ensureCapacity(): row not initialized.";

    int[] row = m_automata[rowIndex];

    final int rowSize = row.length;

    if(row[FilterModel.ACTION_COUNT_INDEX] + 1 >= row.length - FilterModel.ACTIONS_INDEX)
    {
      row = new int[rowSize + DEFAULT_MACHINE_SIZE];
      System.arraycopy(m_automata[rowIndex], 0, row, 0, rowSize);
      m_automata[rowIndex] = row;
    }
  }
}
