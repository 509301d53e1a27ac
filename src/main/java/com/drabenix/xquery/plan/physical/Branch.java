package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;

public class Branch extends AbstractPhysicalStep
{
   /**
    * The step control jumps to when the branch is taken.
    */
   protected PhysicalStep m_goto;

   /**
    * True for branches taken on success; false, otherwise.
    */
   protected boolean m_onSuccess;

   /**
    * Specifies how many items the step must pop before reaching the target.
    */
   private int m_cleanStack;

   private static final CharArrayReference LOCAL_NAME = new CharString("branch");

   private static final String SUCCESS = "success";
   private static final String STACK = "pop";

   private static final String TO_NAME = "to";

   static Class branchClass;

   /**
    * For the sake of efficiency we assume that the arguments are well-formed.
    *
    * @param goTo The step control jumps to when the branch is taken.
    * @param onSuccess True for branches taken on success; false, otherwise.
    * @param cleanStack Specifies how many items the step must pop before reaching the target.
    */
   public Branch(PhysicalStep goTo, boolean onSuccess, int cleanStack)
   {
      super();

      assert goTo != null:
         "Branch(): goTo is null.";

      m_goto = goTo;
      m_onSuccess = onSuccess;
      m_cleanStack = cleanStack;
   }

   /**
    * Visitor method for rendering the step.
    */
   public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException
   {
      assert nameTable != null:
         "Branch::render(): nameTable is null.";
      assert outputSequence != null:
         "Branch::render(): outputSequence is null.";

      XSInteger atomicValue = new XSInteger();
      QName name = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);

      QName to = nameTable.get(null, TO_NAME);
      QName success = nameTable.get(null, SUCCESS);
      QName pop = nameTable.get(null, STACK);

      // Open the step's element and emit its attributes.
      outputSequence.storeElement(Physical.NAMESPACE_PREFIX, name, level, null, true);
      outputSequence.storeAttribute(null, success, (m_onSuccess) ? XSBoolean.TRUE : XSBoolean.FALSE, level + 1, null, null, true);

      // Identify the target step by its hash code.
      atomicValue.attachInteger(m_goto.hashCode());
      outputSequence.storeAttribute(null, to, atomicValue, level + 1, null, null, true);

      // Set up an attribute to specify how many elements to pop.
      atomicValue.attachInteger(m_cleanStack);
      outputSequence.storeAttribute(null, pop, atomicValue, level + 1, null, null, true);
   }

   public final short getStackUsage()
   {
      return(0);
   }

   public final short getStackNetUsage()
   {
      return((short)(-m_cleanStack - 1));
   }

   public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
   {
      return(byteCodeOutputStream);
   }

   public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream code)
   {
      assert code != null: "Branch::render(): byteCodeOutputStream is null.";

      ConstantPool pool = compilerCache.getConstantPool();
      // Class name index 12 is expected to have a getBooleanValue() method that returns the test
      // result.
      short boolReference = pool.addClass(CLASS_NAMES[12]);
      short getBooleanValue = pool.addMethodRef(boolReference, "getBooleanValue", "()Z");

      code.invokeVirtual(getBooleanValue);

      if(m_cleanStack > 0)
      {
         // Jump over the stack cleanup when the branch is not taken.
         byte comparison = (!m_onSuccess) ? (byte)-102 : (byte)-103;
         code.write(comparison);

         // Leap into the expression context.
         code.leap();

         // Pop the stack until we enable the branch.
         while(m_cleanStack > 1)
         {
            code.write(88);
            m_cleanStack -= 2;
         }

         if(m_cleanStack == 1)
            code.write(87);

         // Transfer control from the leaf context to branch target.
         code.write(-89);

         m_goto.takeControl(code);

         // If we leapt into a sub-context then land.
         code.land();
      }
      else
      {
         // With nothing to pop, a direct conditional jump to the target is enough: ifeq when taken
         // on failure, ifne when taken on success.
         code.write((m_onSuccess) ? (byte)-102 : (byte)-103);
         m_goto.takeControl(code);
      }
      return(code);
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
