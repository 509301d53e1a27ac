/*
 * Emits bytecode that writes an attribute to the output sequence held in local 2. The name is
 * either fixed, as a prefix and an int passed to DynamicContext.getName, or comes from a name
 * provider at run time. store() allocates two locals, one for the prefix and one for the name, and
 * registers the step with addInitializer. preamble() fills those locals with the static prefix, or
 * null, and the looked-up QName, or null for a dynamic name. For a dynamic name, store() converts
 * it with setupQName into those locals once per pass and clears the name local at the end. An
 * empty single value is stored as the empty string.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreAttribute extends Store
{
    protected boolean               m_isNameStatic;
    protected int                   m_staticName;
    /**
     * Local that holds the attribute's QName. preamble fills it for a static name and store for a
     * dynamic one; store sets it back to null at the end.
     */
    protected short                 m_firstPassIndex;
    protected CharArrayReference    m_staticPrefix;
    /**
     * Local that holds the prefix: a CharString of m_staticPrefix, null, or the prefix left by
     * setupQName for a dynamic name.
     */
    protected short                 m_prefixIndex;
    protected Provider              m_dynamicName;
	
    public StoreAttribute(CharArrayReference prefix, int name, Provider value, int depth, CharArrayReference lexicalForm)
    {
        super(value, depth, true, lexicalForm);
        m_isNameStatic = true;
        m_staticPrefix = prefix;
        m_staticName = name;
    }

    public StoreAttribute(Provider name, Provider value, int depth, CharArrayReference lexicalForm)
    {
        super(value, depth, true, lexicalForm);
        m_isNameStatic = false;
        m_dynamicName = name;
    }
	
	  public void render( QNameTable nameTable, OutputSequence outputSequence, int depth)
    throws TLException
    {
        assert(nameTable    != null) : "PhysicalStoreElement::render(): nameTable is null.";
        assert(outputSequence != null) : "PhysicalStoreElement::render(): outputSequence is null.";
        
        QName el = nameTable.get(Physical.NAMESPACE_URI,LOCAL_NAME);
                      outputSequence.storeElement(Physical.NAMESPACE_PREFIX,el,depth,null,true);
    }
	
	  public final short getStackUsage()
    {
        return((short)64);
    }
	
	  public final short getStackNetUsage()
    {
        return((short)0);
    }
	
	  /**
	   * Reads m_prefixIndex and m_firstPassIndex, which only store() assigns, so it relies on
	   * store() having run first.
	   */
	  public ByteCodeOutputStream preamble( CompilerCache compilerCache,
	                                        ByteCodeOutputStream byteCodeOutputStream )
    {
        assert( compilerCache != null ) :
					"PhysicalStoreAttribute::preamble(): compilerCache is null.";
		assert( byteCodeOutputStream != null ) :
				    "PhysicalStoreAttribute::preamble(): byteCodeOutputStream is null.";
				    
				ConstantPool constantPool = compilerCache.getConstantPool();
				
				assert( constantPool != null ) :
						"PhysicalStoreAttribute::preamble(): constantPool is null.";
						
				short contextClass = constantPool.addClass(CodeGenerator.internalizeClassName(
                                   DynamicContext.class));
				short getName      = constantPool.addMethodRef( contextClass, 
								                                     GET_NAME_METHOD, 
								                                     GET_NAME_DESCRIPTOR );
				
				// A static prefix is built as new CharString(String) from a string constant;
				// without one, the prefix local starts as null.
				if(m_staticPrefix != null) {
				  short charStringClass = constantPool.addClass(CHAR_STRING);
	                short charStringInit  = constantPool.addMethodRef( charStringClass,
	                                                              ByteCode.INIT,
	                                                              "(Ljava/lang/String;)V" );
								short prefix     = constantPool.addString(m_staticPrefix);
								
								// new
								byteCodeOutputStream.write( -69 );
								byteCodeOutputStream.appendShort( charStringClass );
								// dup
								byteCodeOutputStream.write( 89 );
								CodeGenerator.pushConstant(prefix, byteCodeOutputStream);
								// invokespecial
								byteCodeOutputStream.write( -73 );
								byteCodeOutputStream.appendShort(charStringInit);
				} else {
				  // aconst_null
				  byteCodeOutputStream.write(1);
				}
                
				CodeGenerator.aStore(byteCodeOutputStream, m_prefixIndex);
                
				// With a static name, the QName is looked up here through
				// DynamicContext.getName(int). For a dynamic name, the local starts as null and is
				// filled in store().
				if(m_dynamicName == null) {
          // local 1 holds the dynamic context
          CodeGenerator.aLoad( byteCodeOutputStream, (short) 1 );
          CodeGenerator.pushInteger( m_staticName, byteCodeOutputStream, constantPool );
                  // invokevirtual
                  byteCodeOutputStream.write( -74 );
                  byteCodeOutputStream.appendShort( getName );
				} else {
				  byteCodeOutputStream.write(1);
				}
                
                CodeGenerator.aStore(byteCodeOutputStream, m_firstPassIndex);
                
			  return( byteCodeOutputStream );
	}
	
	  public ByteCodeOutputStream store( CompilerCache compilerCache, 
	                                     ByteCodeOutputStream byteCodeOutputStream ) 
    {
		    assert( compilerCache != null ) :
								"PhysicalStoreAttribute::render(): compilerCache is null.";
						
						assert( byteCodeOutputStream != null ) :
								"PhysicalStoreAttribute::render(): byteCodeOutputStream is null.";
								
						ConstantPool constantPool = compilerCache.getConstantPool();
						assert( constantPool != null ) : "StoreElementStatic::render(): constantPool is null.";
						
						// Registers this step as an initializer and allocates the two locals that
						// preamble and the store code share.
						compilerCache.addInitializer(this);
						
						m_firstPassIndex = compilerCache.useFreeLocalIndex();
						m_prefixIndex    = compilerCache.useFreeLocalIndex();
						
						boolean isValueSingle = m_provider.isSingleton(),
						        isNameSingle  = m_dynamicName == null || m_dynamicName.isSingleton();
						int done = 0;
						
						if( m_dynamicName != null ) {
						  int alreadyConverted = 0;
							    
  							// For a sequence value this code runs once per item. When the name
  							// local is already non-null, the conversion is skipped and control
  							// rejoins at alreadyConverted.
  							if(!isValueSingle) {
								  CodeGenerator.aLoad( byteCodeOutputStream, m_firstPassIndex );
								  // ifnonnull
								  byteCodeOutputStream.write( -57 );
								  alreadyConverted = byteCodeOutputStream.leap();
								}
							  
							  // Reorders the stack before setupQName. It uses swap when value and
							  // name are both single, dup_x1 with pop for a single value and a
							  // wider name, and the dup2 forms when the value spans two words.
							  if(isValueSingle) {
							    if(isNameSingle) {
								    // swap
								    byteCodeOutputStream.write( 95 );
								  } else {
								    // dup_x1, pop
								    byteCodeOutputStream.write( 91 );
								    byteCodeOutputStream.write( 87 );
								  }
							  } else if(isNameSingle) {
							    // dup2_x1, pop2, dup_x1
							    byteCodeOutputStream.write( 93 );
							    byteCodeOutputStream.write( 88 );
							    byteCodeOutputStream.write( 91 );
							  } else {
							    // dup2_x2, pop2, dup2_x2
							    byteCodeOutputStream.write( 94 );
							    byteCodeOutputStream.write( 88 );
							    byteCodeOutputStream.write( 94 );
							  }
							  
							done = setupQName(compilerCache, byteCodeOutputStream, m_dynamicName, false);
							// setupQName leaves two values: the top one goes to the name local and
							// the one below it to the prefix local.
							CodeGenerator.aStore( byteCodeOutputStream, m_firstPassIndex );
							CodeGenerator.aStore( byteCodeOutputStream, m_prefixIndex );
							// A nonzero done is a branch position from setupQName and is landed
							// here. Before it, the fall-through path drops one word when the value
							// is a sequence.
							if(done != 0) {
							  if(!m_provider.isSingleton()) {
							    // pop
							    byteCodeOutputStream.write( 87 );
							  }
							  byteCodeOutputStream.land(done);
							}
							if(!isValueSingle) {
							  byteCodeOutputStream.land(alreadyConverted);
							}
						} else if(m_staticPrefix != null) {
						  // With a static name and prefix, the prefix takes another free local,
						  // replacing the one allocated above; preamble stores the CharString
						  // there.
						  m_prefixIndex  = compilerCache.useFreeLocalIndex();
						}
						
						int attrValueEmpty = -1;
                        
						// A sequence value consumes its int flag: zero jumps to attrValueEmpty;
						// otherwise the current value is taken from the input. A single value is
						// tested on a duplicate, and an empty one is replaced by the empty string
						// from its local.
						if(!isValueSingle) {
						  // ifeq
						  byteCodeOutputStream.write( -103 );
							attrValueEmpty = byteCodeOutputStream.leap();
							byteCodeOutputStream.write( AbstractPhysicalStep.useMethod(
                                     AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache) );
						} else {
							// dup
							byteCodeOutputStream.write( 89 );
							byteCodeOutputStream.write( AbstractPhysicalStep.useMethod(
                                      AbstractPhysicalStep.TV_IS_EMPTY, compilerCache) );
							// ifeq
							byteCodeOutputStream.write( -103 );
							
							byteCodeOutputStream.leap();
							// pop
							byteCodeOutputStream.write( 87 );
							CodeGenerator.aLoad( byteCodeOutputStream, compilerCache.getEmptyString() );
							byteCodeOutputStream.land();
						}
						
						// local 2 holds the output sequence; each value is swapped below the value on top
						CodeGenerator.aLoad( byteCodeOutputStream, (short) 2 );
		        byteCodeOutputStream.write( 95 );
						CodeGenerator.aLoad( byteCodeOutputStream, m_prefixIndex );
		        byteCodeOutputStream.write( 95 );
						CodeGenerator.aLoad( byteCodeOutputStream, m_firstPassIndex );
		        byteCodeOutputStream.write( 95 );
            // storeAttribute receives, in order, the output sequence, prefix, name, value, depth,
            // null, null and a flag. For a single value at depth 3 that is out, prefix, QName,
            // value, 3, null, null, 1.
            CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );
            // aconst_null, aconst_null, then iconst_1 or iconst_0
            byteCodeOutputStream.write( 1 );
            byteCodeOutputStream.write( 1 );
            byteCodeOutputStream.write( isValueSingle 
                ? 4
                : 3);
            storeAttribute( compilerCache, byteCodeOutputStream);
						
            // After each stored item, a sequence value jumps back into the provider's loop. On the
            // zero-flag exit, the same call is made with the empty string as value and flag 1. One
            // word is then popped, followed by the dynamic name's words.
            if(!isValueSingle) {
							// goto
							byteCodeOutputStream.write( -89 );
							m_provider.takeControl(byteCodeOutputStream);
							byteCodeOutputStream.land(attrValueEmpty);
							
  					  CodeGenerator.aLoad( byteCodeOutputStream, (short) 2 );
  					  CodeGenerator.aLoad( byteCodeOutputStream, m_prefixIndex );
  					  CodeGenerator.aLoad( byteCodeOutputStream, m_firstPassIndex );
  					  CodeGenerator.aLoad( byteCodeOutputStream, compilerCache.getEmptyString() );
  				    CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );
  				    byteCodeOutputStream.write( 1 );
  				    byteCodeOutputStream.write( 1 );
  				    byteCodeOutputStream.write( 4 );
                storeAttribute( compilerCache, byteCodeOutputStream);
                // pop
                byteCodeOutputStream.write( 87 );
		            if( m_dynamicName != null ) {
		              // pop or pop2
		              byteCodeOutputStream.write( m_dynamicName.isSingleton()
		                ? 87
		                : 88 );
		            }
						}
			
            // Clearing the name local at the end makes the next run of this code convert the
            // dynamic name again instead of reusing the last QName.
            if(m_dynamicName != null) {
				      // A name wider than one word gets its own landing for done, which pops the
				      // leftover words, one more when the value is a sequence, and then joins the
				      // common exit.
				      if(!isNameSingle) {
				        // goto
				        byteCodeOutputStream.write( -89 );
                int finish = byteCodeOutputStream.leap();
                byteCodeOutputStream.land(done);
				          // pop2
				          byteCodeOutputStream.write( 88 );
				          if(!isValueSingle) byteCodeOutputStream.write( 87 );
				        byteCodeOutputStream.land(finish);
					    }
					  // aconst_null
					  byteCodeOutputStream.write( 1 );
					  CodeGenerator.aStore( byteCodeOutputStream, m_firstPassIndex );
					}
					
        return(byteCodeOutputStream);
	  }
	  
	  protected final int getNodeType()
    {
        return(2);
    }
	  
    protected void afterEmpty(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        m_provider.reset(compilerCache, byteCodeOutputStream);
    }
	  
    private static final CharArrayReference LOCAL_NAME          = new CharString("store-attribute");
	  /**
	   * Called in preamble for a static name: a DynamicContext method that takes an int and
	   * returns a QName.
	   */
	  private static final String             GET_NAME_METHOD     = "getName";
    private static final String             GET_NAME_DESCRIPTOR = "(I)Lcom/drabenix/util/xml/QName;";
	  private static final String             CHAR_STRING         = "com/drabenix/util/CharString";
}
