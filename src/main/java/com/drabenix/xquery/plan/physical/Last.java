package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;

import com.drabenix.xquery.plan.Disposition;
import java.util.ArrayList;

/**
 * Physical step that yields the last() value of the bindings produced by its
 * provider, as an integer instance held in a local variable.
 */
public class Last
   extends AbstractProvider
   implements ProviderMutator
{
   /**
    * Creates a last step bound to the given provider and asks the provider's
    * counter to save the last value.
    */
   public Last(CharArrayReference lexical, Provider provider)
   {
      super (lexical);
      assert provider != null : "Last(): provider invalid.";
      m_provider = provider;
      // The counter comes from the provider, so it must be looked up again whenever the provider
      // changes.
      m_counter = provider.getLastCounter(this);
      m_counter.saveLast();
      // Feature 2 is Provider.RESET: last() counts the input through, then restarts it.
      provider.require(Provider.RESET);
   }

   public void setProvider(Provider provider)
   {
      m_provider = provider;
      // Swapping the provider also swaps the counter and re-requests saving of the last value;
      // otherwise pushLast would read the old provider's counter.
      m_counter = provider.getLastCounter(this);
      m_counter.saveLast();
   }

   public Provider getProvider()
   {
      return m_provider;
   }

   public void render(QNameTable nameTable,
                      OutputSequence outputSequence,
                      int depth)
      throws TLException
   {
      assert nameTable != null : "Bind::render(): nameTable is null.";

      assert outputSequence != null : "Bind::render(): outputSequence is " +
         "null.";

      outputSequence.storeElement(Physical.NAMESPACE_PREFIX,
                                  nameTable.get(Physical.NAMESPACE_URI,
                                                LOCAL_NAME),
                                  depth, null, false);
   }

   public final short getStackUsage()
   {
      // Three slots: the integer instance, its dup and the pushed last value.
      return 3;
   }

   public final short getStackNetUsage()
   {
      // After attachInteger consumes the dup and the int, one reference stays on the stack.
      return 1;
   }

   /**
    * Nothing to track for this step.
    */
   public void trackPosition()
   {
   }

   public char getDisposition()
   {
      return Disposition.POSITION;
   }

   public ByteCodeOutputStream pushPosition(ByteCodeOutputStream code)
   {
      // iconst_1
      code.write(4);
      return code;
   }

   /**
    * Loads the integer instance and attaches the last value pushed by the
    * provider's counter to it.
    */
   protected ByteCodeOutputStream render(CompilerCache cache,
                                         ByteCodeOutputStream code)
   {
      assert cache != null : "Position::render(): compilerCache is null.";
      assert code != null : "Position::render(): byteCodeOutputStream " +
         "is null.";
      ConstantPool pool = cache.getConstantPool();
      assert pool != null : "Position::render(): constantPool is null.";

      // Type 33 is the integer type this step reports from getType, so the local and
      // CLASS_NAMES[33] describe the same class.
      m_xsIntIndex = cache.getLocalInstance(TypedValue.XS_INTEGER, true);
      // Registering as an initializer makes preamble run, which sets the last-value local before
      // any use.
      cache.addInitializer(this);

      short xsInt =
         pool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);

      short attachInt = pool.addMethodRef(xsInt, ATTACH_INTEGER,
                                          ATTACH_INTEGER_DESCRIPTOR);

      CodeGenerator.aLoad(code, m_xsIntIndex);
      // dup
      code.write(89);

      // pushLast must come after the dup, so the stack is instance, instance, int when
      // attachInteger is invoked with descriptor (I)V.
      m_last = m_counter.pushLast(cache, code);

      // invokevirtual
      code.write(-74);
      code.appendShort(attachInt);

      return code;
   }

   public final boolean isLastSaved()
   {
      // The last value counts as saved if either this step or its provider saved it.
      return super.isLastSaved() || m_provider.isLastSaved();
   }

   public boolean isMutator()
   {
      return true;
   }

   public final boolean isSingleton()
   {
      return true;
   }

   /**
    * Pushes the integer instance holding the last value on to the stack.
    *
    */
   public final void push(CompilerCache cache, ByteCodeOutputStream code)
   {
      // Valid only after render has assigned m_xsIntIndex.
      CodeGenerator.aLoad(code, m_xsIntIndex);
   }

   public final int getType()
   {
      return TypedValue.XS_INTEGER;
   }

   /**
    * Initializes the local holding the last value to -1.
    *
    */
   public ByteCodeOutputStream preamble(CompilerCache cache,
                                        ByteCodeOutputStream code)
   {
      // iconst_m1
      code.write(2);

      // Stores -1 into the slot chosen by pushLast during render, so render must run before
      // preamble.
      return CodeGenerator.iStore(code, m_last);
   }

   public Source getOrigin()
   {
      return m_provider.getOrigin();
   }

   public void addOrigins(ArrayList origins)
   {
      m_provider.addOrigins(origins);
   }

   private static final CharArrayReference LOCAL_NAME = new
      CharString("last");

   /**
    * The provider's counter for the last value.
    */
   protected Counter m_counter;

   /**
    * The index of the local variable holding the integer instance.
    */
   protected short m_xsIntIndex;

   /**
    * The local variable slot holding the last value.
    */
   private short m_last;

   private Provider m_provider;

   private static final String ATTACH_INTEGER = "attachInteger";

   private static final String ATTACH_INTEGER_DESCRIPTOR = "(I)V";
}
