package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.Disposition;

/**
 * A step that generates no code.
 *
 */
public class NOP
   extends AbstractPhysicalStep
{
   /**
    * Renders the current step. As there are no children, it is a leaf
    * element.
    *
    */
   public void render(QNameTable nameTable,
                      OutputSequence outputSequence,
                      int depth)
      throws TLException
   {
      XSInteger value = new XSInteger();

      QName name = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
      QName identifier = nameTable.get(null, ID);

      outputSequence.storeElement(Physical.NAMESPACE_PREFIX, name, depth, null,
                                  true);

      // The id comes from hashCode, so it can differ between runs and is not unique among steps.
      value.attachInteger(hashCode());
      outputSequence.storeAttribute(null, identifier, value, depth + 1, null,
                                    null, true);
   }

   /**
    * A no-op uses no stack.
    *
    */
   public short getStackUsage()
   {
      return 0; // no-op
   }

   /**
    * A no-op has no net effect on the stack.
    *
    */
   public short getStackNetUsage()
   {
      return 0; // no-op
   }

   /**
    * Returns the disposition of the current no-op, '0'.
    *
    */
   public char getDisposition()
   {
      // Disposition '0' marks a no-op step.
      return Disposition.NOP;
   }

   protected ByteCodeOutputStream render(CompilerCache cache,
                                         ByteCodeOutputStream out)
   {
      // Emits no bytecode, matching zero stack usage and zero net stack effect.
      return out;
   }

   private static final CharArrayReference LOCAL_NAME = new CharString("nop");

   private static final String ID = "id";
}
