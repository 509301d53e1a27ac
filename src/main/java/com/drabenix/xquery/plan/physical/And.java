/*
 * Emits bytecode for a boolean and. The two operands are expected on the operand stack, and the
 * and method of the boolean type is called on them. The result is kept in a local so push can load
 * it again. Its plan form is an empty and element, and its origin merges the origins of both
 * operands.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;

import java.util.ArrayList;

/**
 *	Provider &quot;And&quot;
 */

public class And extends AbstractProvider
	implements Provider
	{
	
	protected Provider m_left;
	protected Provider m_right;
	/**
	 * Local slot of the stored result; 0 until render allocates it.
	 */
	protected short m_result;
	
	public And( CharArrayReference lexical, Provider left, Provider right )
		{
		super( lexical );
		assert(left != null): "And(): left is null.";
		assert(right != null): "And(): right is null.";
		m_left = left;
		m_right = right;
		m_result = 0;
		}	
		
	public void render( QNameTable m_nameTable, OutputSequence m_xmlSequence,int depth )
		throws TLException
		{
		assert(m_nameTable != null): "Constant::render(): nameTable is null.";
		assert(m_xmlSequence != null): "Constant::render(): outputSequence is null.";
		QName elementName = m_nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME );
		m_xmlSequence.storeElement( Physical.NAMESPACE_PREFIX, elementName, depth, null, true );
		}
			
	protected ByteCodeOutputStream render( CompilerCache m_cache, ByteCodeOutputStream code )
		{
		assert(m_cache != null): "And::render(): compilerCache is null.";
		assert(code != null): "And::render(): byteCodeOutputStream is null.";
		ConstantPool pool = m_cache.getConstantPool();
		assert(pool != null): "Constant::render(): constantPool is null.";
		// The class at index 12 matches the type number that getType reports.
		short classIndex2 = pool.addClass( AbstractPhysicalStep.CLASS_NAMES[ 12 ] );
		short methodIndex = pool.addMethodRef( classIndex2, "and", "(Lcom/drabenix/xml/types/XSBoolean;)Lcom/drabenix/xml/types/XSBoolean;" );	
		m_cache.addInitializer( this );
		m_result = m_cache.useFreeLocalIndex();
		// invokevirtual pops the left operand as receiver and the right as argument, so the right
		// must be on top. One boolean comes back.
		code.write( -74 ); // invokevirtual
		code.appendShort( methodIndex );
		// One copy stays as the expression's value while the other goes into the result local for
		// later push calls.
		code.write( 89 ); // dup
		CodeGenerator.aStore( code, m_result );
		return(code);
		}		
   	
    public short getStackUsage()
        { return(0); }
        
    /**
     * Two operands in and one result out gives net -1.
     */
    public short getStackNetUsage()
        { return(-1); }
		
	public final boolean isSingleton()
		{ return(true); }
		
    public final void push( CompilerCache m_cache, ByteCodeOutputStream code )
        { CodeGenerator.aLoad( code, m_result ); }
        
    public final int getType()
        { return(12); }
        
    public Source getOrigin()
		{ return(mergeSources( m_left, m_right )); }
		
	public void addOrigins( ArrayList m_origins )
		{
		m_left.addOrigins( m_origins );
		m_right.addOrigins( m_origins );
		}
		
	private static final CharArrayReference LOCAL_NAME = new CharString( "and" );
	}
