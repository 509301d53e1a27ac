package com.drabenix.xquery.codegen;

/**
 * Encapsulates a reference to a method in the constant
 * pool of a class.
 * <p>
 * <EM><STRONG>Class File Format </STRONG></EM>
 * <br>
 * <table border="0" cellpadding="0" >
 *
 *     <tr>
 *         <td>
 * <br>
 * <code>method_info {</code>
 *
 *         </td>
 *     </tr>
 *
 *     <tr>
 *         <td><code>&nbsp; &nbsp;
 *             unsigned short access_flags;
 *             </code>
 *         </td>
 *     </tr>
 *
 *     <tr>
 *         <td><code>  &nbsp; &nbsp;
 *             <a href="ConstantPool.html#putUTF8">
 *             unsigned short name_index;</a>
 *             </code>
 *         </td>
 *     </tr>
 *
  *     <tr>
 *         <td><code>  &nbsp; &nbsp;
 *             <a href="ConstantPool.html#putUTF8">
 *             unsigned short descriptor_index;</a>
 *             </code>
 *         </td>
 *     </tr>
 *
  *     <tr>
 *         <td><code>  &nbsp; &nbsp;
 *             unsigned short attributes_count;
 *         </code>
 *         </td>
 *     </tr>
 *
 *     <tr>
 *         <td><code> &nbsp; &nbsp;
 *             &lt;attribute_type&gt;_attribut&nbsp;
 *             attributes[registered_attribute_count];
 *             </code>
 *         </td>
 *     </tr>
 *
 *     <tr>
 *         <td>
 *             <code>} method_info</code>
 *         </td>
 *     </tr> *
 * </table>
 *
 */

public class MethodReference {

	/**
	 * Holds the serialized method_info; the fixed header is written first and setCode appends
	 * after it.
	 */
	private ByteCodeOutputStream m_methodInfo = new ByteCodeOutputStream( AVERAGE_METHOD_SIZE );

    private final short m_paramCount;

	protected short m_startPC;
	protected short m_endPC;
	protected short m_handlerPC;

    /**
     * This is a simple access flag, which specifies whether this method
     * has other qualifiers such as PUBLIC, PRIVATE, PROTECTED, STATIC,
     * FINAL, SYNCHRONIZED and so on.
     * <p>
     * <strong>Comment:</strong> A method can be one of the following:
     * <br>{@link #PUBLIC PUBLIC}
     * <br>{@link #PRIVATE PRIVATE}
     * <br>{@link #PROTECTED PROTECTED}
     * <br>{@link #STATIC STATIC}
     * <br>{@link #FINAL FINAL}
     * <br>{@link #SYNCHRONIZED SYNCHRONIZED}
     * <br> However, it can NOT be both PUBLIC and PRIVATE, nor
     * PROTECTED and PRIVATE. You may describe there access constraints by
     * means of bitwise inclusive OR. The specification does not require you to
     * specify one of these flags, becasue if absent, the method is
     * considered to have <strong>friendly</strong> (or no) access-modifiers.
     * </p>
     */

	public static final short PUBLIC = 0x0001;

	public static final short PRIVATE = 0x0002;

	public static final short PROTECTED = 0x0004;

	public static final short STATIC = 0x0008;

	public static final short FINAL = 0x0010;

	public static final short SYNCHRONIZED = 0x0020;


	/**
	 * Writes access_flags, name_index, descriptor_index and attributes_count in method_info order;
	 * the two attributes are Code and Exceptions.
	 */
	public MethodReference( short accessFlags,
							short name,
							short descriptor,
							short paramCount ) {

		m_methodInfo.appendShort( accessFlags );
		m_methodInfo.appendShort( name );
		m_methodInfo.appendShort( descriptor );
		m_methodInfo.appendShort( ATTRIBUTES_COUNT );
		m_paramCount = paramCount;

	}

    public final short getParamCount() {

		return m_paramCount;

    }

    public final byte[] getMethodInfo() {

		return m_methodInfo.toByteArray();

    }

	public final int getMethodSize() {

		return m_methodInfo.size();

	}

	public final short getAccessFlags() {

		final byte[] methodInfo = m_methodInfo.toByteArray();

		// The low byte is added without masking, so a low byte of 0x80 or more sign-extends and
		// gives the wrong value.
		return (short) ( ( ( methodInfo[ 0 ] & 0xFF ) << 8 )
						 + ( methodInfo[ 1 ] ) );

	}

	/**
	 * Must be called only once and after the handler PCs are set, because the Code attribute
	 * follows the header directly and m_handlerPC decides whether the exception entry is written.
	 */
	public void setCode( byte[] code,
						 int offset,
						 int length,
						 short maxStack,
						 short maxLocals,
						 byte[] lineNumberTable ) {

		/**
		 * Set UTF8 constant
		 */

		m_methodInfo.appendShort( CodeGenerator.CODE_INDEX );

		/**
		 * Code attribute_length
		 */

		int codeAttributeLength = 0;
		// attribute_length leaves out the 6-byte name and length header: 2+2+4 for the stack,
		// locals and code length plus 2+2 for the two table counts make 12. A 10-byte code with a
		// handler gives 12+10+8=30.
		codeAttributeLength += STATIC_CODE_LENGTH ;
		codeAttributeLength += length ;
		codeAttributeLength += m_handlerPC > 0 ? FINALLY_CLAUSE_LENGTH : 0;
		codeAttributeLength += lineNumberTable != null ? lineNumberTable.length : 0;


		m_methodInfo.appendInteger( codeAttributeLength );

		/**
		 * 2 bytes max_stack
		 */

		m_methodInfo.appendShort( maxStack );

		/**
		 * 2 bytes max_locals
		 */

		m_methodInfo.appendShort( maxLocals );

		/**
		 * 4 bytes code_length
		 */

		m_methodInfo.appendInteger( length );

		/**
		 * the actual code array
		 */

		m_methodInfo.write( code, offset, length );

		/**
		 * adds in the exception table
		 */

		if ( m_handlerPC > 0 ) {

			/**
			 * A single exception table entry covering the finally block
			 */

			m_methodInfo.appendShort( 0x01 );

			// start_pc, end_pc and handler_pc, then catch_type 0, which catches any throwable as a
			// finally block does; 8 bytes, matching FINALLY_CLAUSE_LENGTH.
			m_methodInfo.appendShort( m_startPC );
			m_methodInfo.appendShort( m_endPC );
			m_methodInfo.appendShort( m_handlerPC );
			m_methodInfo.appendShort( 0x00 );

		} else {

			m_methodInfo.appendShort( 0x00 );

		}

		// The table's length is added to attribute_length above, so the array must already hold
		// the complete serialized LineNumberTable attribute.
		if ( lineNumberTable != null && lineNumberTable.length != 0 ) {

			m_methodInfo.appendShort( 0x01 );
			m_methodInfo.write( lineNumberTable );

		} else {

			m_methodInfo.appendShort( 0x00 );

		}

		/**
		 * Close the attributes section of
		 * the MethodInfo.
		 */

		m_methodInfo.write( STATIC_EXCEPTION_ATTRIBUTE );

	}

	private static final short AVERAGE_METHOD_SIZE = 1024;
	/**
	 * Must match the two attributes written: Code in setCode and the trailing Exceptions block.
	 */
	private static final short ATTRIBUTES_COUNT = 2;

	private static final int STATIC_CODE_LENGTH = 12; // max_stack, max_locals, code_length, exception_table_length, attributes_count
	private static final int FINALLY_CLAUSE_LENGTH = 8;

	/**
	 * Fixed constant-pool indices are written here, so the pool must put the expected entries at
	 * slots 5, 6 and 12.
	 */
	private static final byte[] STATIC_EXCEPTION_ATTRIBUTE =
		{
			0x00,0x06, // name index of the "Exceptions" constant
			0x00,0x00,0x00,0x04, // attribute_length
			0x00,0x01, // number_of_exceptions (only one!)
		 	0x00,0x0C // exception_index
		};

}
