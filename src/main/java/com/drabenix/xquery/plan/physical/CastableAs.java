package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.ArrayList;

/**
 * This physical step represents the castable as operation.
 */
public class CastableAs extends AbstractProvider {

   /**
    * Provide step from which a singleton is received.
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
    * True if the negated operation requested.
    */
   protected boolean m_isNegated;

   /**
    * Index of the local variable that keeps track of the pass: 0 before
    * the first pass, 1 once the first pass has been taken.
    */
   private short m_statusIndex;

   // Local name.
   private static final CharArrayReference LOCAL_NAME =
         new CharString("castable-as");

   /** 
    * Construct a step that calls castableFrom method to perform the conversion.
    * 
    * @param lexical a note on the RDTA Physical language XML file where this
    *    step was specified
    * @param provider a subordinate step that is ready to provide singleton
    * @param seqType the target sequence type
    * @param negated true if this step provides the negated operation
    */
   public CastableAs(
         CharArrayReference lexical,
         Provider provider,
         SequenceType seqType,
         boolean negated) {
      super(lexical);

      // Both arguments are required; render and the accessors dereference them without checks.
      assert provider != null : "Cast(): provider is null.";
      assert seqType != null : "Cast(): castType is null.";

      m_provider = provider;
      m_castType = seqType;
      m_isNegated = negated;
   }

   /** Render the step using a name table and an output sequence writer.
    * 
    * @param table the name table that contains the QName for the step
    * @param out the output sequence writer to render to
    * @param depth current recursion depth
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
      out.write(3); // iconst_0
      // Unlike Cast, the status local is always allocated in render, so it is reset
      // unconditionally.
      CodeGenerator.iStore(out, m_statusIndex);

      // Add the sequence type to the constant pool
      short seqTypeIndex = pool.addString(m_castType.toString());
      // The augmentation method and descriptor are shared with Cast, so the descriptor must stay
      // in step with Cast.augment.
      short castClassIndex = pool.addClass(Cast.CAST);
      short augmentIndex =
            pool.addMethodRef(
               castClassIndex,
               Cast.AUGMENT_NAME,
               Cast.AUGMENT_DESCRIPTOR);
      // Stack for Cast.augment: local 1 (query runtime), the result typed value, then the type
      // string.
      CodeGenerator.aLoad(out, (short) 1);
      CodeGenerator.aLoad(out, m_localIndex);
      CodeGenerator.pushConstant(seqTypeIndex, out);
      out.write(-72); // invokestatic
      out.appendShort(augmentIndex);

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

      // A resettable step
      m_statusIndex = cache.useFreeLocalIndex();

      // Require a local variable for the result.
      m_localIndex = cache.getLocalInstance(m_castType.getItemType().getBasicType(), true);

      // Register this step.
      cache.addInitializer(this);

      // Constants for conversion to method calls.
      ConstantPool pool = cache.getConstantPool();
      short interfaceIndex =
            pool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
      // castableFrom is an interface method taking a TypedValue and returning a boolean int.
      final short methodReference =
            pool.addInterfaceMethodRef(
               interfaceIndex,
               "castableFrom",
               "(Lcom/drabenix/xml/types/TypedValue;)Z");

      // Constants for returning true and false.
      short classIndex = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
      // With negation the true and false constants swap, so the branch logic below is the same for
      // both forms.
      final short trueVal =
            pool.addFieldRef(
               classIndex,
               (m_isNegated) ? "FALSE" : "TRUE",
               "Lcom/drabenix/xml/types/XSBoolean;");
      final short falseVal =
            pool.addFieldRef(
               classIndex,
               (m_isNegated) ? "TRUE" : "FALSE",
               "Lcom/drabenix/xml/types/XSBoolean;");

      if (!m_provider.isSingleton()) {

         // Check for optional occurrence
         boolean isOptional = isOptional();

         // Check the status.
         CodeGenerator.iLoad(out, m_statusIndex);
         out.write(-102); // ifne
         int jumpToEvaluation = out.leap();
         out.write(4); // iconst_1
         CodeGenerator.iStore(out, m_statusIndex);

         // Branch away on empty input.
         out.write(-103); // ifeq
         int jumpOutOfLoop = out.leap();

         // Retrieve the value of the input and check whether it is castable.
         out.write(
            AbstractPhysicalStep.useMethod(
               AbstractPhysicalStep.INPUT_GET_VALUE,
               cache));
         CodeGenerator.aLoad(out, m_localIndex);
         out.write(95); // swap
         out.write(-71); // invokeinterface
         out.appendShort(methodReference);
         // The invokeinterface operands are count 2 (receiver and argument) followed by a zero
         // byte, written together as the short 512.
         out.appendShort(512);

         // Not castable: return false; otherwise ask provider to take control.
         out.write(-103); // ifeq
         // A value that cannot be cast ends at the false result without asking the provider for
         // more items; the provider is reset below.
         int jumpToReturnFalse1 = out.leap();
         out.write(-89); // goto
         m_provider.takeControl(out);

         // Second pass.
         out.land(jumpToEvaluation);
         // No more input is a success.
         out.write(-103); // ifeq
         // On the second pass, no further item means exactly one castable item was seen, which is
         // true.
         int jumpToReturnTrue = out.leap();
         // A second item makes the cardinality wrong, so the flag is popped and the result is
         // false.
         out.write(87); // pop
         out.write(-89); // goto
         int jumpToReturnFalse2 = out.leap();

         // Empty input without optional occurrence fails.
         if (!isOptional) {
            // Required cast type: empty input pops the flag and yields false.
            out.land(jumpOutOfLoop);
            out.write(87); // pop
         }
         out.land(jumpToReturnFalse1);
         out.land(jumpToReturnFalse2);
         out.write(-78); // getstatic
         out.appendShort(falseVal);
         out.write(-89); // goto
         int jumpToReturn1 = out.leap();

         // Accept optional on empty result
         if (isOptional) {
            // Optional cast type: empty input joins the true path, which pops the flag.
            out.land(jumpOutOfLoop);
         }
         out.land(jumpToReturnTrue);
         out.write(87); // pop
         out.write(-78); // getstatic
         out.appendShort(trueVal);
         // Resolve the local goto's.
         out.land(jumpToReturn1);

         // Prepare for next run: reset the provider, which a false result may leave in the
         // middle of its sequence, and the status, so that the next evaluation starts with a
         // first pass.
         resetProvider(cache, out);
      }
      else {

         // Singleton: the input is on the stack. An empty input is castable to an optional type
         // only, which castableFrom does not tell, as it casts an empty value to an empty one.
         out.write(89); // dup
         out.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, cache));
         out.write(-102); // ifne
         int jumpOnEmpty = out.leap();
         // Swap makes the result local the receiver of castableFrom.
         CodeGenerator.aLoad(out, m_localIndex);
         out.write(95); // swap
         out.write(-71); // invokeinterface
         out.appendShort(methodReference);
         out.appendShort(512);
         // Output return value.
         out.write(-103); // ifeq
         int jumpToReturnFalse = out.leap();
         // True.
         out.write(-78); // getstatic
         out.appendShort(trueVal);
         out.write(-89); // goto
         int jumpToReturn = out.leap();
         out.land(jumpToReturnFalse);
         // False.
         out.write(-78); // getstatic
         out.appendShort(falseVal);
         out.write(-89); // goto
         int jumpToReturn2 = out.leap();
         // Empty input: pop it and give the result of the occurrence indicator.
         out.land(jumpOnEmpty);
         out.write(87); // pop
         out.write(-78); // getstatic
         out.appendShort(isOptional() ? trueVal : falseVal);
         // Resolve the local goto's.
         out.land(jumpToReturn);
         out.land(jumpToReturn2);
      }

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
      // Net usage of 2 covers the input value and the result local held together during
      // castableFrom.
      return 2;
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
    * To find the source for the result value of this step same as that of 
    * the child.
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
    * Push the value held in the local variable.
    * 
    * @param cache container for the compile-time caches to use
    * @param out bytecode output stream to use for the rendering
    */
   public final void push(CompilerCache cache, ByteCodeOutputStream out) {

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
    * Invoke the reset() on the provider. Reset the status index to signal
    * for the first pass.
    *
    * @param cache a container for the compile-time caches used
    * @param out the output stream to render to
    */
   public final void resetProvider(CompilerCache cache, ByteCodeOutputStream out) {

      m_provider.reset(
         cache,
         out);

      // Reset the status for the first pass.
      out.write(3); // iconst_0
      CodeGenerator.iStore(out, m_statusIndex);
   }

   /**
    * Returns true if the occurrence indicator specifies optional type.
    * 
    * @return true if the occurrence indicator specifies optional type;
    * false otherwise
    */
   protected final boolean isOptional() {

      int occurrenceIndicator = m_castType.getOccurrenceIndicator();
      return occurrenceIndicator == SequenceType.ZERO_OR_MORE || occurrenceIndicator == SequenceType.ZERO_OR_ONE;
   }
}
