package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;

/**
 * This class represents a document() step that binds an input source to a queriable 
 * identified by an integer.  
 */
public class BindDocument extends AbstractDataSource
{
   protected int m_source;

   protected boolean m_isCollection;

   /**
    * True if a content type argument was supplied.
    */
   private final boolean m_isContentTypeSupplied;

   /**
    * The index of the local variable which holds the queriable.
    */
   private short m_queriableIndex;
         
   private final Provider m_uriArgument;
   
   private final Provider m_contentTypeArgument;

   /**
    * This local name serves to distinguish document() binds.
    */
   private static final CharArrayReference LOAD_DOCUMENT = new CharString("bind-document");

   /**
    * The name of the attribute that holds the index of the queriable.
    */
   private static final String SOURCE = "source";

   private static final String LOAD_DOCUMENT_NAME = "loadDocument";
   private static final String LOAD_COLLECTION_NAME = "loadCollection";

   private static final CharArrayReference LOAD_DOC_DESCRIPTOR;
   private static final CharArrayReference DYNAMIC_QUERIABLE_INSTANCE;

   private static final String BIND_NAME = "bind";
   private static final CharArrayReference BIND_DESCRIPTOR1;
   private static final CharArrayReference BIND_DESCRIPTOR2;

   private static final String GET_DYNAMIC_QUERIABLE_NAME = "getDynamicQueriable";
   private static final CharArrayReference GET_DYNAMIC_QUERIABLE_DESCRIPTOR;
   
   private static final String LOOKUP_QUERIABLE_NAME = "lookupQueriable";
   private static final CharArrayReference LOOKUP_QUERIABLE_DESCRIPTOR;

   static Class bindDocumentClass;
   static Class dynamicQueriableInstanceClass;
   static Class dynamicQueriableClass;

   static
   {
      MethodDescriptor descriptor = new MethodDescriptor();
      descriptor.add(CLASS_NAMES[QUERY_RUNTIME]);
      LOAD_DOC_DESCRIPTOR = descriptor.returns(CLASS_NAMES[INPUT_SEQUENCE]);

      // The class literal is cached in a static field so the lookup runs only once, even if
      // another path reaches it first.
      DYNAMIC_QUERIABLE_INSTANCE = CodeGenerator.
         internalizeClassName(
            (null == dynamicQueriableInstanceClass)
               ? (dynamicQueriableInstanceClass = 
                     classForName("com.drabenix.xquery.binding.DynamicQueriableInstance"))   
               : dynamicQueriableInstanceClass
         );

      // bind() without a content type.
      descriptor.add(CLASS_NAMES[QUERY_RUNTIME]);
      descriptor.add(CLASS_NAMES[QUERIABLE]);
      BIND_DESCRIPTOR1 = descriptor.returns('V');

      // bind() with a content type.
      descriptor.add(CLASS_NAMES[QUERY_RUNTIME]);
      descriptor.add(CLASS_NAMES[QUERIABLE]);
      descriptor.add(CLASS_NAMES[TYPED_VALUE]);
      BIND_DESCRIPTOR2 = descriptor.returns('V');

      // getDynamicQueriable() takes the int queriable index pushed in preamble() and returns a
      // DynamicQueriable.
      descriptor.add('I');
      GET_DYNAMIC_QUERIABLE_DESCRIPTOR = 
         descriptor.returns(
            CodeGenerator.internalizeClassName(
               (null == dynamicQueriableClass)
                  ? (dynamicQueriableClass = 
                        classForName("com.drabenix.xquery.binding.DynamicQueriable"))
                  : dynamicQueriableClass
            )
         );

      descriptor.add(CLASS_NAMES[TYPED_VALUE]);
      LOOKUP_QUERIABLE_DESCRIPTOR = descriptor.returns(CLASS_NAMES[QUERIABLE]);
   }

   public BindDocument(
      CharArrayReference name, int source, boolean isCollection, int scalar, boolean isContentSupplied,
      Provider uriArgument, Provider contentTypeArgument
   )
   {
      super(name, scalar);

      // A URI argument is required because render() always evaluates it; the content type argument
      // may be null.
      assert uriArgument != null: 
         "BindDocument(): uriArgument is null.";

      m_source = source;
      m_isCollection = isCollection;
      m_isContentTypeSupplied = isContentSupplied;
      m_uriArgument = uriArgument;
      m_contentTypeArgument = contentTypeArgument;
   }

   public Source getOrigin()
   {
      return this;
   }

   /**
    * Returns the index of the queriable for the step.
    *
    * @return The queriable index.
    */
   public final int getQueriableIndex()
   {
      return(m_source);
   }

   public final boolean isRefinable()
   {
      return(true);
   }

   public boolean isDependent()
   {
      return(true);
   }

   public PhysicalStep optimize()
   {
      PlanStep next = next();

      // If the subsequent step is a reference then we must consider subsuming.
      if(next != null && next.getDisposition() == Disposition.SEQUENCE)
      {
         AbstractReference ref = (AbstractReference)next;
         // The following reference is folded into this step only when it draws from this bind and
         // the step is not pinned. The reference is unlinked first, so the chain continues at the
         // step after it.
         if(ref.getOrigin() == this && !isPinned())
         {
            PlanStep nextNext = next.next();
            setNext(nextNext);
            if(nextNext != null)
               nextNext.setPrevious(this);

            subsume(ref);
         }
      }

      return(this);
   }

   public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException
   {
      assert nameTable != null: "BindDocument::render(): nameTable is null.";
      assert outputSequence != null: "BindDocument::render(): outputSequence is null.";

      // Acquire some local values to improve the code's readability.
      QName type = nameTable.get(Physical.NAMESPACE_URI, LOAD_DOCUMENT);
      QName source = nameTable.get(null, SOURCE);
      XSInt temp = new XSInt();

      // Capture the data for the tree api.
      temp.attachInteger(m_source);

      // Set up the document step and its queriable.
      outputSequence.storeElement(Physical.NAMESPACE_PREFIX, type, level, null, (m_reference == null));
      outputSequence.storeAttribute(null, source, temp, level + 1, null, null, true);

      // Now render the reference that is the child of this step. 
      if(m_reference != null)
         m_reference.render(nameTable, outputSequence, level + 1);
   }

   public final int getType()
   {
      return(1);
   }

   public boolean isSingleBinding()
   {
      // This step yields a single binding only for a document, not a collection, and only when no
      // reference has been subsumed.
      return(!m_isCollection && m_reference == null);
   }

   public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream code)
   {
      assert compilerCache != null: "BindDocument::render(): compilerCache is null.";
      assert code != null: "BindDocument::render(): byteCodeOutputStream is null.";

      // Claim a local variable slot for the queriable.
      m_queriableIndex = compilerCache.useFreeLocalIndex();

      // Register this step as an initializer.
      compilerCache.addInitializer(this);

      ConstantPool pool = compilerCache.getConstantPool();

      short dynamicQueriableInstanceReference = pool.addClass(DYNAMIC_QUERIABLE_INSTANCE);
      short bindReference =
         pool.addMethodRef(
            dynamicQueriableInstanceReference,
            BIND_NAME,
            (m_isContentTypeSupplied) ? BIND_DESCRIPTOR2 : BIND_DESCRIPTOR1
         );

      // Look up the queriable for the argument and place a reference on the stack.
      short dynamicContextReference = pool.addClass(CLASS_NAMES[DYNAMIC_CONTEXT]);
      short lookupQueriableReference =
         pool.addMethodRef(dynamicContextReference, LOOKUP_QUERIABLE_NAME, LOOKUP_QUERIABLE_DESCRIPTOR);
      // The dynamic context (local 1) is pushed and swapped under the value already on the stack,
      // so lookupQueriable() receives that value as its argument.
      CodeGenerator.aLoad(code, (short)1);
      code.write(95);
      code.invokeVirtual(lookupQueriableReference);

      if(m_isContentTypeSupplied)
      {
         // With a content type, the swaps and dup_x2/pop pairs move the receiver and runtime
         // beneath the looked-up queriable and content value. This produces the order
         // bind(runtime, queriable, contentType).
         code.write(95);
         
         // bind() is invoked on a DynamicQueriableInstance.
         CodeGenerator.aLoad(code, m_queriableIndex);
         code.checkCast(dynamicQueriableInstanceReference);

         code.write(91);
         code.write(87);

         // Load the query runtime.
         CodeGenerator.aLoad(code, (short)1);
         code.write(91);
         code.write(87);

         // Now, we invoke bind() on the proper queriable.
         code.invokeVirtual(bindReference);
      }
      else
      {
         // bind() is invoked on a DynamicQueriableInstance.
         CodeGenerator.aLoad(code, m_queriableIndex);
         code.checkCast(dynamicQueriableInstanceReference);
         code.write(95);

         // Load the query runtime.
         CodeGenerator.aLoad(code, (short)1);
         code.write(95);
         code.invokeVirtual(bindReference);
      }

      // Evaluate the URI argument.
      m_uriArgument.reset(compilerCache, code);

      // Evaluate the content type argument if it exists...
      if(m_contentTypeArgument != null)
         m_contentTypeArgument.reset(compilerCache, code);

      // Capture the location at which the sequence of this reference is initialized.
      setEntryPoint(code, compilerCache);
      // The sequence is duplicated so INPUT_NEXT can consume one copy while the other stays
      // available to the code that follows.
      CodeGenerator.aLoad(code, getSequenceIndex(compilerCache));
      code.write(89);

      // Load the instruction argument.
      code.write(useMethod(INPUT_NEXT, compilerCache));

      if(Debug.DEBUG)
         Debug.render(compilerCache,code,code.size(),Debug.REPORT_INT);
      return(code);
   }

   /**
    * The peak of 4 operand stack slots covers the content type path of the argument shuffling
    * above.
    */
   public short getStackUsage()
   {
      return(4);
   }

   public short getStackNetUsage()
   {
      // The uri (and the content type, if supplied) is consumed, and the sequence and the
      // INPUT_NEXT result are left for the code that follows.
      return((short)(m_isContentTypeSupplied ? 0 : 1));
   }

   public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream code)
   {
      // Acquire the location of the dynamic context object through argument 1.
      ConstantPool pool = compilerCache.getConstantPool();
      short dynamicContextReference = pool.addClass(CLASS_NAMES[DYNAMIC_CONTEXT]);
      short getDynamicQueriableReference =
         pool.addMethodRef(dynamicContextReference, GET_DYNAMIC_QUERIABLE_NAME, GET_DYNAMIC_QUERIABLE_DESCRIPTOR);
      // A collection uses loadCollection() and a document uses loadDocument(). Both take the query
      // runtime and return the input sequence.
      short method0 = pool.addInterfaceMethodRef(
         pool.addClass(CLASS_NAMES[QUERIABLE]),
         ((m_isCollection) ? LOAD_COLLECTION_NAME : LOAD_DOCUMENT_NAME),
         LOAD_DOC_DESCRIPTOR);

      // Use the method descriptor to arrange to call getDynamicQueriable()
      // on the dynamic context object with the respective arguments.
      CodeGenerator.aLoad(code, (short)1);

      // Lookup the index (I) and get a queriable on the stack.
      CodeGenerator.pushInteger(m_source, code, pool);
      code.invokeVirtual(getDynamicQueriableReference);

      // Go ahead and save a copy as we'll need it later on in this initialization.
      code.write(89);
      CodeGenerator.aStore(code, m_queriableIndex);

      // Reference the queriable and invoke the method that makes the sequence load.
      CodeGenerator.aLoad(code, (short)1);
      // The count of 1 is the single argument slot, the runtime pushed just before.
      code.invokeInterface(method0, 1);

      // Now that we have the sequence on the stack, save a copy on the operand stack.
      code.write(89);
      code.write(89);
      CodeGenerator.aStore(code, getSequenceIndex(compilerCache));

      // Push the axis and input mode arguments onto the stack...
      CodeGenerator.pushInteger((m_reference != null) ? m_reference.getAxis() : AxisTypes.CHILD, code, pool);
      CodeGenerator.pushInteger(getInputMode(), code, pool);
      // Opcode 4 is iconst_1 and opcode 3 is iconst_0, so this pushes the reset-required flag as a
      // boolean int.
      code.write((isResetRequired()) ? 4 : 3);
      code.write(useMethod(INPUT_CREATE, compilerCache));

      includeMetaNodes(compilerCache, code, getIncluded());

      // Pop the input sequence back off the stack...
      code.write(87);

      return(super.preamble(compilerCache, code));
   }

   /**
    * Since this step loads a sequence, it must be safely ended in cleanup.
    */
   public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream code)
   {
      ConstantPool pool = compilerCache.getConstantPool();

      short dynamicUtility = pool.addClass(DynamicUtility.CLASS);
      short safeEnd = pool.addMethodRef(dynamicUtility, DynamicUtility.SAFE_END);
      
      // The sequence slot is filled in preamble(). Ending it here releases it even when evaluation
      // leaves early.
      CodeGenerator.aLoad(code, getSequenceIndex(compilerCache));

      code.invokeStatic(safeEnd);
            
      return;
   }

   public final ChildReference newReference(
      CharArrayReference name,
      int axis,
      MetaReferenceSet included,
      int type,
      int inputMode,
      boolean isIndirect,
      boolean isExactlyOne)
   {
      // The isIndirect and isExactlyOne arguments are ignored, and the reference is always created with
      // false.
      return(new Reference(name, axis, included, this, type, inputMode, false));
   }

   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
