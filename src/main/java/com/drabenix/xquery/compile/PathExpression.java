package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeTest;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.conditional.EqualExpression;
import com.drabenix.xquery.compile.conditional.ExistenceExpression;
import com.drabenix.xquery.compile.functions.FNPosition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An XPath Path Expression to be applied on the Context Item. The object is
 * represented in memory as a list of steps that will be appended one by one in
 * the target physical XQuery Algebra tree.
 */
public class PathExpression extends Expression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();
	
	// PathExpression::m_options
	/**	If present, then this path is a rooted path for the context item */
	public static final short ROOTED = 1;
	
	/**	If present, then this is a relative path */
	public static final short RELATIVE = 1 << 1;
	
	/** If present, then this is a terminal path */
	public static final short TERMINAL = 1 << 2;
	
	private short m_options;
	
	private Sequence m_base;
	
	private final StepList m_steps;
	
	protected ContextItemExpression m_contextItem;
	
	/** The meta information of the base that the steps were decorated from. */
	private MetaReferenceSet m_baseReferenceSet;
	
	/**
	 * Constructs a path with no options.
	 */
	public PathExpression()
	{
		this(new StepList(), (short)0);
	}
	
	/**
	 * Constructs a path with the specified options.
	 * 
	 * @param options The options of this path (see PathExpression::m_options)
	 */
	public PathExpression(short options)
	{
		this(new StepList(), options);
	}
	
	/**
	 * Constructs a new path.
	 * 
	 * @param steps The steps to append one by one
	 * @param options The options of this path (see PathExpression::m_options)
	 */
	public PathExpression(StepList steps, short options)
	{
		m_steps = steps;
		m_options = options;
	}
	
	/**
	 * Constructs a new path.
	 * 
	 * @param steps The steps to append one by one
	 * @param base The base Expression to apply the step on
	 * @param options The options of this path (see PathExpression::m_options)
	 */
	public PathExpression(StepList steps, Expression base, short options)
	{
		m_steps = steps;
		m_base = base;
		m_options = options;
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param pathExpression The original PathExpression from which to build the copy.
	 */
	private PathExpression(PathExpression pathExpression)
	{
		super(pathExpression);
		
		m_steps = pathExpression.m_steps.copy();
		m_base = pathExpression.m_base != null ? pathExpression.m_base.copy() : null;
		m_options = pathExpression.m_options;
		m_baseReferenceSet = pathExpression.m_baseReferenceSet;
		m_contextItem = pathExpression.m_contextItem != null ? (ContextItemExpression) pathExpression.m_contextItem.copy() : null;
	}
	
	public void rewrite(Writer writer) throws IOException
	{
		if(m_base != null)
		{
			m_base.rewrite(writer);
		}
		
		final int stepCount = m_steps.getSize();
				
    	for(int i = 0; i < stepCount; i++)
    	{
    		CharArrayReference stepLexicalForm = m_steps.getStepAt(i).getLexicalValue();
    		
    		// A separator is written before every step except the first step of an unrooted path
    		// without a base.
    		if(i > 0 || m_base != null || isRooted())
    		{
    			writer.write('/');
    		}
    		
    		writer.write(stepLexicalForm.getArray(), stepLexicalForm.getOffset(), stepLexicalForm.getLength());
    	}
	}
	
	public final boolean is(int property)
	{
		boolean result;
		
		switch(property)
		{
		case SequenceProperties.IS_PATHED:
			result = true;
			break;
			
		case SequenceProperties.IS_PATH_RESTRICTED:
			result = m_steps.hasPredicates();
			break;
			
		case SequenceProperties.IS_QUERIABLE_BASED:
		case SequenceProperties.AVOID_INLINING:
			result = m_base != null && m_base.is(property);
			break;	
			
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	public void setIsUnordered(boolean isUnordered)
	{
		super.setIsUnordered(isUnordered);
		
		if(m_base != null)
		{
			m_base.setIsUnordered(isUnordered);
		}
		
		if(m_contextItem != null)
		{
			m_contextItem.setIsUnordered(isUnordered);
		}
		
		final int stepCount = m_steps.getSize();
		
		for(int i = 0; i < stepCount; i++)
		{
			Step step = m_steps.getStepAt(i);
			
			Sequence base = step.extractBase();
			
			if(base != null)
			{
				base.setIsUnordered(isUnordered);
			}
		}
	}
	
	/**
	 * Appends a step to the list of steps in this path
	 * 
	 * @param step The step to append
	 */
	public final void addStep(Step step)
	{
		assert m_steps != null: "PathExpression::addStep(): m_steps is null.";
		assert step != null: "PathExpression::addStep(): step is null.";
		
		m_steps.addStep(step);
	}
	
	/**
	 * Appends a step to the beginning of the step list
	 * 
	 * @param firstStep The step to prepend
	 */
	public final void setFirstStep(Step firstStep)
	{
		assert m_steps != null: "PathExpression::setFirstStep(): m_steps is null.";
		assert firstStep != null: "PathExpression::setFirstStep(): step is null.";
		
		m_steps.prepend(firstStep);
	}
	
	public final void setOptions(short options)
	{
		m_options = options;
	}
	
	public final void extractBase()
	{
		assert m_steps != null: "PathExpression::extractBase(): m_steps is null.";
		
		Step firstStep = m_steps.getFirst();
		
		// Only an unrooted path whose first step is a primary step (node test 8) can give up that
		// step as the base. A context-item base is left in place as a step.
		if(!isRooted() && firstStep.getNodeTest() == 8)
		{
			Sequence base = firstStep.extractBase();
			ArrayList predicates = firstStep.getPredicates();
			
			if(base.getClassId() != ContextItemExpression.CLASS_ID)
			{
				// If the step has predicates, they move into a PredicatedExpression. Its last
				// argument records whether more steps follow the extracted one.
				m_base = predicates != null ? new PredicatedExpression(firstStep.getLexicalValue(), base, predicates, m_steps.getSize() > 1) : base;
				
				m_steps.removeFirst();
			}
		}
	}
	
	/**
	 * Passes fn:data() on to the primary expression of a final primary step, whose items the path
	 * hands on.
	 */
	public void callFnData() throws TLException
	{
		super.callFnData();
		
		if(m_steps != null && m_steps.getSize() > 0 && m_steps.getLast().getStepKind() == PrimaryStep.STEP_ID)
		{
			((PrimaryStep)m_steps.getLast()).getPrimaryExpression().callFnData();
		}
	}
	
	public final int getClassId()
	{
		return CLASS_ID;
	}
	
	/**
	 * Implements the Sequence Interface.
	 * 
	 * @return Always returns false.
	 * @see com.drabenix.xquery.compile.Sequence#isStatic()
	 */
	public final boolean isStatic() { return false; }
	
	/**
	 * Implements the Sequence Interface.
	 * 
	 * @see com.drabenix.xquery.compile.Sequence#setBase(MetaReferenceSet,
	 *      boolean, SchemaDefinition, Stack)
	 */
	public final void setBase(MetaReferenceSet baseReferenceSet, boolean invalidate, SchemaDefinition definition, Stack stack) throws TLException
	{
		int numberOfSteps = m_steps.getSize();
		MetaReferenceSet parentReferenceSet;
		SchemaDefinition schemaDefinition;
		StaticContext staticContext = StaticContext.getInstance();
		
		if(m_base != null)
		{
			m_base.setBase(baseReferenceSet, invalidate, definition, stack);
			parentReferenceSet = m_base.getMetaInfo();
			
			// A base with no meta info is an error only when there are steps to apply to it. A
			// bare base is still valid.
			if(parentReferenceSet == null)
			{
				// There must be at least one step to be valid in this case.
				if(numberOfSteps > 0)
				{
					staticContext.error(StaticException.baseOfPathInvalid(m_base.getLexicalValue().toString(), getLexicalValue().toString()));
				}
				
				schemaDefinition = null;
			}
			else
			{
				schemaDefinition = parentReferenceSet.getSchemaDefinition();
				
				// A sequence base that also holds constant members, written out or bound whole to a
				// variable, is no node base either.
				Sequence members = m_base instanceof VariableExpression && !((VariableExpression)m_base).getBinding().isExactlyOne()
					? ((VariableExpression)m_base).getBinding().getBoundSequence() : m_base;
				for(int ii = 0; numberOfSteps > 0 && members instanceof SequenceExpression && ii < members.getCount(); ii++)
				{
					Sequence member = members.itemAt(ii);
					if(member.getMetaInfo() == null && member.isStatic() && member.getCount() > 0)
					{
						staticContext.error(StaticException.baseOfPathInvalid(m_base.getLexicalValue().toString(), getLexicalValue().toString()));
						break;
					}
				}
			}
		}
		else if(numberOfSteps == 1 && m_steps.getStepAt(0).getPredicates() != null && m_steps.getStepAt(0).getClass() == PrimaryStep.class)
		{
			// Handle special case when path is composed of one primary step with predicates
			Step firstStep = m_steps.getStepAt(0); 
			ArrayList predicates = firstStep.getPredicates();
			
			final int predicateCount = predicates.size();
			
			Sequence test = ((PrimaryStep)firstStep).getPrimaryExpression();
			
			test.setBase(baseReferenceSet, invalidate, definition, stack);
			
			MetaReferenceSet metaInfo = test.getMetaInfo();
			
			for(int i = 0; i < predicateCount; i++)
			{
				// Correlate predicates with schema context.
				SchemaDefinition schemaDef = metaInfo == null ? null : metaInfo.getSchemaDefinition(); 
				
				((Sequence)predicates.get(i)).setBase(metaInfo, true, schemaDef, stack);
			}
			
			this.m_metaReferenceSet = metaInfo;
			// Early exit
			return;
		}
		else
		{
			schemaDefinition = definition;
			
			if(isRooted())
			{
				if(schemaDefinition != null)
				{
					parentReferenceSet = new MetaReferenceSet(schemaDefinition, baseReferenceSet);				
							
					parentReferenceSet.add(new MetaReference(schemaDefinition.getRoot()));					
				}
				else
				{
					parentReferenceSet = null;
				}
				
				m_contextItem = new ContextItemExpression();
				
				m_contextItem.setBase(baseReferenceSet, invalidate, definition, stack);
			}
			else
			{
				// Relative path: continue from the given reference set.
				parentReferenceSet = baseReferenceSet;
			}
			
			if(schemaDefinition == null)
			{
				// Reported as fatal: an unbased path with no schema definition cannot be decorated
				// at all.
				staticContext.fatal(StaticException.noImplicitContext(getLexicalValue().toString()));
			}
		}
		
		m_baseReferenceSet = parentReferenceSet;
		
		// Initialize temporary schema iterator
		SchemaIterator schemaIterator = new SchemaIterator();		
		
		// The first step invalidates only when the caller asked for it or when there is a base.
		// Every step after that always invalidates, so parent sets are pruned at once instead of
		// being pushed on the stack.
		boolean localInvalidate = invalidate || m_base != null;
		
		MetaReferenceSet currentReferenceSet = parentReferenceSet;		
		
		// Iterate over the step list
		for(int stepIndex = 0; stepIndex < numberOfSteps; stepIndex++)
		{
			Step step = m_steps.getStepAt(stepIndex).resolve(staticContext);
			
			currentReferenceSet = decorateStep(step, schemaDefinition, schemaIterator, invalidate, localInvalidate, stack, currentReferenceSet);
			
			schemaDefinition = schemaAfter(step, currentReferenceSet, schemaDefinition);
			
			localInvalidate = true;
		}
		
		this.m_metaReferenceSet = currentReferenceSet;
	}
	
	/**
	 * Simplifies the base and each step with its predicates. 
	 * 
	 * @see com.drabenix.xquery.compile.Expression#simplify()
	 */
	public final Sequence simplify() throws TLException
	{
		SequenceType oldType;
		int numberOfSteps;
		StaticContext staticContext;
		
		// If this is a rooted path, substitute by RootNodeExpression.
		if(isRooted() && m_contextItem != null)
		{
			// The context item is set only by setBase on a rooted path. Here it becomes a
			// RootNodeExpression base, so rewrite() prefixes the steps with "/".
			m_base = new RootNodeExpression(m_contextItem.simplify(), true);
		}
		
		// If the list of steps is empty, then this is simply the base expression.
		// Also, path gets simplified away if referenceSet is empty - no validation is performed by this optimization!!!
		if(m_steps == null || m_steps.getSize() == 0)
		{
			// If there is no base, this in fact is an empty expression
			return m_base == null ? Expression.EMPTY : m_base.simplify();
		}
		else if(m_metaReferenceSet != null && m_metaReferenceSet.isEmpty())
		{
			// Keep the base evaluated through an if-expression that always yields the empty sequence.
			if(m_base != null && m_base.is(SequenceProperties.AVOID_INLINING))
			{
				Sequence existence = new ExistenceExpression(m_base.simplify());	
				
				IfExpression ifExpression = new IfExpression(existence, Expression.EMPTY, Expression.EMPTY);
				
				ifExpression.setSequenceType(SequenceType.EMPTY);
				
				return ifExpression;
			}
			else
			{
				return Expression.EMPTY;
			}
		}
		
		numberOfSteps = m_steps.getSize();
		
		staticContext = StaticContext.getInstance();
		
		oldType = staticContext.getContextType();
		
		// Simplify the path's static base Expression, if any.
		if(m_base != null)
		{
			m_base = m_base.simplify();	
			
			// An empty base makes the whole path empty.
			if(m_base != null && m_base.getCount() == 0)
			{
				return Expression.EMPTY;
			}
			
			// Use the base's type as the context type for the steps.
			oldType = staticContext.swapContextType(m_base.getSequenceType());
		}
				
		boolean isSingleItem = false;
		
		// Simplify each step (individually).
		for(int stepIndex = 0; stepIndex < numberOfSteps; stepIndex++)
		{
			Step currentStep = m_steps.getStepAt(stepIndex);
			ArrayList predicates = currentStep.getPredicates();
			
			currentStep.simplify();
			
			// Retrieve the resulting item type from the axis and the type declaration (if present).
			ItemType stepItemtype = currentStep.getSequenceType(false).lowestCommonAncestor();
			
			// If the item type of a non-terminal step is of type any simple type
			if(stepIndex < numberOfSteps - 1 && BaseAtomicType.XS_ANY_SIMPLE_TYPE.matches(stepItemtype))
			{
				// Attempted to apply a step to an atomic type
				staticContext.error(StaticException.stepInPathInvalid(currentStep.getLexicalValue().toString(), getLexicalValue().toString()));
			}
			
			// Change the current static context type.
			staticContext.swapContextType(currentStep.getSequenceType(false));
			
			if(predicates != null)
			{
				int predicateCount = predicates.size();
				
				boolean isPositionRestricted = false;
				
				for(int i = 0; i < predicateCount; i++)
				{
					Sequence predicate = ((Sequence)predicates.get(i)).simplify();
					
					// A single numeric predicate is turned into fn:position() = value. For
					// example, [3] becomes position() = 3. A predicate that changed object
					// therefore marks the step as position restricted.
					Sequence simplePredicate = positionTest(m_metaReferenceSet, predicate);	
					
					isPositionRestricted = isPositionRestricted || predicate != simplePredicate;
					
					// A static predicate is either removed when it is true, with the index and
					// count stepped back so the shifted next predicate is not skipped, or it
					// empties the whole path when it is false.
					if(simplePredicate.isStatic())
					{
						if(!((XSBoolean)simplePredicate.effectiveBooleanValue().getValue()).getBooleanValue())
						{
							staticContext.swapContextType(oldType);
							return Expression.EMPTY;
						}
						else
						{
							predicates.remove(i);
							i--;
							predicateCount--;
						}
					}
					else
					{
						predicates.set(i, simplePredicate);
					}
				}
				
				// A step whose predicates were all removed gets null, not an empty list. The code
				// treats a null list as having no predicates.
				currentStep.setPredicates(!predicates.isEmpty() ? predicates : null);
				
				if(numberOfSteps == 1 && isPositionRestricted && (m_base == null || !m_base.getSequenceType().mayBeMultiple()))
				{
					isSingleItem = true;
				}
			}
			
			testConsistency(currentStep.getAxis(), currentStep.getNodeTest());
		}
		
		// Reset old context type.
		staticContext.swapContextType(oldType);
		
		setSequenceType(m_steps.getLast().getSequenceType(true));
				
		// Reset old context type.
		staticContext.swapContextType(oldType);
		
		// A path without a sequence type selects nothing.
		if(m_sequenceType == null)
		{
			// simplify away empty paths.
			return Expression.EMPTY;
		}
		else if(!isSingleItem && numberOfSteps == 1 && m_sequenceType.getNodeType() == 2 && (m_base == null || !m_base.getSequenceType().mayBeMultiple()))
		{
			isSingleItem = true;
		}
		
		if(isSingleItem)
		{
			m_sequenceType.setOccurrenceIndicator(-3);
		}
		
		// Merging happens after simplify, so a PathExpression base that was just simplified
		// contributes its steps and its own base to this path.
		subsumeInlinedBase();
		
		if(m_base != null)
		{
			m_base.tell(SequenceProperties.IS_PATHED);
			
			if(m_steps.hasPredicates())
			{
				m_base.tell(SequenceProperties.IS_PATH_RESTRICTED);
			}
		}
		
		return this;
	}
	
	public Provider restrict(ExecutionPlan executionPlan, Provider contextStep, boolean isPathPredicate) throws TLException
	{
		assert m_steps != null: "PathExpression::restrict(): m_steps is null.";
		
		Provider base = translateBase(executionPlan, contextStep);
		
		base = processSteps(executionPlan, base, contextStep);
		
		// A path used as a predicate is true when its last provider yields anything.
		return (Provider) executionPlan.add(new Exists(getLexicalValue(), true, base));
	}
	
	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException
	{
		assert m_steps != null: "PathExpression::translate(): m_steps is null.";
		
		Provider base = translateBase(executionPlan, contextStep);
		
		// Consume each step creating the physical expressions
		if(base.isRefinable())
		{
			base = processSteps(executionPlan, base, contextStep);
		}
		
		return base;
	}
	
	public final boolean isRooted() { return (ROOTED & m_options) == ROOTED; }
	
	public final boolean isRelative() { return (RELATIVE & m_options) == RELATIVE; }
	
	public final boolean isTerminal() { return (TERMINAL & m_options) == TERMINAL; }
	
	/**
	 * Get the steps of this path.
	 * 
	 * @return The steps.
	 */
	public final StepList getSteps() { return m_steps; }
	
	/**
	 * Get the base of this path.
	 * 
	 * @return The base.
	 */
	public final Sequence getBase() { return m_base; }
	
	public String toString()
	{
		if(m_lexicalValue != null)
		{
			return m_lexicalValue.toString();
		}
		else if(m_base != null)
		{
			return m_base.toString();
		}
		else
		{
			return null;
		}
	}
	
	protected static Sequence positionTest(MetaReferenceSet metaReferenceSet, Sequence simplePredicate) throws TLException
	{
		SequenceType predicateType = simplePredicate.getSequenceType();
		
		if(predicateType.matchesItemType(BaseAtomicType.FS_NUMERIC) && !predicateType.mayBeMultiple())
		{
			ArrayList args = new ArrayList(0);
			
			Sequence position = new FunctionCallExpression(FNPosition.NAME, args);
			
			position.setBase(metaReferenceSet, false, null, null);
			
			position = position.simplify();
			
			UnsyncStringBuffer lexicalValue = new UnsyncStringBuffer("fn:position()");
			
			lexicalValue.append(" = ");
			lexicalValue.append(simplePredicate.getLexicalValue());
			
			simplePredicate = new EqualExpression(position, simplePredicate, false);
			
			simplePredicate.setLexicalValue(lexicalValue);
			
			((EqualExpression)simplePredicate).setCommonDatatype(predicateType.getItemType());
		}
		
		return simplePredicate;
	}
	
	private void testConsistency(int axis, int test) throws TLException
	{
		assert axis >= 0 && axis <= 11: "PathExpression::testConsistency(): axis is not sound.";
		assert test == 1 || test == 2 ||
			   test == 0 || test == 4 ||
			   test == 3 || test == 6 ||
			   test == 5 || test == 7 ||
			   test == 10 || test == 9 ||
			   test == 8 || test == 11: "PathExpression::testConsistency(): test is not sound.";
		
    	boolean logError = false;
    	
		// Reject axes that don't satisfy static name resolution rules.
		switch(axis)
		{
		case 3:
		case 4:
			if(test == 9)
			{
				logError = true;
			}
			
		// Deliberate fall-through: axes 3 and 4 reject test 9 and then also get the test 0/1 check
		// shared with axes 0, 1, 5 and 6. Adding a break above would drop that second check for
		// axes 3 and 4.
		case 0:
		case 1:
		case 5:
		case 6:
			if(test == 0 || test == 1)
			{
				logError = true;
			}
			
			break;
    					
		case 2:
			if(test != 2 && test != 11)
			{
				logError = true;
			}
			
			break;
    			
		case 7:
			break;
    			
		default:
			// The following, preceding and sibling axes: the filter reports them as unsupported.
			break;
		}
		
		// If inconsistency is detected
		if(logError)
		{
			StaticContext staticContext = StaticContext.getInstance();
			
			staticContext.error(StaticException.nodeTestAxisMismatch(AxisTypes.NAMES[axis].toString(), NodeTest.NAMES[test].toString()));
		}
	}
	
	private final CharArrayReference extractLexicalValueTo(Step step)
	{
		CharArrayReference stepLexicalValue = step.getLexicalValue();		
		
		// The step that "//" stands for has text of its own, outside the path text: the whole path
		// is quoted then.
		if(stepLexicalValue.getArray() != m_lexicalValue.getArray())
		{
			return m_lexicalValue;
		}
		
		// The end offset is measured from the start of the path text. Both references share one
		// character array, with the path starting at or before the step.
		int endOffset = stepLexicalValue.getOffset() + stepLexicalValue.getLength() - m_lexicalValue.getOffset();		
		
		return m_lexicalValue.getSubSequence(0, endOffset);		
	}
	
	protected Provider translateStep(Step step, ExecutionPlan executionPlan, boolean finalStep, Provider contextStep, Provider implicitContext) throws TLException
	{
		assert step != null: "PathExpression::translateStep(): step is null.";
		
		int dataType = 4;
		int inputMode = 4;
		
		switch(step.getNodeTest())
		{
    	case 2:
    		dataType = step.getSequenceType(true).fnDataSequenceType(StaticContext.getInstance(), step.getLexicalValue()).getBasicType();
    		
    		// inputMode is always 4 here, so inputMode == 0 is false. The final step gets
    		// inputMode(false) and other steps keep 4.
    		inputMode = finalStep? inputMode(inputMode == 0) : inputMode;
    		break;
    		
    	case 3:
    		inputMode = 3;
    		break;
    		
    	case 4:
    	{
    		// Node test 4 switches to input mode 11 when the step is the last one or comes right
    		// before a primary step. It is translated directly, skipping the direct()/in-scope
    		// handling below.
    		inputMode = m_steps.isLastOrPrePrimary(step) ? 11 : 4;
    		return step.translate(getStepLexical(step), executionPlan, inputMode, (Refinable)contextStep);
    	}
    		
    	case 5:
    		inputMode = 5;
    		break;
    		
    	case 6:
    		inputMode = 6;
    		break;
    		
    	case 7:
    		inputMode = 7;
    		break;
    		
    	case 8:
    	case 9:
    	case 10:
    	case 11:
    		inputMode = finalStep ? inputMode(inputMode == 0) : inputMode;
    		
    		return step.translate(getStepLexical(step), executionPlan, inputMode, (Refinable)contextStep);
    		
    	default:
    		throw new UnsupportedOperationException();
		}
		
		// Without m_fnData the data type falls back to 1, whatever the step's sequence type says.
		dataType = m_fnData ? dataType : 1;
		
		Refinable refinable = ((Refinable)contextStep).direct(getStepLexical(step), step.getAxis(), inputMode, step.getReferenceSet(), dataType);
		
		Provider inScope = executionPlan.getInScope();
		Provider base = refinable.getBase();
		Source origin = refinable.getOrigin();
		
		// When an in-scope provider exists but this step is neither built on it nor originates
		// from it, the step is marked require(2).
		if(inScope != null && origin != inScope && base != inScope)
		{
			// Not using in-scope variable to satisfy step.
			if(inScope.isResetRequired() || (base.isRefinable() && ((Refinable)base).getParent() != inScope))
			{
				refinable.require(Provider.RESET);
			}
		}
		
		// A separate implicit context that differs from origin and base gets the same treatment,
		// there or when the path has a base of its own (a variable) and is read again for each
		// item of that context (a predicate), even from the in-scope source.
		if(inScope != null && implicitContext != null && implicitContext != origin && implicitContext != base
			&& (m_base != null || (origin != inScope && base != inScope)))
		{
			refinable.require(Provider.RESET);
		}
		
		return (Provider) executionPlan.add(refinable);
	}
	
	public Provider select(ExecutionPlan executionPlan, Provider contextStep) throws TLException
	{
    	assert m_steps != null: "PathExpression::select(): m_steps is null.";
    	
    	Provider base = translateBase(executionPlan, contextStep);
    	// Steps are translated in a new scope opened on the base. The previous scope is restored
    	// afterwards.
    	Provider originalScope = executionPlan.newScope(base);
    	
    	base = processSteps(executionPlan, base, contextStep);
    	
    	executionPlan.revertScope(originalScope);
    	
		return base;
	}
	
	private void translatePredicates(ArrayList predicates, ExecutionPlan executionPlan, Provider base) throws TLException
	{
		if(predicates != null)
		{
			final int predicateCount = predicates.size();
			
			for(int i = 0; i < predicateCount; i++)
			{
				Sequence predicate = (Sequence)predicates.get(i);
				
				// A position test needs its own ConcreteCounter unless it is the first predicate
				// on a provider whose path is still open. The counter is added at the restrictions'
				// scope, after the previous predicate's or-groups, so it counts what all of them pass.
				if((i > 0 || base.isPathEnded()) && predicate.containsPositionTest())
				{
					executionPlan.add(new ConcreteCounter(base));
				}		
				
				executionPlan.resetOrGroup();

				Restrict restriction = executionPlan.addRestriction(base, true, predicate.getLexicalValue()).getRestrict();
				
				executionPlan.increaseScope();

				// Predicates after the first one filter the output of the previous predicate, so
				// they are marked as augmenting.
				if(i > 0)
				{
					restriction.markAsAugmentingPredicate();
				}
				
				predicate.restrict(executionPlan, base, true);
				
				executionPlan.decreaseScope();
			}
		}
	}
	
	public Sequence inline() throws TLException
	{
		boolean isRedecorated = false;
		
		MetaReferenceSet metaReferenceSet = null;
		SchemaDefinition schemaDefinition = null;
		SchemaIterator schemaIterator = null;
		Stack stack = null;
		
		boolean isBaseDifferent = false;
		
		if(m_base != null)
		{
			Sequence inlinedBase = m_base.inline();
			
			isBaseDifferent = (inlinedBase != m_base);
			
			m_base = inlinedBase;
			
			assert m_base != null: "PathExpression::inline(): base became null after inlining!";
			
			subsumeInlinedBase();
			
			if(isBaseDifferent)
			{
				m_base.tell(SequenceProperties.IS_PATHED);
				
				if(m_steps.hasPredicates())
				{
					m_base.tell(SequenceProperties.IS_PATH_RESTRICTED);				
				}
			}
		}
		
		// Determine if a re-decoration pass is needed (if the base changed or its meta information differs).
		if(isBaseDifferent || (m_base != null && m_base.getMetaInfo() != null && m_base.getMetaInfo() != m_baseReferenceSet))
		{
			isRedecorated = true;
			
			metaReferenceSet = m_base.getMetaInfo();
			
			schemaDefinition = metaReferenceSet.getSchemaDefinition();
			
			schemaIterator = new SchemaIterator();
			
			stack = new Stack();
		}
		
		StaticContext staticContext = StaticContext.getInstance();
		
		// Iterate over the step list
		int stepCount = m_steps.getSize();
		
		for(int i = 0; i < stepCount; i++)
		{
			Step step = m_steps.getStepAt(i);
			
			step.inline();
			
			if(isRedecorated && m_steps.getSize() > 0)
			{
				metaReferenceSet = decorateStep(step.resolve(staticContext), schemaDefinition, schemaIterator, true, true, stack, metaReferenceSet);
				
				schemaDefinition = schemaAfter(step, metaReferenceSet, schemaDefinition);
			}
		}
		
		if(isRedecorated)
		{
			setMetaInfo(m_steps.getLast().getReferenceSet());
		}
		
		return this;
	}
		
	private boolean subsumeInlinedBase()
	{
		boolean result = false;
		
		if(m_base != null && m_base.getClassId() == CLASS_ID)
		{
			PathExpression pathExpression = (PathExpression) m_base;
			
			m_steps.prependList(pathExpression.m_steps);
			m_base = pathExpression.m_base;
			result = true;
		}
		
		return result;
	}
	
	public Sequence copy()
	{
		return new PathExpression(this);
	}
	
	private Provider processSteps(ExecutionPlan executionPlan, Provider base, Provider implicitContext) throws TLException
	{
		final int stepCount = m_steps.getSize(); 
		boolean lastWasReverse = false;
		int lastStepIndex = Integer.MIN_VALUE;
		boolean isRooted = m_base != null && m_base.getClassId() == RootNodeExpression.CLASS_ID;
		
		for(int i = 0; i < stepCount; i++)
		{
			// Returns -1 for steps folded into a later generated step. Only steps with a
			// non-negative axis get translated, and lastStepIndex tracks the last one that did.
			final int axis = getGenerationAxis(lastStepIndex, i);
			
			if(axis >= 0)
			{
				Step step = m_steps.getStepAt(i);
				
				step.setAxis(axis);
				
				lastStepIndex = i;
				
				// A rooted path's steps before an atomic step take the requirement that its final
				// provider takes below, or a later loop pass finds them read.
				if(isRooted && step.getStepKind() == PrimaryStep.STEP_ID)
				{
					base.endPathPredication();
					base.require(Provider.RESET);
				}
				
				Provider context = base;
				
				base = translateStep(step, executionPlan, i + 1 == stepCount, base, implicitContext);
				
				// The steps after a primary step with a provider of its own (a variable) read it again
				// for each item of the step before, which is their implicit context then.
				if(step.getStepKind() == PrimaryStep.STEP_ID && base != context)
				{
					implicitContext = context;
				}
				
				// A primary step other than the context item translates its predicates itself.
				if(step.getStepKind() != PrimaryStep.STEP_ID || base == context)
				{
					translatePredicates(step.getPredicates(), executionPlan, base);
				}
				
				boolean isReverse = AxisTypes.isReverseAxis(axis);
				
				// Require a node copy on reverse steps and on forward steps after a reverse one
				if((lastWasReverse && AxisTypes.isForwardAxis(axis)) || isReverse)
				{
					base.require(Provider.RESET);
				}
				
				lastWasReverse = isReverse;
				
				// A later step over a root() primary step is rooted like a path on a root() base.
				isRooted = isRooted || (i + 1 < stepCount && step.getStepKind() == PrimaryStep.STEP_ID
					&& ((PrimaryStep) step).getPrimaryExpression().getClassId() == RootNodeExpression.CLASS_ID);
			}
		}
		
		// Closes path predication. translatePredicates checks isPathEnded to decide whether a
		// position counter is needed.
		base.endPathPredication();
		
		// A path rooted through RootNodeExpression always requires the copy on its final provider;
		// the path is ended first so the requirement reaches every step up to the root.
		if(isRooted)			
		{				
			base.require(Provider.RESET);
		}
		
		return base;
	}
	
	private Provider translateBase(ExecutionPlan executionPlan, Provider contextStep) throws TLException
	{
		Provider base = null;
		
		if(m_base != null)
		{
			base = m_base.translate(executionPlan, contextStep);
		}
		else 
		{
			base = contextStep.indirect(InputMode.NAVIGATE_CONTEXT, 0, true);
			
			executionPlan.add(base);
		}
		
		return base;
	}
	
	private final int getGenerationAxis(int lastStepIndex, int index)
	{
		int stepCount = m_steps.getSize();
		
		Step step = m_steps.getStepAt(index);

		// The last generated step, if any
		Step last = lastStepIndex >= 0 ? m_steps.getStepAt(lastStepIndex) : null;

		int axis = step.getAxis();
		
		boolean isReverse = AxisTypes.isReverseAxis(axis);		
		
		assert index >= 0 && index < m_steps.getSize(): "PathExpression::getGenerationAxis(): index out of range.";
		
		if(step.getStepKind() == PrimaryStep.STEP_ID)
		{
			// Primary steps are always generated.
			return 7;
		}
		
		boolean isGenerated = false;
		
		// Generate the last step, a step whose direction differs from the next one, or a step with predicates
		if(stepCount == index + 1)
		{
			// Must generate for last step
			isGenerated = true;
		}
		else if(AxisTypes.isReverseAxis(axis) ^ AxisTypes.isReverseAxis(m_steps.getStepAt(index + 1).getAxis()))
		{
    		// Must do if next is reverse and current step is forward (or current is reverse and next is forward)
			isGenerated = true;
		}
		else if(step.getPredicates() != null)
		{
			isGenerated = true;
		}
		else if(last != null)
		{
			isGenerated = last.forcesGeneration(step);
		}

		if(!isGenerated)
		{
			// If next step contains position test predicate, generate step.
			Step next = m_steps.getStepAt(index + 1);
			
			// A skipped step would lose the node set that the next step's position test or primary
			// expression depends on, so it is generated in that case.
			isGenerated = next.containsPositionTest() || next.getNodeTest() == 8;
			
			if(!isGenerated && index + 2 < stepCount)
			{
				// Check if predicate is within the base.
				Sequence nextBase = m_steps.getStepAt(index + 2).extractBase();
				
				// A position test buried in the base of the step two ahead also forces generation,
				// because that base is evaluated against this step's output.
				isGenerated = nextBase != null && nextBase.containsPositionTest();  
			}
			
			// A text, comment or PI step has no meta node of its own that a later step could stand on.
			isGenerated = isGenerated || step.getNodeTest() == 6 || step.getNodeTest() == 3 || step.getNodeTest() == 5;
		}
		
		if(isGenerated)
		{
			// A node() test on the self axis takes the nodes that the skipped steps lead to, below
			// the context, as a name test does.
			int nodeTest = AxisTypes.isSelfAxis(axis) && step.getNodeTest() == 4 ? 2 : step.getNodeTest();
			
			// Node tests 3, 4, 5 and 6 may leave one skipped step before them without counting as
			// a gap. So with no earlier generated step, index 1 still keeps its own axis when the
			// delta is 1.
			int ignorableDelta = nodeTest != 6 && nodeTest != 4 && nodeTest != 3 && nodeTest != 5 ? 0 : 1;
			
			// Rewrite the axis when the direction changes or when steps were skipped since the last generated one
			if((last != null && AxisTypes.isReverseAxis(last.getAxis()) ^ isReverse)
				|| ((lastStepIndex >= 0 || index > ignorableDelta) && lastStepIndex + ignorableDelta + 1 != index))
			{
				// True while all steps since the last generated one are self axis steps
				boolean includeSelf = true;
				
				// The scan starts after the last generated step, or at 0 if there is none, and
				// stops early at the first non-self axis.
				for(int i = Math.max(lastStepIndex + 1, 0); includeSelf && i <= index; i++)
				{
					includeSelf &= AxisTypes.isSelfAxis(m_steps.getStepAt(i).getAxis());
				}
				
				if(isReverse)
				{
					// Reverse steps collapse to axis 1 when every skipped step was a self step,
					// and to axis 0 otherwise.
					return includeSelf ? 1 : 0;
				}
				
				// A text, comment or PI test after a name or node test keeps its axis: it has no meta
				// node of its own and is taken from that step's nodes, which the meta nodes of the
				// skipped steps lead to. On the self axis of a name test's nodes it takes none.
				if((nodeTest == 6 || nodeTest == 3 || nodeTest == 5) && (m_steps.getStepAt(index - 1).getNodeTest() == 2
					|| m_steps.getStepAt(index - 1).getNodeTest() == 4))
				{
					return axis;
				}
				
				if(nodeTest == 4)
				{
					Step previousStep = index > 0 ? m_steps.getStepAt(index - 1) : null;
					Step nextStep = index + 1 < m_steps.getSize() ? m_steps.getStepAt(index + 1) : null;
					
					if(previousStep != null && (previousStep == null || previousStep.getAxis() == AxisTypes.DESCENDANT_OR_SELF)
							|| (nextStep != null && (nextStep == null || nextStep.getNodeTest() == 8)))
					{
						return includeSelf ? 5 : 4;
					}
					
					return includeSelf ? 5 : axis;
				}
				
				return includeSelf ? 5 : 4;
			}
			
			return axis;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Returns the schema that the steps after a decorated step walk: after a primary step, the
	 * schema of its nodes, which a variable may take from another document; else the same one.
	 */
	private static SchemaDefinition schemaAfter(Step step, MetaReferenceSet nodes, SchemaDefinition schemaDefinition)
	{
		return step.getNodeTest() == 8 && nodes != null && nodes.getSchemaDefinition() != null ?
			nodes.getSchemaDefinition() : schemaDefinition;
	}

	private final MetaReferenceSet decorateStep(Step step, SchemaDefinition schemaDefinition, SchemaIterator schemaIterator, boolean invalidate, boolean localInvalidate, Stack stack, MetaReferenceSet parentReferenceSet) throws TLException
	{
		// Extract any Path or Primary expression modeled as a base of the step.
		Sequence base = step.extractBase();
		
		MetaReferenceSet childReferenceSet = null;
		
		// A context-item base leaves the step on its parent's reference set, and no new set is
		// built.
		if(base != null && base.getClass() == ContextItemExpression.class)
		{
			childReferenceSet = parentReferenceSet;
		}
		else
		{
			// The new reference set for this step
			childReferenceSet = new MetaReferenceSet(schemaDefinition, parentReferenceSet);
			
			// The references for which no schema node was found.
			ArrayList invalidations = new ArrayList();
			
			// Iterate over all references in the current reference set.
			if(parentReferenceSet != null)
			{
				for(Iterator i = parentReferenceSet.iterator(); i.hasNext(); )
				{
					MetaReference reference = (MetaReference)i.next();
					
					MetaNode context = null;
					
					switch(step.getNodeTest())
					{
		    		case 2:
		    		case 4:
		    		case 7:
		    		case 9:
		    		case 10:
		    		case 11:
		    			
		    			step.setBase(schemaIterator, reference.getMetaNode(), invalidate, schemaDefinition, stack);
		    			
		    			if(parentReferenceSet.isGenericTrackingEnabled() && schemaIterator.getCount() > 0)
		    			{
		    				childReferenceSet.decorateGeneric(step);
		    			}
		    			
		    			break;
		    			
		    		case 3:
		    		case 5:
		    		case 6:
		    			
						// Keep on with the same set as in input
		    			if(parentReferenceSet != null)
		    			{
		    				parentReferenceSet.incrementRefs();
		    			}
		    			
		    			schemaIterator.clear();
		    			
		    			// reference is cleared so that the empty iterator below does not record a
		    			// pass-through as an invalidation.
		    			reference = null;
		    			
		    			childReferenceSet = parentReferenceSet;
		    			
		    			break;
		    			
		    		case 8:
		    			
		    			Sequence primaryExpression = ((PrimaryStep)step).getPrimaryExpression();
		    			
		    			assert primaryExpression != null: "PathExpression::decorateStep(): primary expression is null.";
		    			
		    			if(parentReferenceSet != null)
		    			{
		    				parentReferenceSet.incrementRefs();
		    			}
		    			
		    			primaryExpression.setBase(parentReferenceSet, localInvalidate, schemaDefinition, stack);
		    			
		    			childReferenceSet = primaryExpression.getMetaInfo();
		    			
		    			break;
		    			
		    		default:
		    			throw new RuntimeException("Unsupported test type."); 
					}
					
					// Check to see if any schemas were found for this reference.
                	if(!schemaIterator.hasNext())
                	{
                		if(reference != null)
                		{
                			invalidations.add(reference);
                		}
                	}
                	else
                	{
                		context = reference.getContext() != null ? reference.getContext() : reference.getMetaNode();
                		
                		// Generate a node and add links for all returned meta nodes.
                		while(schemaIterator.hasNext())
                		{
                			// Steps that carry predicates store a null context, so the new
                			// reference is not linked to the outer context node.
                			MetaReference newReference = new MetaReference(reference, schemaIterator.next(), step.getPredicates() != null ? null : context);
                			
                			reference.add(newReference);
                			
                			childReferenceSet.add(newReference);
                		}
                	}
				}
			}
			
			// Prune the parent reference set now, or defer it on the stack.
			if(parentReferenceSet != null)
			{
				// When not invalidating, pruning is deferred by pushing the parent set on the
				// caller's stack.
				if(localInvalidate)
				{
					parentReferenceSet.prune();
				}
				else
				{
					stack.push(parentReferenceSet);
				}
			}
			
			// An empty result set only produces a warning, quoting the path text up to this step.
			if(childReferenceSet != null && childReferenceSet.isEmpty())
			{
				StaticContext.getInstance().warning(StaticException.invalidPath(extractLexicalValueTo(step).toString()));
			}
		}
		
		step.setReferenceSet(childReferenceSet);
		
		// Decorate the predicate expressions with this step's decorator.
		ArrayList predicates = step.getPredicates();
		
		if(predicates != null)
		{
			// Iterate over all predicates for this step
			int predicateCount = predicates.size();
			
			for(int i = 0; i < predicateCount; i++)
			{
				Sequence predicate = (Sequence)predicates.get(i);
				
				// Predicates are decorated against this step's output set, always with
				// invalidation on.
				predicate.setBase(childReferenceSet, true, schemaDefinition, stack);
			}
		}
		
		return childReferenceSet;
	}
	
	private final CharArrayReference getStepLexical(Step step)
	{
		CharArrayReference lexicalValue = getLexicalValue();
		
		if(m_steps.getLast() == step)
		{
			return lexicalValue;
		}
		else
		{
			CharArrayReference stepLexical = step.getLexicalValue();
			
			// The slice from the start of the path through this step is used only when the step
			// text lies in the same array at or after the path start. Otherwise the step's own
			// text is used.
			return lexicalValue.getArray() == stepLexical.getArray() && lexicalValue.getOffset() <= stepLexical.getOffset() ?
											lexicalValue.getSubSequence(0, stepLexical.getOffset() - lexicalValue.getOffset() + stepLexical.length()) : stepLexical;	
		}
	}
}
