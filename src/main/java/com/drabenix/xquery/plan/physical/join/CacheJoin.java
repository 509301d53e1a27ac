package com.drabenix.xquery.plan.physical.join;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Hideable;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.AbstractCache;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.ArrayList;
import java.util.Iterator;

public class CacheJoin extends AbstractCache {
   /**
    * The cached provider.
    */
   protected Hideable                   m_source;
   /**
    * The index of the byte code local allocated to store the
    * update-pending flag.
    */
   protected short                      m_flagIndex;
   /**
    * The index of the local variable that holds this join's SEQUENCE
    * instance.
    */
   private short                        m_sequenceIndex;
   /**
    * A flag to indicate that this <CODE>CacheJoin</CODE> no longer caches.
    */
   private boolean                      m_uncached;
   /**
    * A flag to indicate that this <CODE>CacheJoin</CODE> should behave like a
    * plain ol' <CODE>HashJoin</CODE> and not try to cast its source as a
    * <CODE>Refinable</CODE>.
    */
   private boolean                      m_isConvertedToShallow;
   /**
    * A flag to indicate that this <CODE>CacheJoin</CODE> has been shared
    * by two hashes.
    */
   private boolean                      m_isShared;
   /**
    * The local name of the cache-join element.
    */
   private final static CharArrayReference LOCAL_NAME = new CharString("cache-join");

   /**
    * Constructs a <CODE>CacheJoin</CODE>.
    * @param source The cached provider.
    * @param inputMode The input mode.
    */

   public CacheJoin(Hideable source, int inputMode) {
      super(source.getLexicalForm(), source, inputMode);
      m_source = source;
      // The sequence count starts at zero, and cache() advances it as joins are folded in.
      m_sequenceCount = 0;
      m_uncached = false;
      m_isConvertedToShallow = false;
      // A CacheJoin always sets its own entry point, in joinRender().
      m_setsEntryPoint = true;
   }
   /**
    * Renders this <CODE>CacheJoin</CODE> to <CODE>outputSequence</CODE>.
    * @param nameTable Used to find qnames for the document.
    * @param outputSequence Where to write the SEQUENCE. 
    * @param depth The depth in the plan where this method was first called.
    * @throws TLException Indicates that low-level data structures were manipulated improperly.
    */
   public void render(QNameTable nameTable, OutputSequence outputSequence,
      int depth) throws TLException {
      assert nameTable != null : "CacheJoin::render(): nameTable is null.";
      assert outputSequence != null : "CacheJoin::render(): outputSequence is null.";
      outputSequence.storeElement(
         Physical.NAMESPACE_PREFIX,
         nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
         depth,
         null,
         false);
      m_source.render(nameTable, outputSequence, depth + 1);
   }
   /**
    * Returns the queriable index from <CODE>m_source</CODE>.
    * @return The queriable index of the underlying provider.
    */
   public final int getQueriableIndex() {
      return m_source.getQueriableIndex();
   }
   /**
    * Resets the value of this <CODE>CacheJoin</CODE>.
    * @param compilerCache The compiler cache.
    * @param byteCodeOutputStream Emitted byte codes
    * @see com.drabenix.xquery.plan.physical.AbstractProvider#reset
    */

   public final void resetProvider(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
      assert compilerCache
         != null : "CacheJoin::reset(): compilerCache not initialized.";
      assert byteCodeOutputStream
         != null : "CacheJoin::reset(): byteCodeOutputStream not initialized.";
      // An uncached join delegates entirely to its source. Otherwise the stored SEQUENCE is reset
      // before the superclass resets its own state.
      if (m_uncached) {
         ((AbstractProvider) m_source).resetProvider(
            compilerCache,
            byteCodeOutputStream);
      } else {
         CodeGenerator.aLoad(byteCodeOutputStream, getSequenceIndex(compilerCache));
         byteCodeOutputStream.write(
            AbstractPhysicalStep.useMethod(
               AbstractPhysicalStep.INPUT_RESET,
               compilerCache));
         super.resetProvider(compilerCache, byteCodeOutputStream);
      }
   }

   /**
    * @see com.drabenix.xquery.plan.physical.cache.AbstractCache#rootIndirect
    */
   protected Cached rootIndirect(Provider provider, int inputMode,
      int type, boolean isAnchored, boolean newPath,
      boolean isExactlyOne) {
      return new Indirect(this, isExactlyOne);
   }
   /**
    * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#hashOptimize
    */
    
   public boolean hashOptimize(CacheProvider originator, Provider toBeHashed,
      Provider toBeMatched, PhysicalStep firstStep, CharSequence lexical,
      Compare comparison, HashOptions hashOptions) {
      boolean result = false;
      // Hash optimization applies only while this join is still its own algorithm. A second call
      // returns false and leaves the first algorithm in place.
      if (m_joinAlgorithm == this) {
         if (originator != null) {
            m_joinAlgorithm = new ForHashAlgorithm(originator, this, toBeMatched, firstStep,
                                       lexical, comparison, hashOptions);
            // The originator must be a CacheJoin. Any other CacheProvider fails this cast with a
            // ClassCastException.
            CacheJoin cacheJoin = (CacheJoin)originator;
            cacheJoin.m_isShared = true;
            if (!m_isConvertedToShallow) {
               // The references move to the originator, which now owns the shared cache. Each one
               // is removed through the iterator, so this list is empty afterwards.
               Iterator iterator = references();
               while (iterator.hasNext()) {
                  cacheJoin.assume((CacheReference)iterator.next());
                  iterator.remove();
               }            
            }
         } else {
            m_joinAlgorithm = new ForHashAlgorithm(this, toBeHashed, toBeMatched, 
                                       firstStep, lexical, comparison, hashOptions);
         }
         result = true;
      }
      return result;
   }
   /**
    * Loads <CODE>cacheReference</CODE> from the SEQUENCE local of this
    * <CODE>CacheJoin</CODE>, or of the originator once uncached.
    */
    
   public void virtualSequence(CacheReference cacheReference,
      ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
      if (m_uncached) {
         // Once uncached, m_source has been replaced by a CacheReference in cache(CacheJoin,
         // ExecutionPlan). The SEQUENCE local therefore belongs to the join it was folded into.
         CacheJoin originator = (CacheJoin) ((CacheReference) m_source).getOriginator();
         CacheReference.loadImpl(cacheReference, byteCodeOutputStream, compilerCache, originator.getSequenceIndex(compilerCache));
      } else {
         CacheReference.loadImpl(cacheReference, byteCodeOutputStream, compilerCache, getSequenceIndex(compilerCache));
      }
   }
   /**
    * @see com.drabenix.xquery.plan.physical.cache.AbstractCache#push
    */

   public void push(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
      assert compilerCache
         != null : "ConcreteCacheAlgorithm::push(): compilerCache not initialized.";
      assert byteCodeOutputStream
         != null : "ConcreteCacheAlgorithm::push(): byteCodeOutputStream not initialized.";
      if (m_uncached) {
         m_source.push(compilerCache, byteCodeOutputStream);
      } else {
         // 4 is iconst_1 in the JVM opcode set. It pushes a constant one after the SEQUENCE
         // reference.
         CodeGenerator.aLoad(byteCodeOutputStream, getSequenceIndex(compilerCache));
         byteCodeOutputStream.write(4);
      }
   }
   /**
    * @see com.drabenix.xquery.plan.physical.cache.AbstractCache#takeControl
    */

   public void takeControl(ByteCodeOutputStream code) {
      // The source takes control when this join no longer caches, or when it has a start index but
      // no end index yet. A shallow join always uses the cache path of the superclass.
      if ((m_uncached || ((m_startIndex > 0) && (m_endIndex == 0)))
         && !m_isConvertedToShallow) {
         m_source.takeControl(code);
      } else {
         super.takeControl(code);
      }
   }

   /**
    * Unpackages this <CODE>CacheJoin</CODE> including all of its children
    * when it has a single child reference directly following it.  Since
    * <CODE>ExecutionPlan</CODE> works from a physical-end to
    * physical-start model, this cleans up the steps downline.
    */

   public PhysicalStep optimize() {
      CacheReference childRef;
      Iterator grandchildren;
      // Unpacking happens only for exactly one reference, with no root references, and only when
      // that reference is the very next step.
      if (m_references != null && m_references.size() == 1 && m_rootReferences == null) {
         childRef = (CacheReference) m_references.get(0);
         if (m_next == childRef) {
            // The following step is captured before m_next is detached, because detaching clears
            // its links.
            PlanStep newNext = m_next.next();
            newNext.setPrevious(this);
            Provider uncachedChild = childRef.getCached(true, this);
            m_source.setNext(uncachedChild);
            m_source = (Hideable)m_source.optimize();
            //Treat CacheJoin as being prime if (1) it is not prime, and will not be unpacked
            // because (2) it has only one child and (3) the content of that child equals 
            // the content of the CacheJoin because the cached child is prime itself.
            if (uncachedChild.getActual() == this) {
               m_inputMode = uncachedChild.getInputMode();
            }
            m_next.setNext(null);
            m_next.setPrevious(null);
            m_next.notifyRemoved();
            setNext(newNext);
            childRef.setTopLevel();
            grandchildren = childRef.references();
            CacheReference grandchild;
            // The grandchildren are re-homed under this join, so that they keep a cache owner
            // after the child reference is removed.
            while (grandchildren.hasNext()) {
               grandchild = (CacheReference) grandchildren.next();
               m_references.add(grandchild);
            }
         }
      }
      return this;
   }
   /**
    * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage
    */
    
   public final short getStackUsage() {
      // Two stack slots are used and left behind, matching the SEQUENCE reference and its
      // duplicate pushed in next().
      return (short) 2;
   }

   /**
   * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage
   */

   public final short getStackNetUsage() {
      return (short) 2;
   }

   /**
    * This method structures a little byte code scoping magic.
    * @param compilerCache The compiler cache.
    * @param byteCodeOutputStream Emitted byte codes
    * @return <CODE>byteCodeOutputStream</CODE>, to support concatenation
    */

   public ByteCodeOutputStream joinPreamble(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
      assert compilerCache
         != null : "CacheJoin::preamble(): compilerCache is null.";
      assert byteCodeOutputStream
         != null : "CacheJoin::preamble(): byteCodeOutputStream is null.";
      // initializeLocals() must have been called before this, which happens in joinRender(). A
      // flag index of zero is treated as not yet allocated.
      assert m_flagIndex
         > 0 : "CacheJoin::preamble(): m_flagIndex is not initialized.";
      ConstantPool constantPool = compilerCache.getConstantPool();
      assert constantPool
         != null : "CacheJoin::preamble(): constantPool is null.";
      initialize(byteCodeOutputStream, compilerCache);
      short cacheClass = constantPool.addClass(Cache.CLASS);
      short getVirtual =
         constantPool.addMethodRef(cacheClass, Cache.GET_VIRTUAL_SEQUENCE_ROOT);
      CodeGenerator.aLoad(byteCodeOutputStream, getCacheIndex(compilerCache));
      CodeGenerator.pushInteger(getIndex(true), byteCodeOutputStream, constantPool);
      CodeGenerator.pushInteger(getInputMode(), byteCodeOutputStream, constantPool);
      // -74 is invokevirtual taken as a signed byte. The stack holds the cache, the index and the
      // input mode, in the order the method reference expects. The SEQUENCE it returns is stored
      // below.
      byteCodeOutputStream.write(-74); //invokevirtual
      byteCodeOutputStream.appendShort(getVirtual);
      CodeGenerator.aStore(byteCodeOutputStream, getSequenceIndex(compilerCache));
      // 3 is iconst_0 in the JVM opcode set. It clears the update-pending flag, so joinRender()
      // populates the cache on its first pass.
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_flagIndex);
      return byteCodeOutputStream;
   }
   /**
    * This class requires its own render method.
    * @param compilerCache The compiler cache.
    * @param byteCodeOutputStream Emitted byte codes
    * @return <CODE>byteCodeOutputStream</CODE>, to support concatenation
    */

   public ByteCodeOutputStream joinRender(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
      assert compilerCache
         != null : "CacheJoin::render(): compilerCache is null.";
      assert byteCodeOutputStream
         != null : "CacheJoin::render(): byteCodeOutputStream is null.";
      ConstantPool constantPool = compilerCache.getConstantPool();
      assert constantPool
         != null : "CacheJoin::render(): constantPool is null.";
      initializeLocals(compilerCache);
      CodeGenerator.iLoad(byteCodeOutputStream, m_flagIndex);
      // The flag is zero only on the first pass through this join, so the cache is populated at
      // most once. Later passes branch straight to the reset of the source and reuse the stored
      // SEQUENCE.
      byteCodeOutputStream.write(-102); //ifne
      // leap() reserves the branch offset, and land() fills it in later. Both branch targets,
      // noCache and noCache2, are landed at the same place, just before the source is reset.
      int noCache = byteCodeOutputStream.leap();
      // The flag is set before the source is installed, so that re-entering this code never
      // installs the source a second time.
      byteCodeOutputStream.write(4); //iconst_1
      CodeGenerator.iStore(byteCodeOutputStream, m_flagIndex);
      m_source.install(compilerCache, byteCodeOutputStream);
      // install() leaves a value that is tested here. A nonzero value goes on to populate the
      // cache. A zero value is popped so the stack is balanced before the jump.
      byteCodeOutputStream.write(-102); //ifne
      int pleaseCache = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(87); //pop
      byteCodeOutputStream.write(-89); //goto
      int noCache2 = byteCodeOutputStream.leap();
      byteCodeOutputStream.land(pleaseCache);
      cache(byteCodeOutputStream, compilerCache);
      // The goto written here takes no offset of its own. The bytes that follow come from
      // m_source.takeControl(), so that call must come straight after this opcode.
      byteCodeOutputStream.write(-89); //goto
      m_source.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(noCache2);
      byteCodeOutputStream.land(noCache);
      // This is reached both on the first pass and on later passes. The source is reset before the
      // entry point is set, so that iteration starts from the beginning each time.
      m_source.reset(compilerCache, byteCodeOutputStream);
      setEntryPoint(byteCodeOutputStream, compilerCache);
      next(byteCodeOutputStream, compilerCache);
      return byteCodeOutputStream;
   }
   /**
    * @see com.drabenix.xquery.plan.physical.cache.AbstractCache#joinCleanup
    */
    
   public void joinCleanup(
      CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {
      if (!m_isConvertedToShallow) {
         super.joinCleanup(compilerCache, byteCodeOutputStream);
         // This uses the field directly rather than getSequenceIndex(), so the index must already
         // have been allocated during rendering.
         CodeGenerator.aLoad(byteCodeOutputStream, m_sequenceIndex);
         byteCodeOutputStream.write(
            AbstractPhysicalStep.useMethod(
               AbstractPhysicalStep.INPUT_END,
               compilerCache));
      }
      // The source is always cleaned up, shallow or not.
      m_source.cleanUp(compilerCache, byteCodeOutputStream);
   }
   /**
    * Returns the retrieve type from <CODE>m_source</CODE>.
    * @return The retrieve type of the underlying provider.
    */
   public final int getType() {
      return m_source.getType();
   }
   /**
    * Returns the origin from <CODE>m_source</CODE>.
    * @return The origin of the underlying provider.
    */
   public final Source getOrigin() {
      return m_source.getOrigin();
   }
   /**
    * Adds <CODE>m_source</CODE> to <CODE>origins</CODE>.
    * @param origins An <CODE>ArrayList</CODE> of <CODE>Source</CODE>
    *        instances.
    */
   public void addOrigins(ArrayList origins) {
      origins.add(m_source);
   }
   /**
    * Asks if this is a shallow join with no cache.
    * @return True if it is shallow.
    */
   public boolean isShallow() {
      return m_isConvertedToShallow;
   }
   /**
    * Returns whether or not this path is a single binding path.
    * @return Whether this path is single binding.
    */
   public boolean isSingleBinding() {
      return m_source.isSingleBinding();
   }

   public final void reference(
      ByteCodeOutputStream byteCodeOutputStream,
      CompilerCache compilerCache) {
      if (m_uncached) {
         m_source.reference(byteCodeOutputStream, compilerCache);
      } else {
         CodeGenerator.aLoad(byteCodeOutputStream, getSequenceIndex(compilerCache));
      }
   }
   /**
    * Asks <CODE>m_source</CODE> for an indirect reference.
    * @param inputMode The mode of the reference the client wants back.
    * @param type The type of the reference the client wants back.
    * @param isExactlyOne Whether exactly one item is expected.
    * @return The reference supplied by the underlying provider.
    */
   protected final Provider indirectImpl(
      int inputMode,
      int type,
      boolean isExactlyOne) {
      return m_source.indirect(inputMode, type, isExactlyOne);
   }
   /**
    * Asks <CODE>m_source</CODE> for a direct child reference.
    * @param characterArray The name of the element or attribute that the client wants
    *        a reference to.
    * @param axis The axis in need of a reference.
    * @param inputMode The mode of the reference the client wants back.
    * @param included The set of prefixes included in <CODE>characterArray</CODE>.
    * @param type The type of the reference the client wants back.
    * @return The <CODE>ChildReference</CODE> supplied by the underlying provider.
    */
   protected final ChildReference directImpl(
      CharArrayReference characterArray,
      int axis,
      int inputMode,
      MetaReferenceSet included,
      int type) {
      return m_source.direct(
         characterArray,
         axis,
         inputMode,
         included,
         type);
   }

   /**
    * Allocates a byte code local to store the update-pending flag.
    * @param compilerCache Where to find the next available local address.
    */

   protected void initializeLocals(CompilerCache compilerCache) {
      assert compilerCache
         != null : "CacheJoin::initializeLocals(): compilerCache not initialized.";
      m_flagIndex = compilerCache.useFreeLocalIndex();
   }
   /**
    * Returns true if this <CODE>CacheJoin</CODE> has a cache to populate.
    * A <CODE>CacheJoin</CODE> converted to a shallow hash join never
    * caches anything.
    * @return True if this <CODE>CacheJoin</CODE> has a cache to populate.
    */
    
   public boolean isCached() {
      return super.isCached() && (!m_isConvertedToShallow);
   }
   /**
    * @return true if this <CODE>CacheJoin</CODE> is not caching anymore.
    */
    
   public final boolean wasPushed() {
      return m_uncached;
   }

   /**
    * Prepares this <CODE>CacheJoin</CODE> to render as if there were no cache
    * at all and replaces it in the plan with <CODE>m_source</CODE>.
    * @param executionPlan The plan being operated upon.
    */

   public final void removeCache(ExecutionPlan executionPlan) {
      uncache(executionPlan);
      executionPlan.replace(this, m_source);
   }
   /**
    * Prepares this <CODE>CacheJoin</CODE> to render as if there were no cache
    * at all.  This means that all of this <CODE>CacheJoin</CODE> descendants
    * must be removed from the plan.
    * @param executionPlan The plan being operated upon.
    */

   public final void uncache(ExecutionPlan executionPlan) {
      Iterator references = references();
      CacheReference cacheReference;
      Refinable refinable;
      // All references are collected before any plan replacement is made, so that replacing them
      // does not disturb the live iterator. The stack means they are processed in reverse order.
      Stack toBeUncached = new Stack();
      while (references.hasNext()) {
         cacheReference = (CacheReference) references.next();
         toBeUncached.push(cacheReference);
      }
      // This is set before the references are processed. Code generated from now on goes straight
      // to m_source.
      m_uncached = true;
      m_source.setActual(m_source);
      while (!toBeUncached.isEmpty()) {
         cacheReference = (CacheReference) toBeUncached.pop();
         refinable = (Refinable) cacheReference.getCached(true, null);
         // A child that needs a parent, and is based directly on the source of a shallow join, is
         // re-parented to this join, because no cache remains to stand in for it.
         if (refinable.isChildReference() &&
            m_isConvertedToShallow &&
            ((ChildReference)refinable).needsParent() &&
            refinable.getBase() == m_source) {
            ((ChildReference)refinable).setParent(this);
         }
         executionPlan.replace(cacheReference, refinable);
         // The recursion replaces every deeper descendant in the plan as well.
         uncache(executionPlan, cacheReference);
      }
   }
   /**
    * Helps <CODE>uncache(ExecutionPlan)</CODE> do its work by replacing
    * the descendants of <CODE>cacheReference</CODE> in the plan.
    * @param executionPlan The plan being operated upon.
    * @param cacheReference The <CODE>CacheReference</CODE> being operated on.
    */
   private final void uncache(
      ExecutionPlan executionPlan,
      CacheReference cacheReference) {
      Iterator children = cacheReference.references();
      CacheReference child;
      Stack toBeUncached = new Stack();
      while (children.hasNext()) {
         child = (CacheReference) children.next();
         toBeUncached.push(child);
      }
      while (!toBeUncached.isEmpty()) {
         child = (CacheReference) toBeUncached.pop();
         executionPlan.replace(child, child.getCached(true, null));
         uncache(executionPlan, child);
      }
   }
   /**
    * Actually links the children of <CODE>toBeCached</CODE> to the current
    * <CODE>CacheJoin</CODE>.  This should be done during compilation
    * any time we need to fold a <CODE>CacheJoin</CODE> into another.
    * @param toBeCached The <CODE>CacheJoin</CODE> being folded in.
    * @param executionPlan The plan being operated upon.
    */
   public void cache(CacheJoin toBeCached, ExecutionPlan executionPlan) {
      // The folded join must wrap a LoadDocument. Any other source fails this cast with a
      // ClassCastException.
      LoadDocument cached = (LoadDocument) toBeCached.m_source;
      CacheReference cacheReference =
         createCacheReference(
            cached,
            cached.getInputMode(),
            cached.getType(),
            false,
            true);
      // The references of the folded join continue the sequence numbering of this join, and the
      // count is advanced past them.
      m_sequenceCount = cacheReference.setReferences(toBeCached.m_references, m_sequenceCount);
      executionPlan.replace(toBeCached, cacheReference);
      // The folded join now reads through the new reference, which virtualSequence() relies on.
      toBeCached.m_source = cacheReference;
      toBeCached.m_uncached = true;
   }
   /**
    * Sets the flag to indicate that this <CODE>CacheJoin</CODE> is a hash
    * join.
    */
   public void convertToShallowHashJoin() {
      m_isConvertedToShallow = true;
   }
   /**
    * Returns true if this hash join is shared by two other hash joins.
    * @return True if this hash join is shared by two other hash joins.
    */
   public final boolean isShared() {
      return m_isShared;
   }
   /**
    * Returns the prime hash of the hash algorithm used by this
    * <CODE>CacheJoin</CODE>.
    * @return The prime hash of the join algorithm.
    */
   final Provider getPrimeHash() {
      // This is only valid after hashOptimize() has installed a hash algorithm.
      assert (m_joinAlgorithm instanceof AbstractHash) :
         "CacheJoin::getPrimeHash(): this method should only be called internal to the hash framework.";
      return ((AbstractHash) m_joinAlgorithm).getPrimeHash();
   }
   /**
    * Adds a child to the cache for this <CODE>CacheJoin</CODE>.
    * @param cacheReference The child to be stored in the cache.
    */

   protected void assume(CacheReference cacheReference) {
      m_references.add(cacheReference);
      ((ChildReference) cacheReference.getCached(false, null)).setParent(m_source);
   }
   /**
    * @see com.drabenix.xquery.plan.physical.cache.AbstractCache#next
    */

   public void next(
      ByteCodeOutputStream byteCodeOutputStream,
      CompilerCache compilerCache) {
      assert compilerCache
         != null : "ConcreteCacheAlgorithm::next(): compilerCache not initialized.";
      assert byteCodeOutputStream
         != null : "ConcreteCacheAlgorithm::next(): byteCodeOutputStream not initialized.";
      CodeGenerator.aLoad(byteCodeOutputStream, getSequenceIndex(compilerCache));
      // 89 is dup in the JVM opcode set. It keeps a copy of the SEQUENCE on the stack under the
      // INPUT_NEXT call. This is consistent with the stack usage of 2 reported below.
      byteCodeOutputStream.write(89);
      byteCodeOutputStream.write(
         AbstractPhysicalStep.useMethod(
            AbstractPhysicalStep.INPUT_NEXT,
            compilerCache));
      if (Debug.DEBUG) {
         Debug.render(
            compilerCache,
            byteCodeOutputStream,
            byteCodeOutputStream.size(),
            Debug.REPORT_INT);
      }
   }
   /**
    * Returns the byte code local index that this variable uses.
    * @param compilerCache The source of local byte code indices.
    * @return The byte code local index used by this new variable.
    */

   public short getSequenceIndex(CompilerCache compilerCache) {
      // The index is allocated lazily, and only once. Zero or a negative value counts as
      // unallocated, so local slot 0 is never used for the SEQUENCE.
      if (m_sequenceIndex <= 0)
         m_sequenceIndex = compilerCache.useFreeLocalIndex();
      return m_sequenceIndex;
   }
}
