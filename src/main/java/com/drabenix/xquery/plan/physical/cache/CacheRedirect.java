package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.TypedValueProxy;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Redirect;

/**
 * A redirect that routes executions through a cached value held in a local variable.
 * Singleton, non-node values are cached in a <code>TypedValueProxy</code>; everything else
 * goes through a proxy input.
 */
public class CacheRedirect extends Redirect {
   
   
   //
   //
   //-------  Instance Variables  -------
   //
   //
   
   /**
    * The end redirect paired with this object. 
    */
   protected CacheEndRedirect m_end;
   
   /**
    * The local variable index holding the cached object used for redirected executions.
    */
   protected short                m_redirectedIndex;
   
   /**
    * The input mode used when creating the proxy input.
    */
   protected int m_inputMode;
   
   /**
    * If <code>true</code>, the preamble obtains a unique proxy number from the static context
    * instead of using the shared one.
    * 
    * @see #setRequireUniqueId()
    * @see #getRequireUniqueId()
    */
   protected boolean m_requireUniqueId;
   
   /** 
    * <code>true</code> if the cached value is a single item that is not a node.
    */
   protected final boolean m_isSingleton;
   
   /**
    * The basic type of the cached value when it is a singleton, otherwise 1.
    * Determined by <code>SequenceType.getBasicType()</code>.
    */
   protected final int m_dataType;

   private static final CharArrayReference LOCAL_NAME = new CharString("cache-redirect");

   
   //
   //
   //-------  Constructor  -------
   //
   //
   
   /**
    * Creates a <code>CacheRedirect</code> without a sequence type.
    * 
    * @param lexicalForm            the lexical form
    * @param inputMode				 the input mode that supplies input to this component.
    * This constructor assumes the node is NOT used in a singleton context.
    */
   public CacheRedirect(CharArrayReference lexicalForm, int inputMode) {
      this(lexicalForm, inputMode, null);
   }

   /**
    * 
    * @param lexicalForm
    * @param inputMode
    * @param sequenceType
    */
   public CacheRedirect(CharArrayReference lexicalForm, int inputMode, SequenceType sequenceType) {
      // A null sequence type, or an atomizing input mode, always yields a non-singleton cache with
      // data type 1.
      super(lexicalForm);
      m_inputMode = inputMode;
      // An atomizing cache takes nodes, which its input atomizes, whatever the atomized type says.
      m_isSingleton = sequenceType != null && inputMode != InputMode.NAVIGATE_ATOMIZE
         ? !sequenceType.isNode() && !sequenceType.mayBeMultiple() : false;
      final int type = (sequenceType == null || !m_isSingleton) ? 1 : sequenceType.getBasicType();
      // As in SequenceBegin.getType, a mix of untyped and other atomic types, or of types neither
      // derived from the other, is xdt:anyAtomicType.
      m_dataType = !AnalysisTools.isUntyped(type) && (sequenceType.isUntyped() || sequenceType.isHeterogeneous())
         ? 3 : type;
      // The end redirect is created here rather than lazily because preamble reads
      // m_end.isResetRequired() without a null check.
      m_end = getEnd();
   }
   
   
   //
   //
   //-------  Rendering / Decompiling  -------
   //
   //
   
   /*
    * Overridden to render the is-singleton and input-mode attributes.
    *
    * @see com.drabenix.xquery.plan.physical.Physical#render(QNameTable, OutputSequence, int)
    */
   public void render(QNameTable nameTable, OutputSequence outputSequence, int indent) throws TLException {
      assert nameTable != null :
         "Bind::render(): nameTable is null.";
      assert outputSequence != null : 
         "Bind::render(): outputSequence is null.";

      // Attributes are written after the element so that they belong to it, and they are indented
      // one level deeper.
      outputSequence.storeElement(
         Physical.NAMESPACE_PREFIX, 
         nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME), 
         indent, null, false);

      outputSequence.storeAttribute(null, nameTable.get(null, "is-singleton"), m_isSingleton ? XSBoolean.TRUE : XSBoolean.FALSE, indent + 1, null, null, true);
      outputSequence.storeAttribute(null, nameTable.get(null, "input-mode"), new CharString(InputMode.getNameFor(m_inputMode)), indent + 1, null, null, true);
   }
   

   //
   //
   //-------  Compilation  -------
   //
   //
   
   /**
    * Emits the initialization of the cached object and stores it at <code>m_redirectedIndex</code>.
    * For singletons this is a new <code>TypedValueProxy</code>; otherwise a proxy input is
    * obtained, created and its meta node set up.
    */
   public ByteCodeOutputStream preamble(
      CompilerCache compilerCache, ByteCodeOutputStream stream) {

      // The index is assigned by getCacheIndex, which redirect calls before registering this
      // object as an initializer. The preamble therefore never runs with the unassigned value 0.
      assert m_redirectedIndex > 0 :
         "CacheRedirect::preamble(): m_redirectedIndex not initialized.";
      
      ConstantPool constantPool = compilerCache.getConstantPool();
      assert constantPool != null : 
         "CacheRedirect::preamble(): constantPool not initialized.";

      // Both branches leave exactly one object reference on the stack for the ASTORE below.
      if (m_isSingleton) {
         //BIPUSH
         CodeGenerator.pushInteger(m_dataType, stream, constantPool);
         //INVOKESTATIC
         CodeGenerator.invokeStatic(
            TypedValueProxy.CP_NAME, "newInstance", TypedValueProxy.NEW_INSTANCE_DESCRIPTOR,
            stream, constantPool);
      }
      else {
         // A unique number from the static context is taken only when setRequireUniqueId was
         // called. Otherwise every such cache passes the same fixed number to getProxy.
         StaticContext staticContext = StaticContext.getInstance();
         // Use a unique proxy number when required, otherwise the shared one.
         int proxyNumber = m_requireUniqueId ? staticContext.getNextURINumber() : 1;
         CodeGenerator.pushInteger(proxyNumber, stream, constantPool);

         //INVOKESTATIC DynamicUtility.getProxy(int)
         CodeGenerator.invokeStatic(DynamicUtility.CLASS_NAME,
             DynamicUtility.GET_PROXY_METHOD, DynamicUtility.GET_PROXY_SIG, stream, constantPool);
         //DUP
         stream.write(89);

         // These arguments are consumed by the input-create method, together with the reset flag
         // pushed after them. Their order must match that method's signature.
         CodeGenerator.pushInteger(3, stream, constantPool);
         //BIPUSH inputMode
         CodeGenerator.pushInteger(m_inputMode, stream, constantPool);
         //ICONST_1 if a reset is required, otherwise ICONST_0
         stream.write(m_end.isResetRequired() ? 4 : 3);

         // create the input
         stream.write(AbstractPhysicalStep.useMethod(
            AbstractPhysicalStep.INPUT_CREATE, compilerCache));
            
         //DUP, ICONST_0, ICONST_0
         stream.write(89);
         // These are the two zero arguments passed to the meta-node setup, applied to the
         // duplicated input reference.
         stream.write(3);
         stream.write(3);
         
         // set up the meta node
         stream.write(AbstractPhysicalStep.useMethod(
            AbstractPhysicalStep.INPUT_METANODE, compilerCache));
      }
         
      //ASTORE m_redirectedIndex
      CodeGenerator.aStore(stream, m_redirectedIndex);

      return stream;
   }
   
   /*
    * Ends the proxy input for non-singleton caches.
    */
   public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream) {
      assert m_redirectedIndex > 0 : 
         "CacheRedirect::preamble(): m_redirectedIndex not initialized.";
      // Only the proxy input needs inputEnd. The singleton TypedValueProxy gets no closing call,
      // so cleanUp emits nothing for it.
      if (!m_isSingleton) {
         // Load the value of the binding and invoke inputEnd() on it.
         CodeGenerator.aLoad(stream, m_redirectedIndex);
         stream.write(AbstractPhysicalStep.useMethod(
            AbstractPhysicalStep.INPUT_END, cache));
      }       
   }

   /**
    * Subclasses may override this method to emit alternative 
    * instructions for forwarding the content of the cache.
    * 
    * @param compilerCache    A collector for code fragments generated by a <code>ICodeFragment.compile</code> 
    *                         or <code>ICodeFragment.cleanup</code>.
    * @param stream           The <code>ByteCodeOutputStream</code> to which the code is being compiled.
    */
   protected void redirect(CompilerCache compilerCache, ByteCodeOutputStream stream) {
      // Ensure that a local index for the cached object has been assigned.
      getCacheIndex(compilerCache);

      // Add this object to the set of fragments that must initialize themselves on first execution.
      compilerCache.addInitializer(this);
   
      // Singleton path: the DUP gives reset one copy of the proxy reference, and the other copy is
      // left as the redirected value.
      if (m_isSingleton) {
         CodeGenerator.aLoad(stream, m_redirectedIndex);
         stream.write(89);
         CodeGenerator.invokeVirtual(TypedValueProxy.CP_NAME, "reset",
            TypedValueProxy.RESET_DESCRIPTOR,
            stream, compilerCache.getConstantPool());
         return;
      }
      
      // Start the proxy object.
      CodeGenerator.aLoad(stream, m_redirectedIndex);
      //DUP
      stream.write(89);

      // As in the singleton path, the DUP keeps one reference to the proxy input after the start
      // call consumes the other.
      stream.write(AbstractPhysicalStep.useMethod(
         AbstractPhysicalStep.INPUT_START, compilerCache));
      return;
   }
   
   /**
    * This must stay in step with the extra reference pushed by the DUP in redirect, which both
    * paths emit.
    */
   protected short getRedirectStackUsage() {
      return 1;
   }
        
   /**
    * Returns the index of the cached object.
    * If no index has been assigned yet, one is first obtained with <code>useFreeLocalIndex</code>.
    * 
    * @param   compilerCache   a collector for code-fragment state.
    * @return  The index of the cached object.
    */
   public final short getCacheIndex(CompilerCache compilerCache) {
      // Zero marks an unassigned slot. The first call takes a free local, and every later call
      // returns the same slot, so all redirects through this object share one cached value.
      if (m_redirectedIndex == 0) {
         m_redirectedIndex = compilerCache.useFreeLocalIndex();
      }
      return m_redirectedIndex;
   }
   
   /**
    * Returns the end redirect for this object, creating it on first use.
    * 
    * @return  The end redirect for this object
    */
   public CacheEndRedirect getEnd() {
      // This is also called from the constructor, so m_end is already set once construction
      // finishes.
      return m_end == null ? (m_end = new CacheEndRedirect(getLexicalForm(), this)) : m_end;
   }
   
   /**
    * Requires a unique proxy number for this redirect's cache. 
    * 
    * @see #m_requireUniqueId
    */
   public final void setRequireUniqueId() {
      // There is no way to clear this flag. Once set, every later preamble uses a fresh proxy
      // number.
      m_requireUniqueId = true;
   }

   /**
    * @see #m_requireUniqueId
    */
   public final boolean getRequireUniqueId() {
      return m_requireUniqueId;
   }

}
