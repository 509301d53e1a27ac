package com.drabenix.xquery.plan.physical.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.binary.BinaryParserSequence;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractDataSource;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Source;

/**
 *
 * Data source that parses binary content supplied by a <code>Provider</code>
 * through a <code>BinaryParserSequence</code>, optionally iterating the
 * input first.
 *
 */

public class ParseBinary
  extends AbstractDataSource
{
 /**
  * Pre-allocated string reference to the shared
  * <code>Lexical</code> form for <code>ParseBinary</code> instances.
  */
 
 private static final CharArrayReference LOCAL_NAME =
	new CharString("parse-binary");
 
 /**
  * Non-<code>null</code> <code>Provider</code> to input elements to parse.
  */
 
 private final Provider m_binaryNodes;
 
 /**
  * Access to the dynamic content-type, if specified.
  */
 
 private final SaveAtomic m_contentTypeDynamic;
 
 /**
  * Static content-type (if specified).
  */
 
 private final CharArrayReference m_contentType;
 
 /**
  * Set to <code>true</code> if iteration is required across the
  * <code>m_binaryNodes</code> reference, prior to parsing.
  */
 
 private final boolean m_isIterated;
 
 /**
  * Returns the peak stack usage of the generated code, which is 3.
  */
 
 public final short getStackUsage()
 {
  return 3;
 }
 
 /**
  * Returns -1.
  */
 
 public final short getStackNetUsage()
 {
  return -1;
 }
 
 /**
  * Initialized with a <code>Provider</code> of the data to decode
  * and either a static or a dynamic content-type.
  * 
  * @param lexical
  * The <code>Lexical</code> form of this expression node.
  * 
  * @param binaryNodes
  * A non-<code>null</code> provider for binary data to decode.
  * 
  * @param contentTypeDynamic
  * Non-<code>null</code> if <code>contentType</code> is <code>null</code>,
  * this reference resolves to the content-type of the content to decode.
  * 
  * @param contentType
  * The content-type of the incoming content (or <code>null</code> if specified
  * dynamically, then <code>contentTypeDynamic</code> also must be
  * non-<code>null</code>).
  * 
  * @param inputMode
  * The input mode of this data source.
  * 
  * @param isIterated
  * Set to <code>true</code> if iteration is required across the
  * <code>m_binaryNodes</code> reference, prior to parsing.
  */
 
 public ParseBinary(final CharArrayReference lexical,
                    final Provider binaryNodes,
                    final SaveAtomic contentTypeDynamic,
                    final CharArrayReference contentType,
                    final int inputMode,
                    final boolean isIterated)
 {
  // The parent constructor runs first, so the lexical form and input mode are set before any field
  // here is read.
  super(lexical,inputMode);
 
  // At least one content type is required. Both may be given: then the static one is set in
  // preamble() and the dynamic one overrides it on each pass in render().
  assert contentTypeDynamic != null || contentType != null :
         "ParseBinary(): content type must at least be " +
         "static or dynamic.";
 
  m_binaryNodes = binaryNodes;
  m_contentTypeDynamic = contentTypeDynamic;
  m_contentType = contentType;
  
  // Cache the iteration requirement.
  
  m_isIterated = isIterated;
  
  // When iterated, the provider must support the matching feature.
  
  if ( isIterated )
   binaryNodes.require(Provider.ITERATION);
 }
 
 /**
  * Returns a <code>Reference</code> (owned by this data source) to
  * the output.
  */
 
 protected final ChildReference newReference(final CharArrayReference lexical,
                                             final int axis,
                                             final MetaReferenceSet included,
                                             final int type,
                                             final int inputMode,
                                             final boolean isIndirect,
                                             final boolean isExactlyOne)
 {
  return new Reference(lexical,
                       axis,
                       included,
                       this,
                       type,
                       inputMode,
                       isIndirect,
                       isExactlyOne);
 }
 
 /**
  * Pretty printing. This data source is a
  * <code>&lt;parse-binary content-type=&quot;(content-type)&quot;/&gt;</code>.
  */
 
 public final void render(final QNameTable nameTable,
                          final OutputSequence outputSequence,
                          final int depth) throws TLException
 {
  outputSequence.storeElement(Physical.NAMESPACE_PREFIX,
                              nameTable.get(Physical.NAMESPACE_URI,LOCAL_NAME),
                              depth,
                              null,
                              true);
   
  if ( m_contentType != null ) {
   outputSequence.storeAttribute(null,
                                 nameTable.get(null,"content-type"),
                                 m_contentType,
                                 depth + 1,
                                 null,
                                 null,
                                 true);
  }
 }
 
 /**
  * Returns <code>this</code>, as this data source is its own origin.
  */
 
 public Source getOrigin()
 {
  return this;
 }
 
 /**
  * Subsumes the next step if it is a reference originating from
  * this data source.
  */
 
 public PhysicalStep optimize()
 {
  // Only a following step with disposition 's' is considered for merging. Other steps are left
  // linked as they are.
  PlanStep next = next();
  if ( next != null && next.getDisposition() == Disposition.SEQUENCE ) {
   AbstractReference reference = (AbstractReference)next;
   // A pinned source keeps its following reference. Merging it would remove a step that must stay
   // in the plan.
   if ( reference.getOrigin() == this && !isPinned() ) {
    PlanStep sibling = next.next();
    // The reference is unlinked in both directions before it is subsumed, so the plan never holds
    // a dangling link to it.
    setNext(sibling);
    if ( sibling != null )
     sibling.setPrevious(this);
    subsume(reference);
   }
  }
 
  return this;  
 }
 
 /**
  * Creates the <code>BinaryParserSequence</code> this implementation
  * uses for extraction and stores it; render() starts it.
  */
 
 public ByteCodeOutputStream preamble(final CompilerCache compilerCache,
                                      final ByteCodeOutputStream stream)
 {
  ConstantPool pool = compilerCache.getConstantPool();
 
  // Create the BinaryParserSequence.
  
  final short parserIndex = pool.addClass(BinaryParserSequence.CLASS);
  final short parserInit = pool.addMethodRef(parserIndex,BinaryParserSequence.CONSTRUCTOR);
    
  // 0xbb is "new" and 0x59 is "dup". The constructor call consumes one copy of the new
  // BinaryParserSequence, which takes the lexical form and local 1. The other copy stays on the
  // stack.
  stream.write((byte)0xbb);
  stream.appendShort(parserIndex);
  stream.write(0x59);
  CodeGenerator.pushConstant(pool.addString(getLexicalForm()),stream);
  CodeGenerator.aLoad(stream,(short)1);
  stream.invokeSpecial(parserInit);
  
  generateCreate(stream,pool,compilerCache);
    
  // If statically set, set the content type.
  
  if ( m_contentType != null ) {
   final short typeIndex = pool.addMethodRef(parserIndex,
                                              BinaryParserSequence.SET_CONTENT_TYPE_STATIC);
   // The dup keeps the parser on the stack, because the static setter consumes the copy together
   // with the string argument.
   stream.write(0x59);
   CodeGenerator.pushConstant(pool.addString(m_contentType),stream);
   stream.invokeVirtual(typeIndex);
  }
  
  // The parser is stored in the sequence slot. render() and cleanUp() reload it from there.
  CodeGenerator.aStore(stream,getSequenceIndex(compilerCache));
  
  // If the input is iterated, fetch an iterator over the input.
  
  if ( m_isIterated ) {
   // The iterator is only obtained for its effect on the provider. The 0x57 (pop) discards the
   // returned value, so the stack is unchanged overall.
   final short iterableIndex = pool.addClass(com.drabenix.xquery.io.Iterable.CLASS);
   final short next = pool.addInterfaceMethodRef(iterableIndex,com.drabenix.xquery.io.Iterable.GET_ITERATOR);
   ((Refinable)m_binaryNodes).reference(stream,compilerCache);
   stream.checkCast(iterableIndex);
   stream.invokeInterface(next,0);
   stream.write(0x57); 
  }
  
  return stream;
 }
 
 /**
  * Implements the sequence binary sweep. Iterated and chunked
  * inputs are bound differently within this logic.
  */
 
 public ByteCodeOutputStream render(final CompilerCache compilerCache,
                                    final ByteCodeOutputStream stream)
 {
  ConstantPool pool = compilerCache.getConstantPool();
  
  final short parserIndex = pool.addClass(BinaryParserSequence.CLASS);
  
  // The bind method is chosen once per build. Iterated inputs bind through BIND_ITERABLE and all
  // others through BIND_CHUNKED.
  final short bindMethod = pool.addMethodRef(parserIndex,m_isIterated?
                                             BinaryParserSequence.BIND_ITERABLE:
                                             BinaryParserSequence.BIND_CHUNKED);
  
  // The step is registered as an initializer so that preamble() is emitted into the generated
  // constructor.
  compilerCache.addInitializer(this);
  
  // 0x99 (ifeq) consumes the int the previous step left. Zero jumps straight to loopExit, past
  // binding and fetching.
  stream.write((byte)0x99);
  final int loopExit = stream.leap();
  
  // If we have a dynamic content reference then fetch it and
  // set the dynamic content-type.
  
  if ( m_contentTypeDynamic != null ) {
   // The dynamic content type is set on every pass before binding, so each bound input uses its
   // current type.
   final short dynamicIndex = pool.addMethodRef(parserIndex,BinaryParserSequence.SET_CONTENT_TYPE_DYNAMIC);
   CodeGenerator.aLoad(stream,getSequenceIndex(compilerCache));
   m_contentTypeDynamic.push(stream);
   stream.invokeVirtual(dynamicIndex);
  }
  
  // The input starts on each pass, after every initializer: a reference that follows as a step of
  // its own loads its subsequence there, before the start compiles the filters.
  CodeGenerator.aLoad(stream,getSequenceIndex(compilerCache));
  if ( isNodeIterationRequired() ) {
   useIterable(compilerCache,stream);
  }
  stream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START,
                                              compilerCache));
  
  // Bind the input to the binary sequence (iterable or chunked).
  
  CodeGenerator.aLoad(stream,getSequenceIndex(compilerCache));
  // The swaps put the operands in call order. From [v], loading the sequence gives [v, seq], swap
  // gives [seq, v], aload_1 gives [seq, v, l1], and swap gives [seq, l1, v]. The bind call then
  // receives l1 and v.
  stream.write(0x5f);
  CodeGenerator.aLoad(stream,(short)1);
  stream.write(0x5f);
  stream.invokeVirtual(bindMethod);
  
  // Register the entry point.
    
  setEntryPoint(stream,compilerCache);
  
  // Fetch the next item from the sequence.
  
  CodeGenerator.aLoad(stream,getSequenceIndex(compilerCache));
  // This gives [seq, seq]. INPUT_NEXT consumes one copy and leaves [seq, r], and the next dup
  // makes [seq, r, r] so that ifne can test r.
  stream.write(0x59);
  stream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT,
                                              compilerCache));
  stream.write(0x59);
  // A non-zero r jumps to sequenceOK with [seq, r] on the stack.
  stream.write((byte)0x9a);
  final int sequenceOK = stream.leap();
  
  // When the input is used up, pop2 drops seq and r, and goto passes control back to the provider
  // for its next item.
  stream.write(0x58);
  stream.write((byte)0xa7);
  m_binaryNodes.takeControl(stream);
  stream.land(loopExit);
  // At loopExit the value left under the consumed int is dropped. Pushing seq and 0 then matches
  // the [seq, r] shape at sequenceOK, with r being 0. Both paths therefore join with the same
  // stack depth, within the peak of 3.
  stream.write(0x57);
  CodeGenerator.aLoad(stream,getSequenceIndex(compilerCache));
  stream.write(0x03);
  stream.land(sequenceOK);
  
  return stream;
 }
 
 /**
  * Closes the <code>BinaryParserSequence</code>.
  */
 
 public void cleanUp(final CompilerCache compilerCache,
                     final ByteCodeOutputStream stream)
 {  
  ConstantPool pool = compilerCache.getConstantPool();

  final short utilityIndex = pool.addClass(DynamicUtility.CLASS);
  // The parser is ended through the static SAFE_END helper, which takes the stored sequence as its
  // only argument.
  final short safeEnd = pool.addMethodRef(utilityIndex,DynamicUtility.SAFE_END);
  
  CodeGenerator.aLoad(stream,getSequenceIndex(compilerCache));
  stream.invokeStatic(safeEnd);
 }
 
 /**
  * Returns the output type, which depends on the input mode.
  */
 
 public final int getType()
 {
  // Input mode 8 yields type 4. Every other input mode yields type 1.
  return getInputMode() == InputMode.NAVIGATE_ATOMIZE ? 4 : 1;
 }
 
 /**
  * Resets embedded providers and references.
  */
 
 public void resetProvider(final CompilerCache compilerCache,
                           final ByteCodeOutputStream stream)
 {
  super.resetProvider(compilerCache,stream);
 
  // The embedded provider, and the dynamic content type if one is present, are reset together with
  // this source, so the next run starts from a fresh input.
  m_binaryNodes.reset(compilerCache,stream);
  
  if ( m_contentTypeDynamic != null )
   m_contentTypeDynamic.reset(compilerCache,stream);
 }
 
 /**
  * Returns <code>true</code>.
  */
 
 public final boolean isRefinable()
 {
  return true;
 }
 
 /**
  * Returns <code>false</code>.
  */
 
 public final boolean isSingleBinding()
 {
  return false;
 }
}
