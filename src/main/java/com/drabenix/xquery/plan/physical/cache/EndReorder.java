/*
 * Closes a reorder section of generated code. It casts the object in local 2 to the abstract sort
 * table, calls its no-argument order method, and then lets CacheEndRedirect emit the rest of the
 * ending. Rendered as a plan, it writes an empty end-reorder element with no attributes or
 * children. The override of end emits OUTPUT_COMPLETE on the same local 2, and closeText is left
 * empty.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

public class EndReorder extends CacheEndRedirect
{
    private static final CharArrayReference LOCAL_NAME =
	new CharString("end-reorder");

    private static final String ORDER_NAME = "order";
    private static final String ORDER_DESCRIPTOR = "()V";

    public EndReorder( CharArrayReference name, BeginReorder start )
    {
	super( name, start );
    }

    public void render( QNameTable nameTable, OutputSequence outputSequence, int depth )
        throws TLException
    {
	assert( nameTable != null ) : "Bind::render(): nameTable is null.";
	assert( outputSequence != null ) : "Bind::render(): outputSequence is null.";

	outputSequence.storeElement( Physical.NAMESPACE_PREFIX,
				     nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME ),
				     depth, null, false );
    }

    public ByteCodeOutputStream render( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	assert( compilerCache != null ): "BeginReorder::render(): compilerCache is null.";
	assert( byteCodeOutputStream != null ): "BeginReorder::render(): byteCodeOutputStream is null.";

	ConstantPool constantPool = compilerCache.getConstantPool();

	assert( constantPool != null ): "BeginReorder::render(): constantPool not initialized.";

	short abstractSortTable = constantPool.addClass( Reorder.ABSTRACT_SORT_TABLE );
	// Resolves order()V on the sort table class to a constant pool index for invokeVirtual.
	short order = constantPool.addMethodRef( abstractSortTable, ORDER_NAME, ORDER_DESCRIPTOR );

	// The cast checks that local 2 holds a sort table; the void call then consumes the reference,
	// leaving the stack as before.
	CodeGenerator.aLoad( byteCodeOutputStream, (short) 2 );

	byteCodeOutputStream.checkCast( abstractSortTable );
	byteCodeOutputStream.invokeVirtual( order );

	return super.render( compilerCache, byteCodeOutputStream );
    }

    protected void closeText( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	//do nothing
    }

    /**
     * The stack usage figures match the code emitted here: at most two operand slots, and every
     * value pushed is consumed again, so the net change is zero.
     */
    public final short getStackUsage()
    {
	return 2;
    }

    public final short getStackNetUsage()
    {
	return 0;
    }

    protected void end( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	CodeGenerator.aLoad( byteCodeOutputStream, (short) 2 );
	byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUTPUT_COMPLETE, compilerCache ) );
    }
}
