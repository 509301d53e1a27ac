package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.TypedValueProxy;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.EndRedirect;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

/**
 * 
 * Terminates a sub-branch of an execution plan to a
 * <code>Cache</code>. The implementation provides both singleton
 * value access, as well as sequence access.
 * 
 */

public class CacheEndRedirect
  extends EndRedirect
  implements Refinable
{
 /**
  * Pre-allocated string reference to the shared
  * <code>Lexical</code> form for <code>CacheEndRedirect</code> instances.
  */
 
 private static final CharArrayReference LOCAL_NAME =
	new CharString("cache-end-redirect");
 
 /**
  * Set to <code>true</code> if this <code>Cache</code> result is
  * a singleton (treated differently than an arbitrary <code>Cache</code>).
  */
 
 protected final boolean m_isSingleton;

 /**
  * The data type of the cached result.
  */
 
 protected final int m_dataType;
  
 /**
  * Creates the end of the given <code>CacheRedirect</code>.
  * 
  * @param lexical
  * The lexical form of this step.
  * 
  * @param redirect
  * The <code>CacheRedirect</code> that supplies the contents
  * of the <code>Cache</code>.
  */
 
 protected CacheEndRedirect(final CharArrayReference lexical,
	                         final CacheRedirect redirect)
 {
  super(lexical,redirect);
  
  // This end always registers an entry point. For non-singletons, render() sets it before each
  // fetch.
  m_setsEntryPoint = true;

  // The singleton flag and data type are copied once here. Later changes to the redirect do not
  // reach this end.
  m_isSingleton = redirect.m_isSingleton;
  m_dataType = redirect.m_dataType;
 }
 
 /**
  * Prints the name of this <code>CacheEndRedirect</code>, including
  * its hash code as an identifier.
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
                        nameTable.get(Logical.NAMESPACE_URI,LOCAL_NAME),
                        level,
                        null,false);
  
  sequence.storeAttribute(null,
                          nameTable.get(null,"id"),
                          new XSInteger(hashCode()),
                          level + 1,
                          null,null,true);
 }
 
 /**
  * Returns <code>true</code>.
  */
 
 public final boolean isRefinable()
 {
  return true;
 }

 /**
  * Renders the redirect, then either pushes the singleton value or
  * registers the entry point and fetches the next item of the
  * redirected sequence.
  */
 
 public ByteCodeOutputStream render(final CompilerCache compilerCache,
                                    final ByteCodeOutputStream stream)
 {
  assert compilerCache != null :
         "Exists::render(): compilerCache is null.";
  
  assert stream != null :
         "Exists::render(): byteCodeOutputStream is null.";
  
  super.render(compilerCache,stream);
 
  // A singleton pushes its value directly. A sequence instead fetches its next item on every loop
  // entry.
  if ( m_isSingleton ) {
   // A typeswitch test jumps back here to read the value again.
   setEntryPoint(stream,compilerCache);
   push(compilerCache,stream);
   if ( Debug.DEBUG )
    Debug.render(compilerCache,stream,stream.size(),Debug.REPORT_OBJ);
  } else {
   setEntryPoint(stream,compilerCache);
   CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).m_redirectedIndex);
   // The dup leaves the sequence under the INPUT_NEXT result, the same [sequence, result] pair
   // that push() produces for non-singletons.
   stream.write(0x59);
   stream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT,
                                               compilerCache));
   if ( Debug.DEBUG )
    Debug.render(compilerCache,stream,stream.size(),Debug.REPORT_INT);
  }
  
  return stream;
 }
 
 /**
  * Only closes text when this is not a singleton.
  */
  
 protected void closeText(final CompilerCache compilerCache,
                          final ByteCodeOutputStream stream)
 {
  if ( !m_isSingleton )
   super.closeText(compilerCache,stream);
 }

 /**
  * Completes the output.
  */
  
 protected void end(final CompilerCache compilerCache,
                    final ByteCodeOutputStream stream)
 {
  // Only sequences are completed. A singleton has no buffer to finish.
  if ( m_isSingleton == false ) {
  
    // We end the buffer.
    
    CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).m_redirectedIndex);
    stream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUTPUT_COMPLETE,
                                                compilerCache));  
  }
 }
 
 /**
  * Returns <code>0</code>.
  */
 
 protected short getRedirectStackUsage()
 {
  return 0;
 }

 /**
  * Returns <code>this</code>, as this serves as the <code>Source</code>
  * of this native sequence.
  */
 
 public final Source getOrigin()
 {
  return this;
 }

 /**
  * Returns <code>Refinable.INCLUDE_ALL</code>.
  */

 public final MetaReferenceSet getIncluded()
 {
  return Refinable.INCLUDE_ALL;
 }
 
 /**
  * Returns a <code>Reference</code> owned by this
  * <code>CacheEndRedirect</code>.
  */
 
 public final ChildReference direct(final CharArrayReference lexical,
	                                 final int axis,
	                                 final int inputMode,
	                                 final MetaReferenceSet included,
	                                 final int type)
 {
  return new Reference(lexical,axis,included,this,type,inputMode,false);
 }
 
 /**
  * Loads the <code>Cache</code> from the local variable
  * of the redirect.
  */
 
 public final void reference(final ByteCodeOutputStream stream,
                             final CompilerCache compilerCache)
 {
  assert stream != null :
         "CacheEndRedirect::reference(): byteCodeOutputStream is null.";
    
  CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).getCacheIndex(compilerCache));
 }

 /**
  * Returns <code>true</code> if this is a singleton.
  */
 
 public boolean isSingleBinding()
 {
  return isSingleton();
 }
 
 /**
  * Returns <code>false</code>.
  */
 
 public boolean isChildReference()
 {
  return false;
 }
 
 /**
  * Returns the result of <code>indirect()</code> as a
  * <code>Refinable</code>, but a sequence asked for in its own input
  * mode gets a <code>Reference</code> on axis 7: the step away stands
  * for the item the sequence is on, which an <code>Indirect</code>
  * would read on past.
  */
  
 public Refinable getIndirect(final int inputMode,
                              final int dataType,
                              final boolean isExactlyOne)
 {
  if ( !m_isSingleton && inputMode == ((CacheRedirect)m_redirect).m_inputMode )
   return new Reference(getLexicalForm(),AxisTypes.SELF,Refinable.INCLUDE_ALL,this,dataType,inputMode,true);
  return (Refinable)indirect(inputMode,dataType,isExactlyOne);
 }

 /**
  * Returns <code>true</code> if this <code>CacheEndRedirect</code>
  * is a singleton.
  */
 
 public final boolean isSingleton()
 {
  return m_isSingleton;
 }
 
 /**
  * For singletons, pushes the typed value cast to the class of the
  * data type. Otherwise pushes the redirected sequence followed
  * by the constant 1.
  */
 
 public final void push(final CompilerCache compilerCache,
                        final ByteCodeOutputStream stream)
 {
  if ( m_isSingleton ) {
   
   // The typed value is fetched as an object reference and
   // cast to the class of the data type afterwards.
   
   CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).m_redirectedIndex);
   CodeGenerator.invokeVirtual(TypedValueProxy.CP_NAME,
                               "getTypedValue",
                               TypedValueProxy.GET_TYPED_VALUE_DESCRIPTOR,
                               stream,
                               compilerCache.getConstantPool());
                             
   // The typed value is fetched as an Object and then cast to the class that CLASS_NAMES gives for
   // m_dataType, so m_dataType must be a valid index into that array.
   stream.checkCast(compilerCache.getConstantPool().addClass(AbstractPhysicalStep.CLASS_NAMES[m_dataType]));
  } else {
   CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).m_redirectedIndex);
   // 0x04 (iconst_1) pairs the sequence with 1, which has the same shape as the [sequence, result]
   // pair produced in render().
   stream.write(0x04);
  }
 }
 
 /**
  * Resets the redirected sequence unless this is a singleton.
  */
 
 public final void restart(final CompilerCache compilerCache,
                           final ByteCodeOutputStream stream)
 {
  // Only if its NOT a singleton here...
  
  if ( !m_isSingleton ) {
   // A singleton has no sequence to reset, so nothing is emitted for it.
   CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).m_redirectedIndex);
   stream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET,
                                               compilerCache));
  }
 }
 
 /**
  * Adjusts the input mode of the redirect for the required
  * feature and passes the requirement on.
  */
 
 public void require(final int feature)
 {
  // A request for feature 0 on a redirect in input mode 4 moves the redirect to input mode 0. This
  // happens before the requirement is passed on.
  if (feature == Provider.STORE_ALL && ((CacheRedirect)m_redirect).m_inputMode == InputMode.NAVIGATE_CONTEXT)
   ((CacheRedirect)m_redirect).m_inputMode = InputMode.NAVIGATE_ALL;
  super.require(feature);
 }
 
 /**
  * Resets the redirected sequence associated with this
  * <code>CacheEndRedirect</code>, if required.
  */
 
 public void resetProvider(final CompilerCache compilerCache,
                           final ByteCodeOutputStream stream)
 {
  // Singletons do not have reset capabilities.
  
  if ( !m_isSingleton && m_isResetRequired ) {
   CodeGenerator.aLoad(stream,((CacheRedirect)m_redirect).m_redirectedIndex);
   stream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET,
                                               compilerCache));
  }
 }
 
 /**
  * Returns the data type of the cached result.
  */

 public final int getType()
 {
  return m_dataType;
 }
 
 /**
  * Access to the data in the cached sequence again. Depending on the
  * input mode of the <code>CacheRedirect</code> and the requested
  * input mode, returns either an <code>Indirect</code> or a new
  * <code>Reference</code>.
  */
  
 public Provider indirect(final int inputMode,
		                    final int dataType,
		                    final boolean isExactlyOne)
 {
  // Singletons have a single set of access methods.
  
  if ( !m_isSingleton ) {
   
   // Sequences are reused through an Indirect when the requested mode fits the redirect's mode.
   // Otherwise a new indirect Reference on axis 7 is returned.
   switch (((CacheRedirect)m_redirect).m_inputMode) {
    
    case InputMode.NAVIGATE_ALL:
     // Mode 0 serves requests for mode 0, 4 or 1 directly: its items hold their content, which a
     // self-axis reference in mode 1 does not take from an attribute.
     if ( inputMode == InputMode.NAVIGATE_CONTEXT || inputMode == InputMode.NAVIGATE_ALL || inputMode == InputMode.NAVIGATE_CONTENT )
      return new Indirect(this,isExactlyOne);
     else
      return new Reference(getLexicalForm(),
                           AxisTypes.SELF,
                           Refinable.INCLUDE_ALL,
                           this,
                           dataType,
                           inputMode,
                           true);
    
    case InputMode.NAVIGATE_CONTENT:
     if ( inputMode == InputMode.NAVIGATE_CONTENT )
      return new Indirect(this,isExactlyOne);
     else
      return new Reference(getLexicalForm(),
                           AxisTypes.SELF,
                           Refinable.INCLUDE_ALL,
                           this,
                           dataType,
                           inputMode,
                           true);
    
    // The redirect adopts the requested input mode.
   
    case InputMode.NAVIGATE_CONTEXT:
     // In mode 4 every request is served directly: the redirect takes on the requested mode, so
     // later requests are checked against that mode. A request for mode 4 itself takes mode 0,
     // which keeps serving it, as another mode taken later would not; so does a request for mode
     // 1, whose filter takes no content from an attribute item.
     ((CacheRedirect)m_redirect).m_inputMode = inputMode == InputMode.NAVIGATE_CONTEXT || inputMode == InputMode.NAVIGATE_CONTENT ? InputMode.NAVIGATE_ALL : inputMode;
     return new Indirect(this,isExactlyOne);
     
    // Any other input mode must match exactly.
    
    default:
     // An exact match is not returned here. It falls out of the switch to the Indirect below,
     // which also serves every singleton.
     if ( inputMode != ((CacheRedirect)m_redirect).m_inputMode )
      return new Reference(getLexicalForm(),
                           AxisTypes.SELF,
                           Refinable.INCLUDE_ALL,
                           this,
                           dataType,
                           inputMode,
                           true);
   }
  }
 
  return new Indirect(this,isExactlyOne);
 }
}
