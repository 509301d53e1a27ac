/*
 * Builds a constant-pool field reference from a class and a field name by looking up the public
 * field through reflection and turning its type into a field descriptor once, at construction; the
 * name and descriptor are then returned unchanged by the getters.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.UnsyncStringBuffer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 *
 * Represents a field reference in the <code>ConstantPool</code>.
 *
 */

public class FieldInfo extends ConstantInfo {

    /**
     * The name of the field.
     */

    private final String m_name;

    /**
     * The descriptor that represents the type of field.
     */
    
    private final CharSequence m_descriptor;

    public FieldInfo( Class owner,
						  String name,
						  boolean isStatic ) {

		m_name = name;
		m_descriptor = buildDescriptor( owner, name, isStatic );

    }

    /**
     * Returns the name of the field.
     */

    public final String getName() {

		return m_name;

    }

    /**
     * Returns the descriptor that represents this field.
     */
    
    public final CharSequence getDescriptor() {

		return m_descriptor;

    }

    private static final CharSequence buildDescriptor( Class owner,
													   String name,
                                                       boolean isStatic ) {
		
		try {

			Field field = owner.getField( name );
			UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
	
			Class fieldType = field.getType();
			boolean isPrimitive = fieldType.isPrimitive();

			// The caller's static flag is only checked when assertions are on; it never changes
			// the descriptor.
			assert ( Modifier.isStatic( field.getModifiers() ) == isStatic ) : 
					"FieldInfo::buildDescriptor(): static flag mismatch.";

			// Non-primitive types are wrapped as L, the internal name, then a semicolon, in the
			// same way MethodInfo.write does.
			if( ! isPrimitive ) unsyncStringBuffer.append( 'L' );

			CodeGenerator.internalizeClassName( unsyncStringBuffer, fieldType );

			if( ! isPrimitive ) unsyncStringBuffer.append( ';' );

			return unsyncStringBuffer;

		} catch ( Throwable throwable ) {
				
			// Any lookup failure, such as a missing or non-public field, fails this assertion when
			// assertions are enabled; otherwise the method falls through and the descriptor is
			// null.
			assert false : "FieldInfo::buildDescriptor(): an error occurred: " + 
					throwable.getMessage();

		}

		return null;

	}

}
