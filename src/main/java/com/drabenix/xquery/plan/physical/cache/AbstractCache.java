package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntStack;
import com.drabenix.util.NullIterator;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.join.JoinAlgorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for cache plan steps. It records a root provider once and hands out CacheReference paths
 * that read from it. It also acts as its own JoinAlgorithm unless m_joinAlgorithm is replaced.
 */
public abstract class AbstractCache extends AbstractProvider implements CacheProvider, JoinAlgorithm
{
	
	/**
	 * Every feature except 2 is passed on to the root provider. Feature 0 also switches this cache
	 * to input mode 0, and feature 5 makes the cache request a unique id when it is constructed.
	 */
	public void require(int physicalFeature)
	{
		if(physicalFeature != Provider.RESET)
		{
			getProvider().require(physicalFeature);
		}
		
		if(physicalFeature == Provider.STORE_ALL)
		{
			m_inputMode = InputMode.NAVIGATE_ALL;
		}
		
		if(physicalFeature == Provider.UNIQUE_ID)
		{
			m_requireUniqueId = true;
		}
	}

	public final boolean isRefinable()
	{
		return true;
	}

	/**
	 * Writes code to push a HashJoin registered with the {@link com.drabenix.xquery.codegen.CompilerCache CompilerCache}
	 * onto the operand stack.
	 *
	 * @param byteCodeOutputStream the stream to write the code to
	 *
	 * @inheritDoc
	 */
	public final void pushHashJoin(ByteCodeOutputStream byteCodeOutputStream)
	{
		// Only the cache that owns the join keeps the Cache object in a local variable, so any
		// other join algorithm is asked to push its own.
		if (m_joinAlgorithm == this)
		{
			CodeGenerator.aLoad(byteCodeOutputStream, m_cacheIndex);
		}
		else
		{
			m_joinAlgorithm.pushHashJoin(byteCodeOutputStream);
		}
	}

	/**
	 * Registers the initializer using the {@link com.drabenix.xquery.codegen.CompilerCache CompilerCache}.
	 *
	 * @param compilerCache the CompilerCache to associate the HashJoin with
	 * @param byteCodeOutputStream the stream to write the code to
	 *
	 * @return  the ByteCodeOutputStream passed in
	 */
	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		// Rendering goes through the join algorithm, which may be this cache or another one.
		// Registering the initializer afterwards makes sure the Cache construction code is emitted
		// for this cache.
		m_joinAlgorithm.joinRender(compilerCache, byteCodeOutputStream);

		// this ensures that the initializer will be invoked for the Cache
		compilerCache.addInitializer(this);

		return byteCodeOutputStream;
	}

	/**
	 * This implementation returns false, since caches are potentially many XBNodes.
	 *
	 * @inheritDoc
	 */
	public final boolean isSingleton() {

		return false;
	}


	/**
	 * No longer supported; caches do not provide a CacheSequence here.
	 *
	 * @inheritDoc
	 */
	public void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert false : "AbstractCache::push(): No longer provides a CacheSequence.";
	}

	/**
	 * Writes code to reset the Cache.
	 *
	 * @param compilerCache the CompilerCache for the current XQuery context
	 * @param byteCodeOutputStream the stream to write the code to
	 *
	 * @inheritDoc
	 */
	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null : "AbstractCache::resetProvider(): compilerCache not initialized.";
		assert byteCodeOutputStream != null : "AbstractCache::resetProvider(): byteCodeOutputStream not initialized.";

		// reset all of the descendent references of this cache
		resetChildren(byteCodeOutputStream, compilerCache);
	}

	/**
	 * Returns a path that reads this cache in the requested input mode. Compatible modes continue
	 * from the root of this cache; incompatible ones get a separate reference through cacheDirect.
	 */
	public Provider indirect(int inputMode, int type, boolean isExactlyOne)
	{
		// firewall against mismatches in input mode
		switch(m_inputMode)
		{
			case InputMode.NAVIGATE_ALL:
				// In mode 0, requests for modes 4 and 0 share the root. Modes 1 and 8 share it
				// only when the cache is a singleton, and isSingleton is always false here.
				if(inputMode != InputMode.NAVIGATE_CONTEXT && inputMode != InputMode.NAVIGATE_ALL
					&& (!isSingleton() || inputMode != InputMode.NAVIGATE_CONTENT && inputMode != InputMode.NAVIGATE_ATOMIZE))
				{
					return cacheDirect(inputMode, type, isExactlyOne);
				}

				break;

			case InputMode.NAVIGATE_CONTENT:
				// Mode 1 is shared with mode 1 requests, and with mode 4 or 0 requests when the
				// root's type is not 1.
				if(inputMode == InputMode.NAVIGATE_CONTENT
					|| (inputMode == InputMode.NAVIGATE_CONTEXT || inputMode == InputMode.NAVIGATE_ALL)
					&& m_root.getType() != 1)
				{
					break;
				}

				return cacheDirect(inputMode, type, isExactlyOne);

			case InputMode.NAVIGATE_CONTEXT:

				if(inputMode == InputMode.NAVIGATE_CONTEXT)
				{
					break;
				}

				// A mode 0 request upgrades a mode 4 cache in place. The root must be told before
				// m_inputMode changes so that both stay in the same mode.
				if(inputMode == InputMode.NAVIGATE_ALL)
				{
					// switch the root over to the requested input mode
					m_root.require(Provider.STORE_ALL);
					m_inputMode = InputMode.NAVIGATE_ALL;
					break;
				}

				// otherwise, we're incompatible and need to create a separate cache reference
				return cacheDirect(inputMode, type, isExactlyOne);

			default:
				// Any other mode is shared only on an exact match.
				if(inputMode != m_inputMode)
				{
					return cacheDirect(inputMode, type, isExactlyOne);
				}
		}

		// compatible input mode: continue from the root of this cache
		return rootIndirect(m_root, inputMode, type, false, false, isExactlyOne);
	}

	protected abstract Cached rootIndirect(Provider root, int inputMode, int type, boolean isAnchored, boolean newPath, boolean isExactlyOne);

	public final MetaReferenceSet getIncluded()
	{
		// Since these are caches and they encapsulate everything between
		// their origins and themselves, everything can and must be included.
		return Refinable.INCLUDE_ALL;
	}

	/**
	 * Direct steps always start a new path, so they get a fresh sequence index unless an equal
	 * reference already exists.
	 */
	public ChildReference direct(CharArrayReference lexical, int axis, int inputMode, MetaReferenceSet included, int staticStepType)
	{
		return createCacheReference(directImpl(lexical, axis, inputMode, included, staticStepType),
					inputMode, staticStepType, true, true);
	}

	/**
	 * @inheritDoc
	 */
	public boolean isSingleBinding()
	{
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isCached()
	{
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public final Refinable getParent()
	{
		return null;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isChildReference()
	{
		return false;
	}

	/**
	 * The list is created on first use, so a cache with no references allocates nothing.
	 */
	public void add(CacheReference reference)
	{
		if(m_references == null)
		{
			m_references = new ArrayList();
		}

		m_references.add(reference);
	}

	/*
	 * @inheritDoc
	 */
	public boolean isRemoved()
	{
		return false;
	}


	/*
	 * @inheritDoc
	 */
	public final Cached checkExisting(boolean isExactlyOne, MetaReferenceSet included, int inputMode)
	{
		if(matches(isExactlyOne, included, inputMode))
		{
			return this;
		}

		for(Iterator it = references(); it.hasNext(); )
		{
			CacheReference reference = (CacheReference)it.next();
			if(reference.isPrime() && reference.matches(isExactlyOne, included, inputMode))
			{
				return reference;
			}
		}

		return null;
	}

	/**
	 * @inheritDoc
	 */
	public int getIndex(boolean fullyResolve)
	{
		// An uncached root, or a call with fullyResolve false, resolves to index 0, which is the
		// root entry.
		return fullyResolve && m_root.isCached() ? ((Cached)m_root).getIndex(fullyResolve) : 0;
	}

	/**
	 * @inheritDoc
	 */
	public  void resetChildren(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		CacheReference reference;
		// Removed references are skipped. Each live one is restarted, repositioned and then asked
		// to reset its own children, so the whole tree below the cache is reset.
		for(Iterator it = references(); it.hasNext(); )
		{
			reference = (CacheReference)it.next();
			if(!reference.isRemoved())
			{
				reference.restart(compilerCache, byteCodeOutputStream);
				reference.resetPosition(compilerCache, byteCodeOutputStream);
				// pseudo-recursive call to descend through to all of the descendents
				reference.resetChildren(byteCodeOutputStream, compilerCache);
			}
		}
	}

	/**
	 * Always false.
	 *
	 * @return false
	 */
	public boolean isTransient()
	{
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean layerOver(Proposition restriction)
	{
		if(m_restrictions == null)
		{
			m_restrictions = new ArrayList();
		}

		m_restrictions.add(restriction);

		return true;
	}

	public final CacheProvider getOriginator()
	{
		return this;
	}


	public final Provider getCached(boolean undoCache, Provider delegate)
	{
		return this;
	}

	public final void unreference(CacheReference reference)
	{
		// A reference lives in at most one of the two lists, so the root list is searched only
		// when the main list did not hold it. It is marked unreferenced either way.
		boolean found = false;

		if(m_references != null)
		{
			found = m_references.remove(reference);
		}

		if(!found & m_rootReferences != null)
		{
			found = m_rootReferences.remove(reference);
		}

		// signify that this element is no longer connected to the steady-state plan
		reference.markAsUnreferenced();
	}

	/**
	 * This implementation returns false.
	 *
	 * @inheritDoc
	 */
	public boolean isLet()
	{
		return false;
	}


	/**
	 * This implementation returns false.
	 *
	 * @inheritDoc
	 */
	public boolean isBound()
	{
		return false;
	}

	/**
	 * Walks m_references first and then m_rootReferences. A missing list is treated as empty, and
	 * a shared empty iterator is returned when both are missing.
	 */
	public final Iterator references()
	{
		if(m_references == null && m_rootReferences == null)
		{
			return NullIterator.getInstance();
		}

		if(m_rootReferences == null)
		{
			return m_references.iterator();
		}

		if(m_references == null)
		{
			return m_rootReferences.iterator();
		}

		return new Iterator()
		{
			private final Iterator m_head = m_references.iterator();
			private Iterator m_it = m_head;

			public boolean hasNext() {

				if(m_it == m_head && !m_it.hasNext())
				{
					m_it = m_rootReferences.iterator();
				}

				return m_it.hasNext();

			}

			public Object next() {

				if(m_it == m_head && !m_it.hasNext())
				{
					m_it = m_rootReferences.iterator();
				}

				return m_it.next();
			}

			public void remove() {
				m_it.remove();
			}
		};
	}

	/**
	 * Returns the input mode associated with this Cached path.
	 *
	 * @return	the input mode
	 */
	public final int getInputMode()
	{
		return m_inputMode;
	}

	/**
	 * @inheritDoc
	 */
	public CacheReference reference(Cached parent, Provider reference, int inputMode, int staticStepType, boolean direct, boolean isExactlyOne)
	{
		// 1. short circuit parent if no change will result anyway
		// 2. if it is a reference, get the prime for the equality test
		Cached checkIn = parent == null || parent == this || parent.getIndex(true) == 0 ? this : (parent.isChildReference() ? ((CacheReference)parent).getPrime() : parent);

		Cached existing = reference.isRefinable() ?
								checkIn.checkExisting(isExactlyOne, ((Refinable)reference).getIncluded(), inputMode) : null;
		int index;
		// An equal existing path donates its index, and the new provider is told it was removed,
		// so both render into one cache slot.
		if(existing != null)
		{
			index = existing.getIndex(false);
			reference.notifyRemoved();
		}
		else
		{
			// The counter starts at -1, so the first new path gets index 0 and later ones get 1,
			// 2, and so on.
			index = ++m_sequenceCount;
		}

		CacheReference child = new CacheReference(this,
			parent,
			index,
			reference,
			inputMode,
			staticStepType,
			direct, isExactlyOne,
			existing);

		// we only actually have children of the cache on the parent
		if(checkIn == this)
		{
			add(child);
			child.markAsReferenced();
		}

		return child;
	}

	/**
	 * This is the number of indices handed out so far. With indices 0 to 3 in use it returns 4,
	 * and before any index is used it returns 0. The value sizes the entry created in cache().
	 */
	public final int getSequenceCount()
	{
		return m_sequenceCount + 1;
	}

	public void notifyRemoved()
	{
		m_isRemoved = true;
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		return m_joinAlgorithm.joinPreamble(compilerCache, byteCodeOutputStream);
	}

	/**
	 * Generates code to clean up this Cache.
	 *
	 * @param compilerCache the CompilerCache for the current XQuery context
	 * @param byteCodeOutputStream the stream to write the code to
	 *
	 * @inheritDoc
	 */
	public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		m_joinAlgorithm.joinCleanup(compilerCache, byteCodeOutputStream);
	}

	public void joinCleanup(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null : "AbstractCache::joinCleanup(): compilerCache not initialized.";
		assert byteCodeOutputStream != null : "AbstractCache::joinCleanup(): byteCodeOutputStream not initialized.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "AbstractCache::joinCleanup(): constantPool not initialized.";

		// Cleanup emits Cache.close on the local variable that holds the cache.
		short classIndex = constantPool.addClass(Cache.CLASS);
		short methodIndex = constantPool.addMethodRef(classIndex, Cache.CLOSE);

		CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));
		byteCodeOutputStream.invokeVirtual(methodIndex);
	}

	public void initialize(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		assert compilerCache != null : "AbstractCache::initialize(): compilerCache not initialized.";
		assert byteCodeOutputStream != null : "AbstractCache::initialize(): byteCodeOutputStream not initialized.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "AbstractCache::initialize(): constantPool not initialized.";

		short classIndex = constantPool.addClass(Cache.CLASS);
		short methodIndex = constantPool.addMethodRef(classIndex, Cache.CONSTRUCTOR);

		// NEW and DUP leave one Cache for the constructor to consume and one for the aStore below.
		byteCodeOutputStream.write(-69); // NEW
		byteCodeOutputStream.appendShort(classIndex);
		byteCodeOutputStream.write(89); // DUP

		// The Cache constructor requires the XQueryContext, so loads it from the method argument.
		CodeGenerator.aLoad(byteCodeOutputStream, (short)1);

		// pushes a unique URI number, or -1 when no unique id is required
		CodeGenerator.pushInteger(requireUniqueId() ? StaticContext.getInstance().getNextURINumber() : -1, byteCodeOutputStream, constantPool);

		byteCodeOutputStream.invokeSpecial(methodIndex);

		// The new Cache is stored in the local variable shared by every other generated call on
		// this cache.
		CodeGenerator.aStore(byteCodeOutputStream, getCacheIndex(compilerCache));
	}

	/**
	 * Pushes a reference to a virtual sequence corresponding to the concrete cache identified by
	 * the <CODE>cacheIndex</CODE> that will be rendered into the supplied <CODE>byteCodeOutputStream</CODE>.
	 *
	 * @param reference the CacheReference for which the virtual sequence will be obtained
	 * @param byteCodeOutputStream the stream to write the code to
	 * @param compilerCache the CompilerCache for the current XQuery context
	 *
	 */
	public void virtualSequence(CacheReference reference, ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		assert compilerCache != null : "AbstractCache::virtualSequence(): compilerCache is null.";
		assert byteCodeOutputStream != null : "AbstractCache::virtualSequence(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "AbstractCache::virtualSequence(): constantPool is null.";

		short classIndex = constantPool.addClass(Cache.CLASS);
		short methodIndex = constantPool.addMethodRef(classIndex, Cache.GET_VIRTUAL_SEQUENCE_ROOT);

		CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));
		// The sequence index and input mode select which virtual sequence of the cache entry is
		// returned.
		CodeGenerator.pushInteger(reference.getIndex(true), byteCodeOutputStream, constantPool);
		CodeGenerator.pushInteger(reference.getInputMode(), byteCodeOutputStream, constantPool);
		byteCodeOutputStream.invokeVirtual(methodIndex);
	} // virtualSequence(CacheReference, ByteCodeOutputStream, CompilerCache)

	public void flush(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		assert compilerCache != null : "AbstractCache::flush(): compilerCache not initialized.";
		assert byteCodeOutputStream != null : "AbstractCache::flush(): byteCodeOutputStream not initialized.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "AbstractCache::flush(): constantPool not initialized.";

		short classIndex = constantPool.addClass(Cache.CLASS);
		short methodIndex = constantPool.addMethodRef(classIndex, Cache.FLUSH);

		CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));
		byteCodeOutputStream.invokeVirtual(methodIndex);
	}

	public void close(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		assert compilerCache != null : "AbstractCache::close(): compilerCache not initialized.";
		assert byteCodeOutputStream != null : "AbstractCache::close(): byteCodeOutputStream not initialized.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "AbstractCache::close(): constantPool not initialized.";

		short classIndex = constantPool.addClass(Cache.CLASS);
		short methodIndex = constantPool.addMethodRef(classIndex, Cache.CLOSE);

		CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));
		byteCodeOutputStream.invokeVirtual(methodIndex);
	}

	/**
	 * Emits the code that moves the current root value into the cache. If there are restrictions,
	 * they are tested first, and a failing value skips the cache.
	 */
	public void cache(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		assert compilerCache != null : "AbstractCache::cache(): compilerCache not initialized.";
		assert byteCodeOutputStream != null : "AbstractCache::cache(): byteCodeOutputStream not initialized.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "AbstractCache::cache(): constantPool not initialized.";

		// This method reference turns each restriction result into a boolean for the IFNE tests
		// emitted in restrict.
		short contextFindClassIndex = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
		short contextFindMethodIndex = constantPool.addMethodRef(contextFindClassIndex, XMLTypes.GET_BOOLEAN_VALUE);

		short methodIndex;
		short classIndex = constantPool.addClass(Cache.CLASS);
		IntStack forwardJumps = new IntStack();

		boolean restrictive = m_restrictions != null;
		short cacheIndex = getCacheIndex(compilerCache);

		// A cache over a non-transient cache shadows it instead of copying its values.
		if(!willShadow())
		{
			// If this cache is not successive downstream from another, then the result of
			// the cache will need to be rendered into the cache for later reference.

			if (restrictive)
			{
				restrict(m_root, forwardJumps, m_restrictions, byteCodeOutputStream, compilerCache, contextFindMethodIndex);
			}

			methodIndex = constantPool.addMethodRef(classIndex, Cache.CREATE_CACHE_ENTRY);
			short renderMethodIndex = constantPool.addMethodRef(classIndex, Cache.RENDER);

			CodeGenerator.aLoad(byteCodeOutputStream, cacheIndex);
			// The root value is already on the stack. These two instructions leave the Cache below
			// the root and two copies above it, so that createCacheEntry can consume one copy
			// together with the count.
			byteCodeOutputStream.write(90); // DUP_X1
			byteCodeOutputStream.write(89); // DUP

			CodeGenerator.pushInteger(getSequenceCount(), byteCodeOutputStream, constantPool);
			byteCodeOutputStream.invokeVirtual(methodIndex);

			// rearrange the stack so the cache, the root and the new entry are in place
			// for rendering the root into the cache.
			byteCodeOutputStream.write(91); // DUP_X2
			byteCodeOutputStream.write(87); // POP
			byteCodeOutputStream.write(95); // SWAP
			CodeGenerator.pushInteger(getInputMode(), byteCodeOutputStream, constantPool);
			// Index 0 is the root path. The references rendered below use their own non-zero
			// indices.
			byteCodeOutputStream.write(3); // ICONST_0
			byteCodeOutputStream.invokeVirtual(renderMethodIndex);

			// Every live reference is rendered into the same entry before endCacheEntry closes it.
			for (Iterator it = references(); it.hasNext(); )
			{
				CacheReference reference = (CacheReference)it.next();
				if(!reference.isRemoved())
				{
					initializeReference(reference, byteCodeOutputStream, compilerCache, renderMethodIndex, contextFindMethodIndex);
				}
			}

			// Root references are not rendered themselves. Only their live children are.
			if(m_rootReferences != null)
			{
				Iterator rootRefs = m_rootReferences.iterator();
				while(rootRefs.hasNext())
				{
					CacheReference rootRef = (CacheReference)rootRefs.next();
					Iterator rootChildRefs = rootRef.references();
					while(rootChildRefs.hasNext())
					{
						CacheReference rootChildRef = (CacheReference)rootChildRefs.next();
						if(!rootChildRef.isRemoved())
						{
							initializeReference(rootChildRef, byteCodeOutputStream, compilerCache, renderMethodIndex, contextFindMethodIndex);
						}
					}
				}
			}

			methodIndex = constantPool.addMethodRef(classIndex, Cache.END_CACHE_ENTRY);

			// ICONST_1 represents a boolean value for 'true' on the operand stack
			byteCodeOutputStream.write(4);
			byteCodeOutputStream.invokeVirtual(methodIndex);
		}
		else
		{
			// Otherwise, when the root of the cache is a cache, the root of the cache is used as
			// the basis for the construction of an equivalent virtual sequence, and shadow mode
			// is engaged to reuse the data.
			methodIndex = constantPool.addMethodRef(classIndex, Cache.SHADOW);

			short castClassIndex = constantPool.addClass(CacheSequence.CLASS);

			if(restrictive)
			{
				restrict(m_root, forwardJumps, m_restrictions, byteCodeOutputStream, compilerCache, contextFindMethodIndex);
			}

			CodeGenerator.aLoad(byteCodeOutputStream, cacheIndex);

			// The stack now holds the root value and then the Cache. SWAP makes the Cache the
			// receiver of shadow, and the root value is cast to CacheSequence as its argument.
			byteCodeOutputStream.write(95); // SWAP
			byteCodeOutputStream.checkCast(castClassIndex);
			byteCodeOutputStream.invokeVirtual(methodIndex);
		}

	}

	/**
	 * Tests whether or not this Cache merely shadows another Cache.  If the underlying provider
	 * of this Cache is itself a non-transient Cache, then this Cache shadows the other Cache.
	 *
	 * @return	true if the provider of this Cache is itself a non-transient Cache, otherwise false
	 */
	public boolean willShadow()
	{
		// Shadowing needs the root to be cached, its base to be cached, and the root not to be
		// transient.
		return m_root.isCached() && m_root.getBase().isCached() && !((Cached)m_root).isTransient();
	}

	/**
	 * Returns the index of the local variable in which the Cache is stored, allocating one
	 * on first use.
	 *
	 * @param compilerCache the CompilerCache for the current XQuery context.
	 *
	 * @return the local variable index
	 */
	public short getCacheIndex(CompilerCache compilerCache)
	{
		// Index 0 means no local variable has been assigned yet, so one is taken from the
		// CompilerCache on first use and then reused.
		if(m_cacheIndex <= 0)
				{
					m_cacheIndex = compilerCache.useFreeLocalIndex();
				}

		return m_cacheIndex;
	}

	public final Provider getProvider()
	{
		return m_root;
	}

	public boolean wasRemoved()
	{
		return m_isRemoved;
	}

	public boolean requireUniqueId()
	{
		return m_requireUniqueId;
	}

	/**
	 * Checks whether or not the supplied presumed CacheReference should be rendered into the plan.
	 *
	 * @param reference the presumed CacheReference to be tested.
	 * @return true, if <CODE>reference</CODE> has not been found to be a duplicate of another
	 *			CacheReference and participates in the plan by itself or through an inherited reference,
	 *			otherwise false.
	 */
	protected static final boolean isRenderedInPlan(CacheReference reference)
	{
		// A reference renders only if it is prime. It must also either have a non-zero index or be
		// direct.
		return reference.isPrime() && ((reference.getIndex(true) != 0) || reference.isDirect());
	}

	/**
	 * Tests whether this cache itself matches the requested cardinality, inclusion set and input mode.
	 */
	private final boolean matches(boolean isExactlyOne, MetaReferenceSet included, int inputMode)
	{
		return isExactlyOne() == isExactlyOne
		&& getIncluded().equals(included)
		&& getInputMode() == inputMode;
	}

	/**
	 * Emits the code that renders one reference, and then its children and inherited references,
	 * into the current cache entry. If the reference's value is empty, nothing is rendered.
	 */
	protected void initializeReference(CacheReference reference,
					ByteCodeOutputStream byteCodeOutputStream,
					CompilerCache compilerCache,
					short renderMethodIndex,
					short contextFindMethodIndex)
	{
		assert !reference.isRemoved();

		int index = reference.getIndex(true);
		// Duplicates and index-0 non-direct references render nothing here, so none of their code
		// is emitted.
		if(!isRenderedInPlan(reference))
		{
			return;
		}

		assert compilerCache != null : "AbstractCache::initializeReference(): compilerCache is null.";
		assert byteCodeOutputStream != null : "AbstractCache::initializeReference(): byteCodeOutputStream is null.";

		Provider sub = reference.getCached(false, null);

		int renderEnd = 0;
		boolean passEmpty = false;
		boolean needsParent = (sub instanceof AbstractReference) && ((AbstractReference)sub).isDirect();

		// direct references need a parent operand and a flag pushed before installation
		if (needsParent)
		{
			// Direct references take a null parent and a true flag as operands. passEmpty(true) is
			// set only for the install call, and the previous value is restored right after it.
			byteCodeOutputStream.write(1); // ACONST_NULL
			byteCodeOutputStream.write(4); // ICONST_1

			// The previous passEmpty state of the AbstractReference is saved.
			passEmpty = ((AbstractReference)sub).passEmpty(true);
		}

		sub.install(compilerCache, byteCodeOutputStream);

		if (needsParent)
		{
			((AbstractReference)sub).passEmpty(passEmpty);
		} // end if AbstractReference

		// Install leaves a flag above the value. A zero flag means there is no value, so the value
		// is popped and the whole rendering is skipped.
		byteCodeOutputStream.write(-102); // IFNE
		int notEmptyLabel = byteCodeOutputStream.leap();

		byteCodeOutputStream.write(87); // POP

		byteCodeOutputStream.write(-89); // GOTO
		renderEnd = byteCodeOutputStream.leap();

		byteCodeOutputStream.land(notEmptyLabel);

		List restrictions;
		Iterator it;
		boolean isRestricted = (restrictions = reference.getRestrictions()) != null;

		if(isRestricted)
		{
			// m_jumps is reused between calls and cleared before each restricted reference.
			if(m_jumps == null)
			{
				m_jumps = new IntStack();
			}
			else
			{
				m_jumps.clear();
			}

			restrict(sub, m_jumps, restrictions, byteCodeOutputStream, compilerCache, contextFindMethodIndex);
		}

		// The Cache is swapped below the value, and the mode and index are pushed, which gives
		// render the operand order (value, input mode, index).
		CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));

		byteCodeOutputStream.write(95); // SWAP

		CodeGenerator.pushInteger(reference.getInputMode(), byteCodeOutputStream, compilerCache.getConstantPool());

		CodeGenerator.pushInteger(index, byteCodeOutputStream, compilerCache.getConstantPool());
		byteCodeOutputStream.invokeVirtual(renderMethodIndex);

		for(it = reference.references(); it.hasNext();)
		{
			CacheReference next = (CacheReference)it.next();
			if(next.isRemoved())
			{
				continue;
			}

			initializeReference(next, byteCodeOutputStream, compilerCache,renderMethodIndex,contextFindMethodIndex);
		}

		for(it = reference.inheritedReferences(); it.hasNext(); )
		{
			CacheReference next = (CacheReference)it.next();
			if(next.isRemoved())
			{
				continue;
			}

			// An inherited child reference is re-parented to this reference's provider before it
			// is rendered, so its code reads from the right source.
			Provider nextUncached = next.getCached(false, null);
			if(nextUncached.isRefinable() && ((Refinable)nextUncached).isChildReference())
			{
				((ChildReference)nextUncached).setParent((Refinable)reference.getCached(false, null));
			}
			initializeReference(next, byteCodeOutputStream, compilerCache,renderMethodIndex,contextFindMethodIndex);
		}

		// non-root references jump back to their own control point
		if (index != 0)
		{
			byteCodeOutputStream.write(-89); // GOTO
			sub.takeControl(byteCodeOutputStream);
		}

		// the empty case jumps to here
		byteCodeOutputStream.land(renderEnd);
	} // initializeReference(CacheReference, ByteCodeOutputStream, CompilerCache, short, short)


	/**
	 * Emits the tests for restrictions that are grouped into or-groups. Restrictions must be
	 * sorted by ascending or-group, because a group start is detected by the group number rising.
	 */
	protected void restrict(Provider root, IntStack forwardJumps,
							List restrictions,
							ByteCodeOutputStream byteCodeOutputStream,
							CompilerCache compilerCache,
							short contextFindMethodIndex)
	{
		int lastOrGroup;
		if(m_first == null)
		{
			m_first = new BitVector();
		}
		else
		{
			m_first.clear();
		}

		int count = restrictions.size();

		// get first occurrence of all or-groups
		lastOrGroup = -1;
		// Marks the first restriction of each group. For example, groups 0,0,1,1,2 mark positions
		// 0, 2 and 4.
		for(int i = 0; i < count; i++)
		{
			Proposition prop = (Proposition) restrictions.get(i);
			if(lastOrGroup < prop.getOrGroup())
			{
				m_first.set(i);
				lastOrGroup = prop.getOrGroup();
			}
		}

		BitVector.Iterator it = m_first.iterator();
		// Group starts are read ahead by one. The first call returns the start of the first group,
		// and the second gives the start of the following group, which is where a failing test
		// jumps. With marks 0, 2 and 4 that is position 2.
		int orGroupStart = it.next();
		// skip the start of the first or-group; use the start of the following one
		orGroupStart = it.next();

		for(int i = 0; i < count; i++)
		{
			Restrict next = (Restrict) restrictions.get(i);
			Proposition nextProp = i + 1 < count ? (Proposition)restrictions.get(i + 1) : null;

			ConcreteCounter counter = null;
			PlanStep step = next.next();
			while(step != null)
			{
				if(!step.isLogical())
				{
					// A single-disposition step at the end of the chain is held back and installed
					// only after the test has passed.
					if(step.getDisposition() == Disposition.CONCRETE_COUNTER && step.next() == null)
					{
						counter = (ConcreteCounter)step;
					}
					else
					{
						if(Debug.DEBUG)
						{
							Debug.render(compilerCache, byteCodeOutputStream, byteCodeOutputStream.size());
						}

						((PhysicalStep) step).install(compilerCache, byteCodeOutputStream);
					}
				}
				step = step.next();
			}

			// for now, all requests to the cache are filtered going into the cache
			byteCodeOutputStream.invokeVirtual(contextFindMethodIndex);

			lastOrGroup = next.getOrGroup();

			// Failing the last restriction gives up on the value and returns control to the root.
			if(nextProp == null)
			{
				// that we were still alive is an indication that we made it
				byteCodeOutputStream.write(-102); // IFNE
				int jmpstart = byteCodeOutputStream.leap();

				byteCodeOutputStream.write(87); // POP
				byteCodeOutputStream.write(-89); // GOTO

				// on failure, hand control back to the root
				root.takeControl(byteCodeOutputStream);

				byteCodeOutputStream.land(jmpstart);
			}
			else if(lastOrGroup < nextProp.getOrGroup())
			{
				// continue executing with next restriction
				byteCodeOutputStream.write(-102); // IFNE
				forwardJumps.push(byteCodeOutputStream.leap());
				orGroupStart = it.next();
			}
			else
			{
				// that we were still alive is an indication that we made it
				byteCodeOutputStream.write(-102); // IFNE
				int jmpstart = byteCodeOutputStream.leap();

				// The next or-group tests the same value, so only the way back to the root drops it.
				if(orGroupStart == -1)
				{
					byteCodeOutputStream.write(87); // POP
				}
				byteCodeOutputStream.write(-89); // GOTO

				// go with the start of the next or-group
				// if there wasn't one, just go with the root
				if(orGroupStart != -1)
				{
					((PhysicalStep)((Restrict)restrictions.get(orGroupStart)).next()).takeControl(byteCodeOutputStream);
				}
				else
				{
					root.takeControl(byteCodeOutputStream);
				}

				byteCodeOutputStream.land(jmpstart);
			}

			if(counter != null)
			{
				counter.markAsPushed();
				counter.install(compilerCache, byteCodeOutputStream);
				counter = null;
			}

			if(Debug.DEBUG)
			{
				Debug.render(compilerCache, byteCodeOutputStream, byteCodeOutputStream.size());
			}
		}

		// An or-group that passed jumps here, where the value is cached like one that passed the
		// last restriction.
		while(!forwardJumps.isEmpty())
		{
			byteCodeOutputStream.land(forwardJumps.pop());
		}
	}

	/**
	 * Creates a separate path off the root for a mode that cannot share the root path.
	 */
	protected Provider cacheDirect(int inputMode, int type, boolean isExactlyOne)
	{
		return createCacheReference(indirectImpl(inputMode, type, isExactlyOne),
			inputMode, type, false, true);
	}

	public CacheReference createCacheReference(Provider provider, int inputMode, int type, boolean isDirect, boolean newPath)
	{
		Cached existing = null;
		if(provider.isRefinable())
		{
			existing = checkExisting(provider.isExactlyOne(), ((Refinable)provider).getIncluded(), inputMode);
		}

		int index;
		if(existing != null)
		{
			index = existing.getIndex(false);
			// A new path that an equal one serves is never rendered, so, as in reference(), its
			// provider is told it was removed.
			if(newPath) provider.notifyRemoved();
		}
		else
		{
			// Root paths share index 0 and do not advance the counter. The one exception is the
			// very first index handed out, where the counter moves from -1 to 0.
			index = newPath || m_sequenceCount == -1 ? ++m_sequenceCount : 0;
		}

		CacheReference reference = new CacheReference(this, isDirect ? this : null, index,
						provider, inputMode,
						type, isDirect,
						provider.isExactlyOne(),
						existing
						);

		// New paths are referenced from this cache directly. The others go to m_rootReferences,
		// and cache() renders only their children.
		if(newPath)
		{
			if(m_references == null)
			{
				m_references = new ArrayList();
			}

			m_references.add(reference);
			reference.markAsReferenced();
		}
		else
		{
			if(m_rootReferences == null)
			{
				m_rootReferences = new ArrayList();
			}
			m_rootReferences.add(reference);
		}

		return reference;
	}

	/**
	 * The join algorithm starts as this cache itself. Whether a unique id is required starts from
	 * the static context setting and can later be switched on by require(5).
	 */
	protected AbstractCache(CharArrayReference qname, Provider root, int inputMode)
	{
		super(qname);

		assert root != null : "AbstractCache(): root is null.";
		m_root = root;
		m_inputMode = inputMode;
		// -1 means no sequence index has been handed out yet.
		m_sequenceCount = -1;
		m_requireUniqueId = StaticContext.getInstance().getUseCacheProxy();
		m_joinAlgorithm = this;
		m_isRemoved = false;
	}

	protected abstract Provider indirectImpl( int inputMode, int type, boolean isExactlyOne);

	protected abstract ChildReference directImpl(CharArrayReference qname, int axis, int inputMode, MetaReferenceSet included, int staticStepType);

	/** The Cached subtree upon which to base this cached sequence. */
	protected Provider m_root;

	/**
	 * The local variable index of the Cache associated with this AbstractCache.
	 * This is lazily initialized, a value of 0 indicates that the local variable index has not been assigned yet.
	 */
	private short m_cacheIndex;

	/** The mode in which the cached nodes are input into the cache. */
	protected int m_inputMode;

	/** Maximum index of possible elements in the cache. */
	protected int m_sequenceCount;

	/** References based off of the origin path of the cache. */
	protected ArrayList m_references;

	/**
	 * Set of restrictions that must lay along the entering path into this cache.
	 */
	private List m_restrictions;

	/** Bitvector representation of the beginnings of the all of the or-groups.*/
	private BitVector m_first;

	/** Keeps track of forward jumps. */
	private IntStack m_jumps;

	/** Identifies whether or not the cache requires an associated unique identifier. */
	protected boolean m_requireUniqueId;

	/**
	 * The object using this Cache that implements JoinAlgorithm.
	 * It defaults to this.
	 */
	protected JoinAlgorithm m_joinAlgorithm;

	/** Tracks whether or not this cache has been removed as part of the optimization process. */
	protected boolean m_isRemoved;

	/**
	 * References relating directly to the root of this cache.
	 */
	protected List m_rootReferences;
}

// class AbstractCache
