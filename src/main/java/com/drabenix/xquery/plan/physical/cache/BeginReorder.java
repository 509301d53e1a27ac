package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.Physical;

/**
 *
 * <p>Begins a reordering when used with 
 * <code>Reorder</code> and <code>EndReorder</code>.</p>
 * 
 */

public class BeginReorder
  extends CacheRedirect
{
 /**
  * Pre-allocated string reference to the shared
  * <code>Lexical</code> form for <code>BeginReorder</code> instances.
  */
 
 private static final CharArrayReference LOCAL_NAME =
	new CharString("begin-reorder");

 /**
  * Identifies the corresponding <code>Reorder</code>.
  */
 
 protected Reorder m_reorder;
 
 /**
  * Creates the beginning of a reordering.
  * 
  * @param lexical
  * The lexical form of this reordering sequence.
  */
 
 public BeginReorder(final CharArrayReference lexical)
 {
  // The redirect is created with 0 as its second argument. Its matching end is built lazily by
  // getEnd().
  super(lexical,InputMode.NAVIGATE_ALL);
 }

 /**
  * Prints the name of this <code>BeginReorder</code>.
  */

 public void render(final QNameTable nameTable,
                    final OutputSequence sequence,
                    final int level) throws TLException
 {
  assert nameTable != null :
         "Bind::render(): nameTable is null.";
   
  assert sequence != null :
         "Bind::render(): outputSequence is null.";
  
  sequence.storeElement(Physical.NAMESPACE_PREFIX,
                        nameTable.get(Physical.NAMESPACE_URI,LOCAL_NAME),
                        level,
                        null,false);
 }

 /**
  * Flushes the reorder cache and creates a new cache entry.
  */
 
 protected void redirect(final CompilerCache compilerCache,
                         final ByteCodeOutputStream stream)
 {
  assert compilerCache != null :
         "BeginReorder::render(): compilerCache is null.";
  
  assert stream != null :
         "BeginReorder::render(): byteCodeOutputStream is null.";
  
  // setReorder() must be called before code generation, because every step below goes through
  // m_reorder.
  assert m_reorder != null :
         "BeginReorder::render(): m_reorder not set.";
  
  ConstantPool pool = compilerCache.getConstantPool();
    
  assert pool != null :
         "BeginReorder::render(): constantPool not initialized.";
  
  // Allocate the redirected index and register this step
  // for initialization.
  
  m_redirectedIndex = compilerCache.useFreeLocalIndex();
  compilerCache.addInitializer(this);
 
  // Flush the cache and create a new cache entry.
  
  final short reorderIndex = pool.addClass(Cache.CLASS);
  final short flush = pool.addMethodRef(reorderIndex,Cache.FLUSH);
  final short reorderAddr = m_reorder.getCacheIndex(compilerCache);
  
  // The cache is cast and duplicated, and flush consumes only one copy. This is the peak of 2
  // entries reported by getRedirectStackUsage().
  CodeGenerator.aLoad(stream,reorderAddr);
  stream.checkCast(reorderIndex);
  stream.write(0x59);
  stream.invokeVirtual(flush);
  // The end's reset is emitted after the flush, so the end sees the flushed cache.
  getEnd().reset(compilerCache,stream);
  
  // A separate local index holds the new cache entry, apart from the redirected index.
  final short entryIndex = compilerCache.useFreeLocalIndex();
  m_reorder.createCacheEntry(stream,compilerCache.getConstantPool(),entryIndex,reorderAddr);
 }
 
 /**
  * Initializes the reorder in the generated class constructor.
  */
 
 public ByteCodeOutputStream preamble(final CompilerCache compilerCache,
                                      final ByteCodeOutputStream stream)
 {
  m_reorder.initialize(stream,compilerCache,m_redirectedIndex);
  return stream;
 }
 
 /**
  * The redirect uses two stack entries.
  */
 
 public final short getRedirectStackUsage()
 {
  return 2;
 }
 
 /**
  * Implements <code>getStackNetUsage()</code> as a nop.
  */
 
 public final short getStackNetUsage()
 {
  return 0;
 }

 /**
  * Returns the <code>EndReorder</code> paired with this
  * <code>BeginReorder</code>, creating it on first use.
  */
 
 public CacheEndRedirect getEnd()
 {
  // Repeated calls return the same EndReorder, so exactly one end is paired with this begin.
  if ( m_end == null )
	 return m_end = new EndReorder(getLexicalForm(),this);
  else
   return m_end;
 }

 /**
  * Closes the <code>Cache</code>.
  */
 
 public void cleanUp(final CompilerCache compilerCache,
                     final ByteCodeOutputStream stream)
 {
  final ConstantPool pool = compilerCache.getConstantPool();
  final short cacheIndex = pool.addClass(Cache.CLASS);
  final short close = pool.addMethodRef(cacheIndex,Cache.CLOSE);
  // The cache is closed through the reorder's cache slot, the same one that redirect() flushes.
  CodeGenerator.aLoad(stream,m_reorder.getCacheIndex(compilerCache));
  stream.invokeVirtual(close);
 }
 
 /**
  * Establishes the mandatory reorder link explicitly.
  */
 
 public final void setReorder(final Reorder reorder)
 {
  m_reorder = reorder;
 }
}
