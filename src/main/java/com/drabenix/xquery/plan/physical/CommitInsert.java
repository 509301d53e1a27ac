package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.framework.OutputSequenceWrapper;

/**
 * Implements interface to the inserting operation to be used for 
 * an update expression.
 */
public class CommitInsert extends EndRedirect implements Provider {

   /**
    * Cleanup status. If this flag is clear the cleanUp() method skips
    * its logic.
    */
   private short m_setComplete;

   // Local name.
   private final static CharArrayReference LOCAL_NAME_INSERT =
         new CharString("commit-insert");

   /**
    * Used when the redirect Insert is a replace rather than an insert.
    */
   private final static CharArrayReference LOCAL_NAME_REPLACE =
         new CharString("commit-replace");

   /** Construct a step that signals to the collector end of the document.
    * 
    * @param lexical a note on the RDTA Physical language XML file where this
    *    step was specified
    * @param redirect the insert step used as a redirect mechanism
    */
   protected CommitInsert(CharArrayReference lexical, Insert redirect) {
      super(lexical, redirect);
      m_setsEntryPoint = true;
   }

   /** 
    * The CommitInsert is used to perform an insert or replace.
    * 
    * @return disposition indicator - fixed to the value of C
    */
   public final char getDisposition() {
      // Disposition 'C' marks this step as the commit of an insert or replace.
      return 'C';
   }

   /** Render the step using a name table and an output sequence writer.
    * 
    * @param table the name table that contains the QName for the step
    * @param out the output sequence writer to render to
    * @param depth current recursion depth
    */
   public void render(QNameTable table, OutputSequence out, int depth)
         throws TLException {

      assert table != null : "Exists::render(): nameTable is null.";
      assert out != null : "Exists::render(): outputSequence is null.";

      // The element name follows whether the redirect Insert performs an insert or a replace.
      QName qn = table.get(Physical.NAMESPACE_URI,
         ((Insert) m_redirect).m_isInsert ? LOCAL_NAME_INSERT : LOCAL_NAME_REPLACE);

      // Render the open tag.
      out.storeElement(
         Physical.NAMESPACE_PREFIX,
         qn,
         depth,
         null,
         true);
   }

   /**
    * Report that instance provides a singleton.
    * 
    * @return true always
    */
   public final boolean isSingleton() {
      return true;
   }

   /** Perform preparation.
    * 
    * @param cache to manage the overall compilation context
    * @param out an output stream to generate byte code to
    */
   public ByteCodeOutputStream preamble(
         CompilerCache cache,
         ByteCodeOutputStream out) {

      super.preamble(cache, out);

      // Prepare the cleanup flag.
      out.write(3); // iconst_0
      // The flag starts at 0 so that cleanUp skips completion unless end has run and the flag was
      // set elsewhere.
      CodeGenerator.iStore(out, getSetCompleteIndex(cache));

      return out;
   }

   /**
    * If the cleanup flag is set, safely complete the output sequence,
    * release the writeable and clear the flag.
    * 
    * @param cache to manage the overall compilation context
    * @param out an output stream to generate byte code to
    */
   public void cleanUp(CompilerCache cache, ByteCodeOutputStream out) {

      // The ifeq skips to the land at the end; nothing is done when the flag is 0.
      CodeGenerator.iLoad(out, getSetCompleteIndex(cache));
      out.write(-103); // ifeq
      out.leap();

      // Safely call set complete.
      ConstantPool pool = cache.getConstantPool();
      short classIndex = pool.addClass(DynamicUtility.CLASS);
      short methodIndex =
            pool.addMethodRef(
               classIndex,
               DynamicUtility.SAFE_SET_COMPLETE);
      // Local 2 holds the output sequence, which is passed to the safe set-complete helper.
      CodeGenerator.aLoad(out, (short) 2);
      out.invokeStatic(methodIndex);

      // Do the release anyway.
      doRelease(cache, out);

      // Disable the setComplete from any other invocation.
      out.write(3); // iconst_0
      // Clearing the flag keeps a later cleanUp from completing or releasing twice.
      CodeGenerator.iStore(out, getSetCompleteIndex(cache));

      out.land();
   }

   /** 
    * Just push the name of the URI associated with the collection.
    * 
    * @param cache to use in code generation
    * @param out byte code is output here
    */
   public final void push(CompilerCache cache, ByteCodeOutputStream out) {

      // Return the xsAnyURI that will be used to read the collection.
      CodeGenerator.aLoad(out, ((Insert) m_redirect).m_uriIndex);
   }

   /** 
    * Report the type of the provided URI value.
    * 
    * @return the type code of the provided value
    */
   public final int getType() {
      // Type code 48 is reported for the URI value pushed from the insert's URI local.
      return 48;
   }

   /** Perform ending of the document.
    * 
    * @param cache to manage the overall compilation context
    * @param out an output stream to generate byte code to
    */
   protected void end(CompilerCache cache, ByteCodeOutputStream out) {

      // Register.
      cache.addInitializer(this);

      // Invoke method setComplete of the outputSequence and release the writeable.
      CodeGenerator.aLoad(out, (short) 2);
      // The normal path completes the output sequence directly, then releases the writeable.
      out.write(
         AbstractPhysicalStep.useMethod(
            AbstractPhysicalStep.OUTPUT_COMPLETE,
            cache));
      doRelease(cache, out);

      // Clear the setComplete flag.
      out.write(3); // iconst_0
      // After a normal completion the flag is cleared so that cleanUp does nothing.
      CodeGenerator.iStore(out, getSetCompleteIndex(cache));

      // Push the value or empty.
      CodeGenerator.aLoad(out, ((Insert) m_redirect).m_uriIndex);
      // Set entry point.
      setEntryPoint(out, cache);
   }

   /**
    * Returns insert does not use redirect stack
    * 
    * @return 0
    */
   protected short getRedirectStackUsage() {
      // This step needs no redirect stack slots.
      return 0;
   }

   /**
    * Grab the setComplete variable. If  no free index has been reserved yet
    * reserve one. Return the index.
    *
    * @param cache reference to retrieve the variable from
    * @return reference to the setComplete variable index
    */
   public final short getSetCompleteIndex(CompilerCache cache) {

      // If no index - get one.
      if (m_setComplete == 0) {
         // The index is reserved lazily and reused, so preamble, end and cleanUp all store to the
         // same local.
         m_setComplete = cache.useFreeLocalIndex();
      }
      return m_setComplete;
   }

   /**
    * Load and cast the active sequence. Release the active writeable.
    *
    * @param cache compile-time caches container
    * @param out stream to write to
    */
   private final void doRelease(CompilerCache cache, ByteCodeOutputStream out) {

      // Retrieve the wrapped sequence.
      ConstantPool pool = cache.getConstantPool();
      short osWrapperIndex =
            pool.addClass(OutputSequenceWrapper.CLASS);
      short getMethodIndex =
            pool.addMethodRef(
               osWrapperIndex,
               OutputSequenceWrapper.GET_WRAPPED);

      // Prepare the release.
      short writeableIndex =
            pool.addClass(Writeable.CLASS);
      short releaseIndex =
            pool.addInterfaceMethodRef(
               writeableIndex,
               Writeable.RELEASE);

      CodeGenerator.aLoad(out, (short) 2);
      // Local 2 is cast to OutputSequenceWrapper to reach the wrapped sequence.
      out.checkCast(osWrapperIndex);
      out.invokeVirtual(getMethodIndex);
      CodeGenerator.aLoad(out, ((Insert) m_redirect).m_writeableIndex);
      // Swap orders the stack as writeable, then wrapped sequence, for the interface release call
      // with one argument.
      out.write(95); // swap
      out.invokeInterface(releaseIndex, 1);
   }
}
