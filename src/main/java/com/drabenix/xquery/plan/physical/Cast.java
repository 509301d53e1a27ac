package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.util.ArrayList;

/**
 * This physical step represents the cast operation.
 */
public class Cast extends AbstractProvider {

   /**
    * Ready step from which a singleton is received.
    */
   protected Provider m_provider;

   /**
    * Pointer to the cast type.
    */
   protected SequenceType m_castType;

   /**
    * Index in the local variables array reserved to hold the result.
    */
   protected short m_localIndex;

   /**
    * Index of the local variable that keeps track of the pass: 0 before
    * the first pass, 1 once the first pass has been taken. Used only when
    * the provider is not a singleton.
    */
   private short m_statusIndex;

   // Local name.
   protected final static CharArrayReference LOCAL_NAME =
         new CharString("cast");

   // Internal name of the class.
   protected final static CharArrayReference CAST =
         CodeGenerator.internalizeClassName(Cast.class);

   // Method used for augmentation.
   protected static final String AUGMENT_NAME = "augment";

   // Method descriptor of the augmentation method.
   protected static final CharArrayReference AUGMENT_DESCRIPTOR;

   // Create method descriptors.
   static {
      // The augment descriptor is (QueryRuntime, TypedValue, String) returning void, matching the
      // three-argument static augment method below; the order of these adds must follow its
      // parameter order.
      MethodDescriptor temp = new MethodDescriptor();
      temp.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
      temp.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
      temp.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
      AUGMENT_DESCRIPTOR = temp.returns('V');
   }

   /** 
    * Construct a step that calls cast() method to perform the conversion.
    * 
    * @param lexical a note on the RDTA Physical language XML file where this
    *    step was specified
    * @param provider a subordinate step that is ready to provide singleton
    * @param castType the target sequence type
    */
   public Cast(CharArrayReference lexical,
         Provider provider,
         SequenceType castType) {
      super(lexical);

      // Both arguments are required; render and the accessors dereference them without further
      // checks.
      assert provider != null : "Cast(): provider is null.";
      assert castType != null : "Cast(): castType is null.";

      m_provider = provider;
      m_castType = castType;
      // This step marks an entry point in render so that the provider can resume evaluation after
      // the cast.
      m_setsEntryPoint = true;
   }

   /** 
    * Report readiness to provide singleton or empty value.
    * 
    * @return true always
    */
   public final boolean isSingleton() {
      return true;
   }

   /** 
    * @see com.drabenix.xquery.plan.physical.Step#render(com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
    */
   public void render(QNameTable table, OutputSequence out, int depth)
         throws TLException {
      assert table != null : "Bind::render(): nameTable is null.";
      assert out != null : "Bind::render(): outputSequence is null.";

      // Render the open tag.
      out.storeElement(
            Physical.NAMESPACE_PREFIX,
            table.get(Physical.NAMESPACE_URI, LOCAL_NAME),
            depth,
            null,
            false);
   }

   /** 
    * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
    */
   public ByteCodeOutputStream preamble(
         CompilerCache cache,
         ByteCodeOutputStream out) {

      assert cache != null : "Cast::preamble(): compilerCache is null.";
      assert out != null : "Cast::preamble(): byteCodeOutputStream is null.";

      ConstantPool pool = cache.getConstantPool();
      assert pool != null : "Cast::preamble(): constantPool is null.";

      // Reset the status.
      if (m_statusIndex > 0) {
         // The status local is reset to 0 only when render has allocated it, which happens only
         // for a non-singleton provider; index 0 means none was reserved.
         out.write(3); // iconst_0
         CodeGenerator.iStore(out, m_statusIndex);
      }

      // Add the sequence type to the constant pool if it has a user defined type
      if (m_castType.getItemType().isUserDefined()) {

         // Only user defined item types need augmentation; the type is passed as its textual form
         // and parsed again at run time by augment.
         short seqTypeIndex = pool.addString(m_castType.toString());
         short castClassIndex = pool.addClass(CAST);
         short augmentIndex =
               pool.addMethodRef(
                  castClassIndex,
                  AUGMENT_NAME,
                  AUGMENT_DESCRIPTOR);
         // Stack for invokestatic augment: local 1 (the query runtime), the result typed value,
         // then the type string, in descriptor order.
         CodeGenerator.aLoad(out, (short) 1);
         CodeGenerator.aLoad(out, m_localIndex);
         CodeGenerator.pushConstant(seqTypeIndex, out);
         // Opcode 0xB8 is invokestatic, written as a signed byte.
         out.write(-72); // invokestatic
         out.appendShort(augmentIndex);
      }

      return out;
   }

   /** 
    * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
    */
   protected ByteCodeOutputStream render(
         CompilerCache cache,
         ByteCodeOutputStream out) {
      assert cache != null : "Cast::render(): compilerCache is null.";
      assert out != null : "Cast::render(): byteCodeOutputStream is null.";

      // Require a local variable for the result.
      m_localIndex = cache.getLocalInstance(m_castType.getItemType().getBasicType(), true);

      // Registration makes preamble run, either to augment a user defined type or to reset the
      // status local of a non-singleton provider.
      if (m_castType.getItemType().isUserDefined() || !m_provider.isSingleton()) {

         // Register this step.
         cache.addInitializer(this);
      }

      // A non-singleton provider may deliver zero, one or more items, so a pass flag tells the
      // first item from any later one: a second item is a cardinality error.
      if (!m_provider.isSingleton()) {

         // Check for optional occurrence
         boolean isOptional = isOptional();

         // Check the status.
         m_statusIndex = cache.useFreeLocalIndex();
         // Status 0 means first pass; a nonzero status jumps to the second pass check.
         CodeGenerator.iLoad(out, m_statusIndex);
         out.write(-102); // ifne
         int jumpToEvaluation = out.leap();
         // Mark the first pass as taken before the provider's item is examined.
         out.write(4); // iconst_1
         CodeGenerator.iStore(out, m_statusIndex);

         // Branch away on empty input.
         out.write(-103); // ifeq
         int jumpOutOfLoop = out.leap();

         out.write(
            AbstractPhysicalStep.useMethod(
               AbstractPhysicalStep.INPUT_GET_VALUE,
               cache));
         CodeGenerator.aLoad(out, m_localIndex);
         // Swap puts the input value above the result local so that castFrom is called on the
         // result with the input as argument.
         out.write(95); // swap
         out.write(
            AbstractPhysicalStep.useMethod(
               AbstractPhysicalStep.TV_CAST_FROM,
               cache));
         // The goto's target is supplied by the provider so that control returns to it for the
         // next item.
         out.write(-89); // goto

         m_provider.takeControl(out);

         out.land(jumpToEvaluation);
         // Second pass: no more input ends the step.
         out.write(-103); // ifeq
         int jumpToEnd = out.leap();

         // Empty input without optional occurrence is an error too.
         if (!isOptional) {
            // A required cast type treats empty input like a second item: both report the
            // cardinality error.
            out.land(jumpOutOfLoop);
         }
         // Report wrong cardinality (an error).
         out.write(87); // pop
         // The pop discards the provider's flag before the exception is raised.
         AbstractPhysicalStep.exception("xq-dynamic-00009", cache, out, getLexicalForm());

         // Check for optional occurrence
         if (isOptional) {
            // Set empty result.
            out.land(jumpOutOfLoop);
            // Optional cast type: empty input yields an empty result rather than an error.
            CodeGenerator.aLoad(out, m_localIndex);
            out.write(
               AbstractPhysicalStep.useMethod(
                  AbstractPhysicalStep.TV_EMPTY,
                  cache));
         }

         out.land(jumpToEnd);

         // Pop the provider's flag and reset the status so that the next evaluation starts with a
         // first pass.
         out.write(87); // pop
         out.write(3); // iconst_0
         CodeGenerator.iStore(out, m_statusIndex);
      }
      else {
         // Using singleton: just cast it.
         CodeGenerator.aLoad(out, m_localIndex);
         // Singleton provider leaves the input on the stack; swap makes the result local the
         // receiver of castFrom.
         out.write(95); // swap
         out.write(
               AbstractPhysicalStep.useMethod(
                  AbstractPhysicalStep.TV_CAST_FROM,
                  cache));
      }
      // Attach this step to the entry point.
      setEntryPoint(out, cache);
      // The result is left on the stack for the consumer after the entry point.
      CodeGenerator.aLoad(out, m_localIndex);

      return out;
   }

   /**
    * Return stack usage of this step.
    * 
    * @return the maximum stack usage of this step
    */
   public short getStackUsage() {
      return 1;
   }

   /**
    * Return stack net usage of this step.
    * 
    * @return the maximum stack net usage of this step
    */
   public short getStackNetUsage() {
      // Net usage of 2 covers the input value and the result held at the same time during
      // castFrom.
      return 2;
   }

   /**
    * Require the feature for this step and for its provider.
    * 
    * @param feature the feature that this instance is dependent from
    */
   public void require(int feature) {
      super.require(feature);

      m_provider.require(feature);
   }

   /**
    * Push the result held in the local variable.
    * 
    * @param cache to manage the overall compilation context
    * @param out an output stream to generate byte code to
    */
   public final void push(CompilerCache cache, ByteCodeOutputStream out) {

      // Index 0 would mean render has not allocated the result local yet.
      assert m_localIndex > 0 : "Cast::push(): m_localIndex is not initialized.";

      // Push the value or empty.
      CodeGenerator.aLoad(out, m_localIndex);
   }

   /** 
    * Report the basic type of the target item type.
    * 
    * @return the basic type of the cast type's item type
    */
   public final int getType() {
      return m_castType.getItemType().getBasicType();
   }

   /**
    * Ask the provider for the origin of the arguments.
    * 
    * @return the origin indicator from the receiver's argument or null
    */
   public Source getOrigin() {
      return m_provider.getOrigin();
   }

   /**
    * Append the list with the origin that this step depends on. Ask the provider
    * for the distinct sources that it depends on.
    * 
    * @param sources list of sources to be added to
    */
   public void addOrigins(ArrayList sources) {
      m_provider.addOrigins(sources);
   }

   /**
    * Invoke the reset() on the provider. If the provider is not a singleton,
    * reset the status index to signal for the first pass.
    * 
    * @param cache a container for the compile-time caches used
    * @param out the output stream to render to
    */
   public final void resetProvider(CompilerCache cache, ByteCodeOutputStream out) {

      m_provider.reset(
         cache,
         out);

      if (!m_provider.isSingleton()) {
         out.write(3); // iconst_0
         // Without this reset a re-evaluated provider would start in the second pass and report a
         // cardinality error.
         CodeGenerator.iStore(out, m_statusIndex);
      }
   }

   /**
    * Augment the typed value with the given type.
    * 
    * @param queryRuntime to use to parse the type
    * @param tv the value to augment
    * @param type a textual representation of the type to parse
    */
   public static void augment(
         QueryRuntime queryRuntime,
         TypedValue tv,
         String type) throws TLException {

      assert type != null : "Cast::augment(): sequenceType is null.";

      // The string form comes from SequenceType.toString in preamble and is parsed back here at
      // run time.
      SequenceType seqType = SequenceTypeParser.parse(queryRuntime, type);
      ItemType itemType = seqType.getItemType();
      // Only the item type's type component is attached; the occurrence indicator is ignored.
      tv.annotate(itemType.getTypeComponent());
   }

   /**
    * Augment the typed value with the given type.
    *
    * @param tv the value to augment
    * @param type an atomic item type
    */
   public static void augment(
         TypedValue tv,
         ItemType type) {

      assert type != null : "Cast::augment(): itemType is null.";
      // Only atomic item types are accepted by this overload.
      assert type instanceof BaseAtomicType : "Cast::augment(): itemType is not atomic.";

      tv.annotate(type.getTypeComponent());
   }

   /**
    * Returns true if the occurrence indicator specifies optional type.
    * 
    * @return true if the occurrence indicator specifies optional type;
    * false otherwise
    */
   protected final boolean isOptional() {

      int occurrenceIndicator = m_castType.getOccurrenceIndicator();
      // Occurrence indicators -1 and -3 are the ones treated as allowing an empty sequence.
      return occurrenceIndicator == SequenceType.ZERO_OR_MORE || occurrenceIndicator == SequenceType.ZERO_OR_ONE;
   }
}
