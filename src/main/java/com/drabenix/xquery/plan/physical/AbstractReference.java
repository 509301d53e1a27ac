package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.debug.InputTracer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractReference extends AbstractProvider implements ChildReference {

	/**
	 * Axis of this reference.
	 * @see #getAxis()
	 */
	protected final int m_axis;

	/**
	 * The included set of nodes associated with this reference.
	 */
	protected MetaReferenceSet m_included;

	/**
	 * The number if nodes included.
	 */
	protected int m_includedCount;

	/**
	 * Input mode of this reference.
	 */
	protected int m_inputMode;
	
	
	/**
	 * Parent of this reference.
	 */
	protected Refinable m_parent;

	protected boolean m_isSubsumed;

	/**
	 * The actual type of elements this query is requesting.
	 */
	protected int m_type;

	/**
	 * Index of the local that holds this reference's value.
	 */
	protected short m_valueIndex;

	protected boolean m_passEmpty;

	protected boolean m_isIndirect;

	protected boolean m_isSingleBinding;

	private boolean m_isTracingEnabled;
	
	private List m_children;
	
	protected boolean m_isReferenced;
	
	private boolean m_isRemoved;
	
	public AbstractReference(CharArrayReference lexical,
		int axis,
		boolean isIndirect,
		MetaReferenceSet included,
		boolean isExactlyOne) {
		
		super(lexical);
		m_axis = axis;
		m_isIndirect = isIndirect;
		m_isSingleBinding = isExactlyOne;
		m_setsEntryPoint = true;
		if (included != null) {
			m_included = included;
			m_includedCount = included.size();
		}
	}

	/**
	 * @see PlanStep#notifyRemoved()
	 */
	public void notifyRemoved() {
		m_isRemoved = true;
	}

	/**
	 * @see PlanStep#notifyAdded()
	 */
	public void notifyAdded() {
		m_isRemoved = false;
	}

	/**
	 * Mediate the process of eliminating the current reference and passing off
	 * next() to the Refinable that eventually takes control.
	 * @see Refinable#next()
	 */
	public PlanStep next() {
		// A subsumed reference has no plan position of its own, so navigation through it follows
		// the parent that absorbed it.
		return m_isSubsumed ? m_parent.next() : super.next();
	}

	/**
	 * Mediate the process of eliminating the current reference and passing off
	 * previous() to the Refinable that eventually takes control.
	 * @see Refinable#previous()
	 */
	public PlanStep previous() {
		return m_isSubsumed ? m_parent.previous() : super.previous();
	}

	/**
	 * @see Refinable#getQueriableIndex()
	 */
	public int getQueriableIndex() {
		return m_parent.getQueriableIndex();
	}

	/**
	 * Mediate the process of eliminating the current reference and passing off
	 * reset() to the Refinable that eventually takes control.
	 * @see Refinable#reset(CompilerCache, ByteCodeOutputStream)
	 * @see com.drabenix.xquery.plan.physical.Provider#reset(CompilerCache, ByteCodeOutputStream)
	 */
	public void reset(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		if (m_isSubsumed) {
			m_parent.reset(compilerCache, byteCodeOutputStream);
		} else {
			super.reset(compilerCache, byteCodeOutputStream);
		}
		// Child sequences are reset only when this reference itself requires a reset. Each child
		// then resets its own sequence and all of its descendants through resetChildren().
		if (isResetRequired() && m_children != null) {
			Iterator references = m_children.iterator();
			while (references.hasNext()) {
				AbstractReference ref = (AbstractReference) references.next();
				ref.resetChildren(compilerCache, byteCodeOutputStream);
			}
		}
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#isPositionRelative()
	 */
	public final boolean isPositionRelative() {
		return isDependent();
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#getPathCounter()
	 */
	public Counter getPathCounter() {
		/*
		 * Check for a counter of our own first, then fall back to the parent.
		 */
		Counter ret = super.getPathCounter();
		if (ret == null) {
			Refinable parent = getParent();
			ret = parent == null ? null : parent.getPathCounter();
		}
		return ret;
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#isRefinable()
	 */
	public final boolean isRefinable() {
		return true;
	}

	/**
	 * @see Refinable#getActual()
	 */
	public Provider getActual() {
		return m_isSubsumed ? m_parent.getActual() : this;
	}

	/**
	 * @see Refinable#pushPosition(ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream pushPosition(ByteCodeOutputStream byteCodeOutputStream) {
		if (m_isSubsumed) {
			return m_parent.pushPosition(byteCodeOutputStream);
		} else {
			return super.pushPosition(byteCodeOutputStream);
		}
	}

    public char getDisposition()
    {
        return Disposition.SEQUENCE;
    }
     
    public void render(
        QNameTable symtab,
        OutputSequence outputSequence,
        int indentLevel)
        throws TLException
    {
        assert symtab != null
            : "PhysicalReference::render(): nameTable is null.";
        assert outputSequence != null
            : "PhysicalReference::render(): outputSequence is null.";

        QName elementName =
            symtab.get(Physical.NAMESPACE_URI,
                         getLocalName());

        QName metanodesName = symtab.get(null, "meta-nodes");
        QName parentName = symtab.get(null, "parent");
        QName idName = symtab.get(null, "id");
        QName inputModeName = symtab.get(null, "input-mode");
        QName indirectName = symtab.get(null, "indirect");
        QName axisName = symtab.get(null, "axis");
        // One XSInteger is reused for several attributes, which relies on storeAttribute consuming
        // the value before the next attachInteger().
        XSInteger integerValue = new XSInteger();

        outputSequence.storeElement(
            Physical.NAMESPACE_PREFIX,
            elementName,
            indentLevel,
            null,
            false);

        outputSequence.storeAttribute(
            null,
            metanodesName,
            constructMetaNodes(),
            indentLevel + 1,
            null,
            null,
            true);

        outputSequence.storeAttribute(
            null,
            inputModeName,
            new CharString(InputMode.getNameFor(m_inputMode)),
            indentLevel + 1,
            null,
            null,
            true);

        integerValue.attachInteger(getId());
        outputSequence.storeAttribute(
            null,
            idName,
            integerValue,
            indentLevel + 1,
            null,
            null,
            true);

        // The parent is identified by its hash code, with 0 when there is none. This matches
        // getId(), so a rendered plan can link a child to its parent's id.
        integerValue.attachInteger(
            m_parent == null ? 0 : m_parent.hashCode());
        outputSequence.storeAttribute(
            null,
            parentName,
            integerValue,
            indentLevel + 1,
            null,
            null,
            true);

        outputSequence.storeAttribute(
            null,
            indirectName,
            m_isIndirect ? XSBoolean.TRUE : XSBoolean.FALSE,
            indentLevel + 1,
            null,
            null,
            true);

        integerValue.attachInteger(m_axis);
        outputSequence.storeAttribute(
            null,
            axisName,
            integerValue,
            indentLevel + 1,
            null,
            null,
            true);
            
        outputSequence.storeAttribute(
            null,
            symtab.get(null, "is-reset-required"),
            XSBoolean.getBoolean(isResetRequired()),
            indentLevel + 1,
            null,
            null,
            true);

        renderAttributes(symtab, outputSequence, indentLevel + 1);

        if (getLexicalForm() != null) {
            outputSequence.storeText(
                getLexicalForm(),
                indentLevel + 1,
                true);
        }
    }

    /**
     * @see Refinable#takeControl(ByteCodeOutputStream)
     */
    public void takeControl(ByteCodeOutputStream code) {
		if (m_isSubsumed) {
			m_parent.takeControl(code);
		} else {
        	super.takeControl(code);
		}
    }

	/*
	 * Returns true if a reference read in oldInputMode has to be loaded
	 * again to satisfy inputMode.
	 */
	public static boolean mustLoad(int oldInputMode, int inputMode) {
		// Identical modes never require a reload. The clauses below list mode pairs where data
		// already read in oldInputMode also serves inputMode. For example, old 4 with new 0, or
		// old 8 with new 1, both give false, while old 1 with new 8 gives true.
		boolean ret = oldInputMode != inputMode;
		if (ret) {
			if (oldInputMode == InputMode.NAVIGATE_CONTEXT && inputMode == InputMode.NAVIGATE_ALL) {
				// This assignment is to the parameter only and has no effect on the result or on
				// the caller.
				oldInputMode = InputMode.NAVIGATE_ALL;
				ret = false;
			} else {
				// Children (11), all (0), text, comment, PI and CDATA modes already hold each node
				// itself as a context (4).
				ret = ((oldInputMode != InputMode.NAVIGATE_CHILDREN && oldInputMode != InputMode.NAVIGATE_ALL && oldInputMode != InputMode.NAVIGATE_TEXT && oldInputMode != InputMode.NAVIGATE_COMMENT
						&& oldInputMode != InputMode.NAVIGATE_PI && oldInputMode != InputMode.NAVIGATE_CDATA) || inputMode != InputMode.NAVIGATE_CONTEXT)
					&& (inputMode != InputMode.NAVIGATE_ALL)
					&& ((oldInputMode != InputMode.NAVIGATE_ATOMIZE) || (inputMode != InputMode.NAVIGATE_CONTENT))
					// Children (11) atomize each node kind themselves (FilteredInputSequence.computeTypedValue).
					&& ((oldInputMode != InputMode.NAVIGATE_CHILDREN) || (inputMode != InputMode.NAVIGATE_ATOMIZE))
					// Text, comment, PI and CDATA modes already hold each node's own string.
					&& ((oldInputMode != InputMode.NAVIGATE_TEXT && oldInputMode != InputMode.NAVIGATE_COMMENT && oldInputMode != InputMode.NAVIGATE_PI && oldInputMode != InputMode.NAVIGATE_CDATA)
						|| ((inputMode != InputMode.NAVIGATE_CONTENT) && (inputMode != InputMode.NAVIGATE_ATOMIZE)));
			}
		}
		return ret;
	}
	
	public Provider indirect(int inputMode, int type, boolean isExactlyOne) {
		boolean mustLoad = mustLoad(m_inputMode, inputMode);
		return indirect(inputMode, type, isExactlyOne, mustLoad, isResetRequired(), this);
	}
    
	public static Provider indirect(int inputMode, int type, boolean isExactlyOne, boolean mustLoad, 
									boolean resetRequired, Refinable reference) {
		// An exactly-one binding that needs no reload is wrapped directly. Only the other cases
		// ask the reference for a reusable indirect refinable.
		if (isExactlyOne && !mustLoad) {
			Provider direct = new Indirect(reference, isExactlyOne);
			if (resetRequired) {
				direct.require(Provider.RESET);
			}
			return direct;
		}
		Provider ret;
		Refinable refinable = reference.getIndirect(inputMode, type, isExactlyOne);
		ret = refinable == null ? 
			(Provider) new Indirect(reference, isExactlyOne) : 
			(Provider) refinable;
		// Feature 2 is the reset requirement in require(). It is added to the returned provider,
		// whichever branch produced it.
		if (resetRequired) {
			ret.require(Provider.RESET);
		}
		return ret;
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractProvider#pushLast(CompilerCache, ByteCodeOutputStream)
	 */
	public short pushLast(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		/*
		 * If this reference has been subsumed into a parent
		 * reference, then we must defer pushing last position
		 * to that parent.
		 */
		return m_isSubsumed ? 
			m_parent.pushLast(compilerCache, byteCodeOutputStream) : 
			super.pushLast(compilerCache, byteCodeOutputStream);
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractProvider#saveLast()
	 */
	public void saveLast() {
		if (m_isSubsumed) {
			m_parent.saveLast();
		} else {
			super.saveLast();
		}
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#doFnLast(CompilerCache, ByteCodeOutputStream)
	 */
	public void doFnLast(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		/*
		 * Intentionally empty: render() calls the inherited
		 * implementation itself.
		 */
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractProvider#render(CompilerCache, ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "AbstractReference::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "AbstractReference::render(): byteCodeOutputStream is null.";
		// Registers this step so the compiler cache can emit its initialization before the
		// generated body.
		compilerCache.addInitializer(this);
		short valueIndex = 0;
		int exitAddress = 0;
		valueIndex = getValueIndex(compilerCache);
		if (!m_isIndirect) {
			/*
			 * If the incoming flag is false, skip the sequence and leave
			 * it on the stack together with false.
			 */
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.write(87); // pop
			// Consumes the flag under the sequence: when it is non-zero control jumps to notEmpty,
			// otherwise the stored sequence is reloaded with a zero flag and control jumps past
			// the generated body to exitAddress.
			byteCodeOutputStream.write(-102); // ifne
			// leap() reserves the branch offset and returns its position so that land(notEmpty)
			// can back-patch it once the target is known.
			int notEmpty = byteCodeOutputStream.leap();
			CodeGenerator.aLoad(byteCodeOutputStream, valueIndex);
			byteCodeOutputStream.write(3); // iconst_0
			byteCodeOutputStream.write(-89); // goto
			exitAddress = byteCodeOutputStream.leap();
			byteCodeOutputStream.land(notEmpty);
		}
		if (m_positionGenerator != null) {
			m_positionGenerator.reset(compilerCache, byteCodeOutputStream);
		}
		// The entry point is set after the empty-input guard and the position reset, so a step
		// that re-enters this reference resumes at the INPUT_NEXT call rather than at the guard.
		setEntryPoint(byteCodeOutputStream, compilerCache);
		CodeGenerator.aLoad(byteCodeOutputStream, valueIndex);
		byteCodeOutputStream.write(89); // dup
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
		if (Debug.DEBUG) {
			Debug.render(compilerCache, byteCodeOutputStream, byteCodeOutputStream.size(), Debug.REPORT_INT);
		}
		// This is the inherited fn:last handling, placed right after INPUT_NEXT. The override of
		// doFnLast in this class is empty, so the work happens only at this point in the render
		// sequence.
		super.doFnLast(compilerCache, byteCodeOutputStream);
		/*
		 * If we are a direct ref and not at pass-empty...
		 */
		if (!m_passEmpty && !m_isIndirect) {
			// Direct references that do not pass empty results branch on the result of INPUT_NEXT.
			// When it is zero, the sequence is popped and control goes to the parent's loop head
			// so the parent advances. When it is non-zero, control lands after that jump and
			// pushes 1.
			byteCodeOutputStream.write(-102); // ifne
			// reserve space for forward jump address
			byteCodeOutputStream.leap();
			byteCodeOutputStream.write(87); // pop
			byteCodeOutputStream.write(-89); // goto
			// The goto operand is written by the parent's takeControl(), so this jump re-enters
			// the parent's iteration instead of a local label.
			m_parent.takeControl(byteCodeOutputStream);
			// With no argument, land() patches the offset reserved by the leap() two instructions
			// earlier, which is the non-zero branch of the ifne.
			byteCodeOutputStream.land();
			byteCodeOutputStream.write(4); // iconst_1
		}
		if (!m_isIndirect) {
			/*
			 * back-patch address if we aren't indirect.
			 */
			byteCodeOutputStream.land(exitAddress);
		}
		return byteCodeOutputStream;
	}

	/**
	 * @see AbstractPhysicalStep#getStackUsage()
	 */
	public short getStackUsage() {
		return 5;
	}

	/**
	 * @see AbstractPhysicalStep#getStackNetUsage()
	 */
	public short getStackNetUsage() {
		return 2;
	}

	/**
	 * @see Refinable#getOrigin()
	 */
	public Source getOrigin() {
		return m_parent.getOrigin();
	}

	public void addOrigins(ArrayList list) {
		m_parent.addOrigins(list);
	}

	/**
	 * @see Refinable#getBase()
	 */
	public Provider getBase() {
		// An indirect reference is the base of its own path; a direct one shares the base of its
		// parent.
		return m_isIndirect ? this : m_parent.getBase();
	}

	/**
	 * @see Refinable#getLastCounter(Provider)
	 */
	public Counter getLastCounter(Provider position) {
		// Once the path has ended, the last() counter is taken from the base of the path rather
		// than from this step.
		return m_pathEnded ? getBase().getLastCounter(position) : super.getLastCounter(position);
	}

	/**
	 * @see Refinable#setParent(Refinable)
	 */
	public void setParent(Refinable parent) {
		assert parent != null : "AbstractReference::setParent(): parent is null.";
		m_parent = parent;
	}

	/**
	 * @see Refinable#passEmpty(boolean)
	 */
	public boolean passEmpty(boolean passEmpty) {
		boolean ret = m_passEmpty;
		m_passEmpty = passEmpty;
		return ret;
	}

	/**
	 * @see Refinable#needsParent()
	 */
	public boolean needsParent() {
		return !m_isIndirect;
	}

	protected int getId() {
		return hashCode();
	}
	
	public MetaReferenceSet getIncluded() {
		return m_included;
	}
	
	public final ChildReference direct(CharArrayReference lexical, int axis, int inputMode, MetaReferenceSet included, int type) {
		return addReference(directImpl(lexical, axis, inputMode, included, type));
	}
    
    /**
     * Returns an instance of a physical reference initialized with the
     * information passed in.  {@link #direct} registers the result as a
     * child of this reference.
     * 
     * @param lexical a lexical representative for the entity identified
     * by the reference.
     * @param axis the axis type (see {@link  com.drabenix.xquery.common.AxisTypes}).
     * @param inputMode the axis input mode (see {@link com.drabenix.xquery.io.InputMode}).
     * @param included the set of nodes this reference includes.
     * @param type the type of elements included in this reference.
     * @return an initialized reference.
     */
    protected abstract AbstractReference directImpl(
		CharArrayReference lexical,
		int axis,
		int inputMode,
		MetaReferenceSet included,
		int type);

	/**
     * Loads this reference's value, or lets the parent do so when subsumed.
     * @see Refinable#reference(ByteCodeOutputStream, CompilerCache)
     */
    public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
    	assert byteCodeOutputStream != null : "Reference::reference(): byteCodeOutputStream is null.";
        if (!m_isSubsumed) {
            CodeGenerator.aLoad(byteCodeOutputStream, getValueIndex(compilerCache));
        } else {
        	assert m_parent != null : "Reference::reference(): m_parent is null.";
        	m_parent.reference(byteCodeOutputStream, compilerCache);
        }
    }

    public boolean isSingleBinding() {
        return m_isSingleBinding;
    }
	        
	/* if a term is a Provider it isn't a singleton
	 * @see com.drabenix.xquery.plan.physical.Refinable#isSingleton()
	 */
	public final boolean isSingleton() {
		return false;
	}
	
	/**
	 * Push my output to stack. If we have subsumed then
	 * we pass this responsibility to parent.
	 * @see com.drabenix.xquery.plan.PlanStep#push(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "Reference::push(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Reference::push(): byteCodeOutputStream is null.";
		if (m_isSubsumed) {
			m_parent.push(compilerCache, byteCodeOutputStream);
		} else {
	        CodeGenerator.aLoad(byteCodeOutputStream, getValueIndex(compilerCache));
	        byteCodeOutputStream.write(4); // iconst_1
		}
	}

	/**
	 * Reset myself and/or my Refinable parent as appropriate.
	 * @see com.drabenix.xquery.plan.physical.Refinable#resetProvider(CompilerCache, ByteCodeOutputStream)
	 */
	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "AbstractReference::resetProvider(): compilerCache is null.";
		assert byteCodeOutputStream != null : "AbstractReference::resetProvider(): byteCodeOutputStream is null.";
		// A direct reference iterates inside its parent, so restarting it also restarts the
		// parent.
		if (!m_isIndirect) {
			m_parent.reset(compilerCache, byteCodeOutputStream);
		}
		// A subsumed reference has no position generator of its own; the parent's reset covers it.
		if (m_positionGenerator != null && !m_isSubsumed) {
			m_positionGenerator.reset(compilerCache, byteCodeOutputStream);
		}
		if (isResetRequired()) {
			resetSequence(compilerCache, byteCodeOutputStream);
		}
	}
	
	/**
	 * @see com.drabenix.xquery.plan.PlanStep#restart(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public void restart(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		resetSequence(compilerCache, byteCodeOutputStream);
		resetChildSequences(compilerCache, byteCodeOutputStream);
	}

	/**
	 * Mediate the process of eliminating the current Provider and 
	 * passing off require() to the Refinable that eventually takes control.
	 * @see Provider#require(int)
	 */
	public void require(int feature) {
		/*
		 * We limit our override behavior but delegate where necessary
		 * or appropriate.
		 */
		if (feature == Provider.TRACE) {
			m_isTracingEnabled = true;
		} else if (feature == Provider.STORE_ALL) {
			// Feature 0 turns input mode 4 into mode 0. This is the same pair that mustLoad()
			// treats as needing no reload.
			if (m_inputMode == InputMode.NAVIGATE_CONTEXT) {
				m_inputMode = InputMode.NAVIGATE_ALL;
			}
		} else {
	        if (feature == Provider.RESET) {
				/*
				 * Propagate the reset requirement up to the base of the path.
				 */
				if (!m_isIndirect && isPathEnded()) {
					Provider contextHead = m_parent.getBase();
					Refinable head = m_parent;
					if (m_parent.getBase() == m_parent) {
						m_parent.require(Provider.RESET);
					} else {
						do {
							assert head != null || contextHead == null : 
								"AbstractReference::require(): somehow we got null before reaching the base of the path.";
							head.require(Provider.RESET);
							head = head.getParent();
						} while (head != contextHead);
					} 
				}
			} 
			// Feature 3 only switches on tracing and feature 0 only adjusts the input mode;
			// neither is forwarded. Every other feature, including 2, also reaches the inherited
			// handler.
			super.require(feature);
		}
	}

	public int getType() {
		return m_type;
	}
	
	/**
	 * @return True if we are dependent on our parent.
	 */
	public boolean isDependent() {
		// A direct reference under a parent that may bind more than one item has to restart for
		// each parent item.
		return !m_isIndirect && !m_parent.isSingleBinding();
	}
	
	public final boolean isDirect() {
		return !m_isIndirect;
	}
	
	/**
	 * Establish my type.
	 * @see com.drabenix.xquery.plan.physical.Refinable#setFnDataType(int)
	 */
	public void setFnDataType(int dataType) {
		m_type = dataType;
	}
	
	/**
	 * Establish my input mode.
	 * @see com.drabenix.xquery.plan.physical.Refinable#setInputMode(int)
	 */
	public void setInputMode(int inputMode) {
		m_inputMode = inputMode;
	}	

	public int getInputMode() {
		return m_inputMode;
	}
	
	/**
	 * Get my parent reference
	 * @see com.drabenix.xquery.plan.physical.Refinable#getParent()
	 */
	public final Refinable getParent() {
		return m_parent;
	}
	
	protected abstract CharArrayReference getLocalName();
	
	public boolean isChildReference() {
		return true;
	}

	public final int getAxis() {
		return m_axis;
	}
	

	public boolean equals(Object object) {
		boolean ret = false;
		try {
			// Any object that is not an AbstractReference, including null, compares unequal
			// through the caught cast exception. This method overrides equals without overriding
			// hashCode.
			AbstractReference ref = (AbstractReference) object;
			ret = ref.getAxis() == getAxis()
				&& ref.getInputMode() == getInputMode()
				&& ref.getIncluded().equals(getIncluded());
		} catch (ClassCastException e) {
		}
		return ret;
	}

	public final boolean isRemoved() {
		return m_isRemoved;
	}
	
	public final void markAsReferenced() {
		m_isReferenced = true;
	}

	public final void markAsUnreferenced() {
		m_isReferenced = false;
	}	
	
	public final Iterator references() {
		return m_children != null ? m_children.iterator() : NullIterator.getInstance();
	}

	public final CharArrayReference describe() {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		buffer.append(getLexicalForm());
		buffer.append(' ');
		buffer.append('[');
		buffer.append(AxisTypes.NAMES[getAxis()]);
		buffer.append('|');
		buffer.append(InputMode.getNameFor(getInputMode()));
		buffer.append('|');
		Iterator nodes = getIncluded().orderedIterator();
		MetaReference ref;
		int handle;
		while (nodes.hasNext()) {
			ref = (MetaReference) nodes.next();
			handle = ref.getHandle();
			buffer.append(handle);
			buffer.append(' ');
		}
		// If the included set is empty, this removes the '|' just appended instead of a trailing
		// space. Unlike constructMetaNodes(), no length check guards this call, and getIncluded()
		// must not be null.
		buffer.deleteLastChar();
		buffer.append('|');
		buffer.append(XSBoolean.getBoolean(isExactlyOne()));
		buffer.append(']');
		return buffer; 
	}

	public final void subsume() {
		m_isSubsumed = true;
		// The parent now produces the values, so any position tracking requested here has to be
		// done by the parent.
		if (m_trackPosition) {
			m_parent.trackPosition();
		}
	}

	public final MetaReferenceSet getNodes() {
		return m_included;
	}

	public final boolean containsMultipleNodes() {
		return m_includedCount > 1;
	}

	public final int getNodeCount() {
		return m_includedCount;
	}

	public final int getSingleNode() {
		assert m_includedCount == 1 : "PhysicalReference::getSingleNode(): count is not 1.";
		// The precondition is exactly one included node; the handle of that node is returned.
		return ((MetaReference) m_included.iterator().next()).getHandle();
	}

	public void resetChildren(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		resetSequence(compilerCache, byteCodeOutputStream);
		if (m_children != null) {
			Iterator references = m_children.iterator();
			while (references.hasNext()) {
				AbstractReference ref = (AbstractReference) references.next();
				ref.resetChildren(compilerCache, byteCodeOutputStream);
			}
		}
	}
	
	protected ChildReference addReference(AbstractReference reference) {
		// A reference that is already marked as referenced is not added again. This keeps one
		// reference from being registered as a child twice, even under two parents.
		if (!reference.m_isReferenced) {
			if (m_children == null) {
				m_children = new ArrayList();
			}
			m_children.add(reference);
			reference.markAsReferenced();
		}
		return reference;
	}

	protected final void removeReference(ChildReference reference) {
		if (m_children != null) {
			m_children.remove(reference);
		}
	}
	
	/**
	 * Replaces the child list with a copy of the given elements. The list passed in is not kept.
	 */
	protected final void reassume(List children) {
		if (m_children == null) {
			m_children = new ArrayList();
		} else {
			m_children.clear();
		}
		m_children.addAll(children);
	}

	protected void renderAttributes(QNameTable symtab, OutputSequence outputSequence, int indentLevel)
		throws TLException {
	}

	protected CharArrayReference constructMetaNodes() {
		CharArrayReference ret;
		if (m_included != null) {
			UnsyncStringBuffer buffer = new UnsyncStringBuffer();
			Iterator nodes = getIncluded().orderedIterator();
			MetaReference ref;
			int handle;
			while (nodes.hasNext()) {
				ref = (MetaReference) nodes.next();
				handle = ref.getHandle();
				buffer.append(handle);
				buffer.append(' ');
			}
			// Drops the trailing space after the last handle; an empty set yields an empty buffer.
			if (buffer.length() > 0) {
				buffer.deleteLastChar();
			}
			ret = buffer; 
		} else {
			ret = CharArrayReference.NULL_REFERENCE;
		}
		return ret;
	}

	/**
	 * Returns the index of the local that holds this sequence's value.
	 *
	 * @param compilerCache the cache from which a free local is allocated
	 * when none has been assigned yet.
	 */
	protected final short getValueIndex(CompilerCache compilerCache) {
		// A value index of zero or less means no local has been assigned yet. The first call
		// allocates a local from the cache, and every later call returns that same local.
		if (m_valueIndex <= 0) {
			m_valueIndex = compilerCache.useFreeLocalIndex();
		}
		return m_valueIndex;
	}

	protected final boolean isTracingEnabled() {
		return m_isTracingEnabled;
	}
	
	protected final void checkTracing(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		ConstantPool constantPool = compilerCache.getConstantPool();
		if (isTracingEnabled()) {
			short tracerRef = constantPool.addClass(InputTracer.CLASS);
			short traceRef = constantPool.addMethodRef(tracerRef, InputTracer.TRACE);
			// Each swap keeps the loaded sequence on top while the local 1 reference, the lexical
			// string and the input mode are pushed beneath it. The trace call then receives those
			// three values plus the sequence.
			CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
			byteCodeOutputStream.write(95); // swap
			CodeGenerator.pushConstant(constantPool.addString(getLexicalForm()), byteCodeOutputStream);
			byteCodeOutputStream.write(95); // swap
			CodeGenerator.pushInteger(getInputMode(), byteCodeOutputStream, constantPool);
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.invokeStatic(traceRef);
		}
	}

	/**
	 * Return true if I need to support my own reset sequence
	 * or I note that part of the subquery requires reset.
	 */
	protected final boolean requireResetOnLoad() {
		return isResetRequired() || parentRequiresReset();
	}
	
	/**
	 * I return true if anything above me in the path requires
	 * reset.
	 */
	protected final boolean parentRequiresReset() {
		boolean ret = false;
		Refinable parent = getParent();
		// Walks up the chain of parents until one requires a reset or the root is passed.
		while (!ret && parent != null) {
			ret = parent.isResetRequired();
			parent = parent.getParent();
		}
		return ret;
	}

	private final void resetSequence(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		if (isRendered()) {
			CodeGenerator.aLoad(byteCodeOutputStream, getValueIndex(compilerCache));
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
		}
	}
	
	/**
	 * If we are subsumed then we have no code and thus no
	 * reset responsibility. The same thing applies if we 
	 * have been removed from the query path.
	 */
	protected boolean isRendered() {
		// Subsumed or removed references emit no code, so resetting them would load a local that
		// was never written.
		return !m_isSubsumed && !m_isRemoved;
	}

	private void resetChildSequences(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		if (m_children != null) {
			Iterator references = m_children.iterator();
			AbstractReference ref;
			while (references.hasNext()) {
				ref = (AbstractReference) references.next();
				if (ref.isRendered()) {
					ref.resetSequence(compilerCache, byteCodeOutputStream);
					ref.resetChildSequences(compilerCache, byteCodeOutputStream);
				}
			}
		}
	}

	protected final boolean isInPlan() {
		// A step is in the plan while it has at least one neighbour; in a subsumed reference both
		// calls go to the parent.
		return previous() != null || next() != null;
	}
}
