/*
 * Generates JVM bytecode for a hash join over a for clause in one of two modes. In standalone mode
 * m_shared is null and the hash is built here from m_cacheJoin's source. In shared mode an
 * originating join owns the hash and m_shared only scans it. joinRender must run before
 * joinPreamble, because rendering takes the local flag slot that the preamble zeroes. The rendered
 * code tests that flag so the hash is built only on the first entry. joinCleanup releases what
 * standalone mode acquired; a global hash is handed back to the index registry at run time through
 * releaseGlobalConstruct.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.shared.IndexLock;
import com.drabenix.xquery.join.hash.DeepHashJoinCursor;
import com.drabenix.xquery.join.hash.HashJoin;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.test.XQueryTestOptions;

/*
 * Hash join algorithm; <i>extends</i> {@link AbstractHash}. Hash mode is
 * determined by whether we are using a shared or owned (private) CacheJoin.
 */
public class ForHashAlgorithm extends AbstractHash {

	// local variable slot holding the state flag that guards the one-time
	// setup code
	protected short m_flagIndex;

	// to hold the delivering and receiving CacheJoins.
	private CacheJoin m_cacheJoin;
	/**
	 * Join scanned in shared mode. Null selects standalone mode throughout the class; when it is
	 * set, m_cacheJoin is the originator that owns the hash.
	 */
	private CacheJoin m_shared;

	// cached HashOptions parameters
	private final HashOptions m_hashOptions;

	/**
	 * Constant pool class entry that owns the static releaseGlobalConstruct call emitted by
	 * joinCleanup.
	 */
	private static final ClassInfo CLASS = new ClassInfo(
		classForName("com.drabenix.xquery.plan.physical.join.ForHashAlgorithm"));

	/**
	 * Method reference for releaseGlobalConstruct, a static method taking one HashJoin and
	 * returning void.
	 */
	private static final MethodInfo RELEASE_GLOBAL_CONSTRUCT = new MethodInfo(
		classForName("com.drabenix.xquery.plan.physical.join.ForHashAlgorithm"), "releaseGlobalConstruct",
		new Class[] { classForName("com.drabenix.xquery.join.hash.HashJoin") }, Void.TYPE);

	/**
	 * Standalone mode. When the options carry an identifier, toBeHashed must be a CacheReference,
	 * and its cached provider is hashed instead; otherwise toBeHashed is hashed as given.
	 */
	public ForHashAlgorithm(
		CacheJoin cacheJoin,
		Provider toBeHashed,
		Provider toBeMatched,
		PhysicalStep firstStep,
		CharSequence lexical,
		Compare comparison,
		HashOptions hashOptions) {
		this(
			cacheJoin,
			null,
			(hashOptions.getIdentifier() == null)
				? toBeHashed
				: ((CacheReference) toBeHashed).getCached(true, null),
			toBeMatched,
			firstStep,
			lexical,
			comparison,
			hashOptions);
	}

	/**
	 * Shared mode. Both providers must be CacheJoin instances or the casts throw
	 * ClassCastException. Nothing is hashed locally, so toBeHashed is null.
	 */
	public ForHashAlgorithm(
		CacheProvider originator,
		CacheProvider localProvider,
		Provider toBeMatched,
		PhysicalStep firstStep,
		CharSequence lexical,
		Compare comparison,
		HashOptions hashOptions) {
		this(
			(CacheJoin) originator,
			(CacheJoin) localProvider,
			null,
			toBeMatched,
			firstStep,
			lexical,
			comparison,
			hashOptions);
	}

	private ForHashAlgorithm(
		CacheJoin cacheJoin,
		CacheJoin sharedJoin,
		Provider toBeHashed,
		Provider toBeMatched,
		PhysicalStep firstStep,
		CharSequence lexical,
		Compare comparison,
		HashOptions hashOptions) {
		super(
			toBeHashed,
			toBeMatched,
			firstStep,
			comparison,
			lexical,
			hashOptions.isShallow());
		
		m_cacheJoin = cacheJoin;
		m_shared = sharedJoin;
		m_hashOptions = hashOptions;

		// Shallow mode converts the shared join as well as m_cacheJoin, so both joins of a shared
		// pair use the same hash form.
		if (m_isShallow) {
			m_cacheJoin.convertToShallowHashJoin();
			if (m_shared != null) {
				m_shared.convertToShallowHashJoin();		
			}	
		}
	}
	
	public ByteCodeOutputStream joinRender(
			CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream) {
		
		assert compilerCache != null : "ForHashAlgorithm::joinRender(): compilerCache is null.";
		assert byteCodeOutputStream != null : "ForHashAlgorithm::joinRender(): byteCodeOutputStream is null.";
		
		// Locals are allocated before either render path; each path then takes its flag slot from
		// the same compiler cache.
		allocateLocals(compilerCache);
		
		if (m_shared != null) {
			renderShared(compilerCache, byteCodeOutputStream);	
		}
		else {
			renderStandalone (compilerCache,  byteCodeOutputStream);
		}	
		
		return byteCodeOutputStream;
	}
	
	public ByteCodeOutputStream joinPreamble(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream) {
		
		assert compilerCache != null : "ForHashAlgorithm::joinPreamble(): compilerCache is null.";
		assert byteCodeOutputStream != null : "ForHashAlgorithm::joinPreamble(): byteCodeOutputStream is null.";

		if (m_shared != null) {
			preambleShared(compilerCache, byteCodeOutputStream);	
		}
		else {
			preambleStandalone (compilerCache,  byteCodeOutputStream);
		}
	
		return byteCodeOutputStream;
	}
	
	public void joinCleanup(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream) {

		// Only standalone mode releases a hash. A global hash goes back to the registry through a
		// generated static call, and a private one is cleaned by the superclass. In shared mode
		// only the scanned source is cleaned up.
		if (m_shared == null) {
			if (m_hashOptions.isGlobal()) {
				ConstantPool pool = compilerCache.getConstantPool();	
				short classIndex = pool.addClass(CLASS);
				short release = pool.addMethodRef(classIndex, RELEASE_GLOBAL_CONSTRUCT);
		
				pushHashJoin(byteCodeOutputStream);
				// The cast makes the stack value match releaseGlobalConstruct's HashJoin parameter
				// for the invokestatic below.
				byteCodeOutputStream.checkCast(
					pool.addClass(HashJoin.CLASS));
				byteCodeOutputStream.invokeStatic(release);
			}
			else {
				super.joinCleanup(compilerCache, byteCodeOutputStream);
			}
		
			m_cacheJoin.m_source.cleanUp(compilerCache, byteCodeOutputStream);	
		}
		else {
			m_shared.m_source.cleanUp(compilerCache, byteCodeOutputStream);
		}
	}
	
	/*
	 * Returns the appropriate provider depending on hash mode.
	 */
	protected Provider getPrimeHash() {
		// In shared mode no hash is built here, so the prime hash comes from the originating join.
		return (m_shared != null) ? m_cacheJoin.getPrimeHash() : super.getPrimeHash();
	}
	
	/**
	 * Run-time helper called from generated cleanup code. It releases the hash join from the
	 * current dynamic context's index registry.
	 */
	public static final void releaseGlobalConstruct(HashJoin hashJoin) {
		DynamicContext.getInstance().getIndexRegistry().release(hashJoin);
	}
		
	private void preambleStandalone(CompilerCache compilerCache,  ByteCodeOutputStream byteCodeOutputStream) {
		
		// renderStandalone sets m_flagIndex, so joinRender must already have run.
		assert m_flagIndex > 0 : "ForHashAlgorithm::preambleStandalone(): m_flagIndex is not initialized.";

	  initialize(byteCodeOutputStream, compilerCache, m_hashOptions.isGlobal());
		
		// setupBasisCache leaves the scan sequence on the operand stack, and the aStore below
		// takes it into the sequence slot.
		setupBasisCache(m_cacheJoin, compilerCache, byteCodeOutputStream);
	  
		  // only do profiling if we're told to do so
		  Boolean hashProfiling = XSDBoolean.parse(
		    StaticContext.getInstance().getOption(
		        XQueryTestOptions.HASH_PROFILING), false);
		
		  // Profiling is enabled only when the option parses to true; a null result leaves it off.
		  if (hashProfiling != null && hashProfiling.booleanValue()) {
		    enableProfiling(compilerCache, byteCodeOutputStream);
		  }
		
		  // store the scan sequence in its slot
		  CodeGenerator.aStore(byteCodeOutputStream, m_cacheJoin.getSequenceIndex(compilerCache));
	
		  // iconst_0
		  byteCodeOutputStream.write(3);
		  // The flag starts at zero, so the first entry into the rendered code builds the hash.
		  CodeGenerator.iStore(byteCodeOutputStream, m_flagIndex);
	}

	
	private void renderStandalone(CompilerCache compilerCache,  ByteCodeOutputStream byteCodeOutputStream) {
		
		ConstantPool constantPool = compilerCache.getConstantPool();

		final boolean isGlobal = m_hashOptions.isGlobal();
					
		// allocate local
	  m_flagIndex = compilerCache.useFreeLocalIndex();
		// A nonzero flag means the hash is already built, so control jumps straight to reset and
		// matching at noCache.
		CodeGenerator.iLoad(byteCodeOutputStream, m_flagIndex);
		// ifne
		byteCodeOutputStream.write(-102);
		int noCache = byteCodeOutputStream.leap();
	
		beginMapping(compilerCache, byteCodeOutputStream);

		// global hashes advance the flag during locking below
		if (!isGlobal) {
			// The flag becomes 1 as soon as building starts, so a later entry skips the build.
			byteCodeOutputStream.increment(m_flagIndex, 1);					
		}

		// The code after install expects two stack values from it: an int on top that ends the
		// loop when zero, and an item beneath it.
		m_cacheJoin.m_source.install(compilerCache, byteCodeOutputStream);
	
		short shallowLock = -1;
		int noLock = -1;
		
		if (isGlobal) {
	    // If this point is reached again with the flag already set, the lock is not taken a second
	    // time.
	    CodeGenerator.iLoad(byteCodeOutputStream, m_flagIndex);
	    // ifne
	    byteCodeOutputStream.write(-102);
	    int overLock = byteCodeOutputStream.leap();

	    byteCodeOutputStream.increment(m_flagIndex, 1);
			
			shallowLock = constantPool.addClass(IndexLock.CLASS);
			short tryLock = constantPool.addMethodRef(shallowLock, IndexLock.LOCK);
			CodeGenerator.aLoad(byteCodeOutputStream, getGlobalHashLockIndex(compilerCache));
			byteCodeOutputStream.invokeVirtual(tryLock);
		
		  // ifne
		  byteCodeOutputStream.write(-102);
		  // A nonzero lock result goes on to build the hash. A zero result discards both values
		  // from install and jumps past building and unlocking to endMapping.
		  int noConstruct = byteCodeOutputStream.leap();
	
		  // pop2
		  byteCodeOutputStream.write(88);
		  // goto
		  byteCodeOutputStream.write(-89);
		  noLock = byteCodeOutputStream.leap();
		
			byteCodeOutputStream.land(noConstruct);
			
			byteCodeOutputStream.land(overLock);
		}
		
	  // ifeq
	  byteCodeOutputStream.write(-103);
	  // A zero int ends the loop at stableValue. Otherwise the item is cached (deep) or dropped
	  // (shallow), mapped, and control goes back to the source for the next item.
	  int stableValue = byteCodeOutputStream.leap();

	  if (!m_isShallow) {
			m_cacheJoin.cache(byteCodeOutputStream, compilerCache);
	  }
	  else {
            // pop
	    byteCodeOutputStream.write(87);
	  }	  
	  
	  map(byteCodeOutputStream, compilerCache);
	  
	  // goto
	  byteCodeOutputStream.write(-89);

	  // takeControl supplies the goto's target, which closes the build loop.
	  m_cacheJoin.m_source.takeControl(byteCodeOutputStream);

	  byteCodeOutputStream.land(stableValue);
  
	  // pop
	  byteCodeOutputStream.write(87);

	  // Release the global locks
	  if (isGlobal) {
		  // After building, the global flag reaches 2 and the lock is released with argument 1.
		  // The failed-lock path lands after this release, so it never unlocks.
		  short releaseLock = constantPool.addMethodRef(shallowLock, IndexLock.UNLOCK);
		  byteCodeOutputStream.increment(m_flagIndex, 1);
		  CodeGenerator.aLoad(byteCodeOutputStream, getGlobalHashLockIndex(compilerCache));
		  // iconst_1
		  byteCodeOutputStream.write(4);
		  byteCodeOutputStream.invokeVirtual(releaseLock);
		  
		  byteCodeOutputStream.land(noLock);
	  }

	  endMapping(compilerCache, byteCodeOutputStream);
	
	  if (m_isShallow) {
	    // A shallow hash opens its cursor once building ends; deep mode opened it in
	    // setupBasisCache.
	    openCursor(compilerCache, byteCodeOutputStream);
	  }
	
	  // Every entry, first or later, continues here to reset the scan, match, and set the entry
	  // point for fetching the next item.
	  byteCodeOutputStream.land(noCache);

	  m_cacheJoin.reset(compilerCache, byteCodeOutputStream);

	  // handle match
	  match(byteCodeOutputStream, compilerCache);
	
	  // enter return cycle
	  target(byteCodeOutputStream, compilerCache);

	  m_cacheJoin.setEntryPoint(byteCodeOutputStream, compilerCache);

	  m_cacheJoin.next(byteCodeOutputStream, compilerCache);

	}
	
	private void preambleShared(CompilerCache compilerCache,  ByteCodeOutputStream byteCodeOutputStream) {
		// The originator is passed to initialize, while the basis cache and sequence slot come
		// from the shared join.
		initialize(byteCodeOutputStream, compilerCache, m_cacheJoin, m_hashOptions.isGlobal());
		setupBasisCache(m_shared, compilerCache, byteCodeOutputStream);
		
		CodeGenerator.aStore(byteCodeOutputStream, m_shared.getSequenceIndex(compilerCache));
		// iconst_0
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_flagIndex);			
	}
	
	private void renderShared(CompilerCache compilerCache,  ByteCodeOutputStream byteCodeOutputStream) {
		assert m_shared != null : "ForHashAlgorithm::renderShared(): no shared hash.";
		
		// The same first-entry flag guard as standalone mode, but with no mapping or locking: only
		// the shared source is installed, and its two stack values are discarded.
		m_flagIndex = compilerCache.useFreeLocalIndex();
		CodeGenerator.iLoad(byteCodeOutputStream, m_flagIndex);
		// ifne
		byteCodeOutputStream.write(-102);
		int noInit = byteCodeOutputStream.leap();
		
		byteCodeOutputStream.increment(m_flagIndex, 1);
		
		m_shared.m_source.install(compilerCache, byteCodeOutputStream);
		// pop2
		byteCodeOutputStream.write(88);
		
		if (m_isShallow) {
			openCursor(compilerCache, byteCodeOutputStream);
		}

		byteCodeOutputStream.land(noInit);
		
		// Each entry resets and iterates through m_shared rather than m_cacheJoin.
		m_shared.reset(compilerCache, byteCodeOutputStream);
		
		// handle match
		match(byteCodeOutputStream, compilerCache);
	
		// enter return cycle
		target(byteCodeOutputStream, compilerCache);

		m_shared.setEntryPoint(byteCodeOutputStream, compilerCache);

		m_shared.next(byteCodeOutputStream, compilerCache);		
	}
	
	protected void pushScanSequence(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		if (m_shared != null) {
			// Pushes the source reference of whichever join is scanned in the current mode.
			m_shared.m_source.reference(byteCodeOutputStream, compilerCache);
		}
		else {
			m_cacheJoin.m_source.reference(byteCodeOutputStream, compilerCache);
		}
	}
	
	protected CharArrayReference getIdentity() {
		// A null identifier is what makes the first constructor hash toBeHashed directly instead
		// of its cached provider.
		return m_hashOptions.getIdentifier();
	}
	
	
	private final void setupBasisCache(CacheJoin cacheJoin, CompilerCache compilerCache,
	    ByteCodeOutputStream byteCodeOutputStream) {

		// The cache slot, join index and input mode come from m_cacheJoin in both modes; only the
		// shallow branch uses the cacheJoin argument.
		short cacheIndex = m_cacheJoin.getCacheIndex(compilerCache);
		
		pushHashJoin(compilerCache, byteCodeOutputStream);
	  
	  // The hash join is stored in the cache slot first, so the deep branch can reload it.
	  CodeGenerator.aStore(byteCodeOutputStream, cacheIndex);
	  
	  
	  // Deep mode opens the cursor, then calls the cache's reentrant virtual-sequence-root method
	  // with the join index, the cursor's cache descriptor and the input mode. The preamble stores
	  // the result as the scan sequence. Shallow mode pushes the source reference for that slot
	  // instead.
	  if (!m_isShallow) {
		  ConstantPool constantPool = compilerCache.getConstantPool();
		  short cacheClass = constantPool.addClass (Cache.CLASS);
		  short setCacheInputMode = constantPool.addMethodRef (cacheClass, Cache.GET_VIRTUAL_SEQUENCE_ROOT_REENTRANT);
		  short cursorClass = constantPool.addClass(
		      DeepHashJoinCursor.CLASS);
		  short getCacheDescriptor = constantPool.addMethodRef(cursorClass,
		      DeepHashJoinCursor.GET_CACHE_DESCRIPTOR);

		  openCursor(compilerCache, byteCodeOutputStream);
		  CodeGenerator.aLoad(byteCodeOutputStream, cacheIndex);

		  CodeGenerator.pushInteger(m_cacheJoin.getIndex(true), byteCodeOutputStream,
		    constantPool);
		  pushHashCursor(compilerCache, byteCodeOutputStream);
		  byteCodeOutputStream.checkCast(cursorClass);
		  byteCodeOutputStream.invokeVirtual(getCacheDescriptor);
		  CodeGenerator.pushInteger(m_cacheJoin.getInputMode(), byteCodeOutputStream,
		    constantPool);
		  byteCodeOutputStream.invokeVirtual(setCacheInputMode);
	  }
	  else {
            // load the source provider
		  cacheJoin.m_source.reference(byteCodeOutputStream, compilerCache);		 
        }	  
	}
	
	protected boolean isShared() {
		return m_cacheJoin.isShared();
	}

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the static field
     * initializers can call this method.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
