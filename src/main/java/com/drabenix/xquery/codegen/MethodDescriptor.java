package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.lang.reflect.Method;

/**
 *
 * Creates method descriptors.
 *
 */

public class MethodDescriptor {

	/**
	 * Holds the descriptor being built; it always starts with '(' and is cleared again by reset
	 * after each returns call.
	 */
	UnsyncStringBuffer m_buffer;
	private int m_argSlots;
	private int m_lastArgSlots = m_argSlots;

	/**
	 * Creates a new MethodDescriptor and blank
	 * StringBuffer.
	 */

	public MethodDescriptor() {

		super();
		// Slot counting starts at 1 to include the receiver, so "(II)V" ends with three slots.
		m_argSlots = 1; // one based on purpose!
		m_buffer = new UnsyncStringBuffer();
		this.m_buffer.append('(');

	}

	/**
	 * Adds a non-primitive and non-array type to the
	 * method descriptor.
	 */

	public void add( CharArrayReference internalName ) {

		add( internalName, 0 );

	}

	/**
	 * Adds a primitive type to the method descriptor.
	 */
	
	public void add( char primitive ) {

		m_buffer.append( primitive );
		// Long and double add two slots and every other type adds one, so the count follows the
		// JVM slot width plus one.
		if ( primitive == 'J' || primitive == 'D' ) {

			m_argSlots++;

		}

		m_argSlots++;

	}
	
	/**
	 * Adds a non-primitive and possibly array type
	 * to the method descriptor.
	 */
	
	public void add( CharArrayReference type, int dimensions ) {

		while ( --dimensions >= 0 ) {

			m_buffer.append('[');

		}

		// A one-character type is taken as a primitive code and written bare; longer names are
		// wrapped as "L...;".
		if ( type.length() > 1 ) {

			m_buffer.append('L');
			m_buffer.append( type );
			m_buffer.append(';');

		} else {

			m_buffer.append( type );

		}

		m_argSlots++;

	}
	
	/**
	 * Adds a primitive and possibly array type
	 * to the method descriptor.
	 */
	
	public void add( char type, int dimensions ) {
		
		while ( --dimensions >= 0 ) {

			m_buffer.append('[');

		}

		m_buffer.append( type );
		m_argSlots++;

	}
	
	/**
	 * Adds a non-primitive non-array return type
	 * to the method descriptor.
	 */

	public CharArrayReference returns( CharArrayReference internalClassName ) {

		return returns( internalClassName, 0 );

	}

	/**
	 * Adds a primitive non-array return type
	 * to the method descriptor.
	 */
	
	public CharArrayReference returns( char primitive ) {

		return returns( primitive, 0 );

	}
	
	/**
	 * Adds a non-primitive and possibly array return type
	 * to the method descriptor.
	 */
	
	public CharArrayReference returns( CharArrayReference type,
									   int dimensions ) {

		assert type != null : "MethodDescriptor::returns(): type is null.";

		// Same length rule as add: a single character is a primitive return, e.g. 'V' gives ")V".
		if ( type.length() == 1 ) {

			m_buffer.append(')');

			while ( --dimensions >= 0 ) {

				m_buffer.append('[');

			}

			m_buffer.append( type.charAt( 0 ) );

		} else {

			m_buffer.append(')');

			while ( --dimensions >= 0 ) {

				m_buffer.append('[');

			}

			m_buffer.append('L');
			m_buffer.append( type );
			m_buffer.append(';');

		}

		// Closing a descriptor through any returns overload starts a fresh one, so a single
		// instance can build many descriptors one after another.
		return reset();

	}

	/**
	 * Adds a primitive and possibly array return type
	 * to the method descriptor.
	 */
	
	public CharArrayReference returns( char type, int dimensions ) {
		
		m_buffer.append(')');

		while ( --dimensions >= 0 ) {

			m_buffer.append('[');

		}

		m_buffer.append( type );

		return reset();

	}
	
	/**
	 * Returns the number of argument slots in
	 * the most recent method descriptor.
	 */
	
	public byte countArgSlots() {

		// Only valid between descriptors: after returns has run and before any new add.
		assert m_argSlots == 1 : "MethodDescriptor::countArgSlots(): " +
				"close descriptor before calling this method.";

		// The value is cast to a byte, so counts of 128 or more come back negative.
		assert m_lastArgSlots < 256 : "MethodDescriptor::countArgSlots(): " +
				"Methods cannot take more than 254 arguments.";

		return (byte) m_lastArgSlots;

	}
	
	/**
	 * Saves the finished slot count for countArgSlots and copies the buffer before it is cleared
	 * for reuse.
	 */
	private final CharArrayReference reset() {

		m_lastArgSlots = m_argSlots;
		m_argSlots = 1;
		CharArrayReference result = m_buffer.copy( true );
		m_buffer.clear();
		m_buffer.append('(');

		return result;

	}

	/**
	 * Writes one type in descriptor form, one '[' per array dimension, e.g. int[][] gives "[[I".
	 */
	private static void appendType( UnsyncStringBuffer buffer, Class type ) {

		while ( type.isArray() ) {

			buffer.append( '[' );
			type = type.getComponentType();

		}

		if ( type.isPrimitive() ) {

			if ( type == int.class ) {

				buffer.append( 'I' );

			} else if ( type == boolean.class ) {

				buffer.append( 'Z' );

			} else if ( type == short.class ) {

				buffer.append( 'S' );

			} else if ( type == char.class ) {

				buffer.append( 'C' );

			} else if ( type == byte.class ) {

				buffer.append( 'B' );

			} else if ( type == float.class ) {

				buffer.append( 'F' );

			} else if ( type == long.class ) {

				buffer.append( 'J' );

			} else if ( type == double.class ) {

				buffer.append( 'D' );

			} else if ( type == void.class ) {

				buffer.append( 'V' );

			} else {

				assert false : "MethodDescriptor::appendType(): Bad type";

			}

		} else {

			buffer.append( 'L' );
			buffer.append( CodeGenerator.internalizeClassName( type ) );
			buffer.append( ';' );

		}

	}

	/**
	 * Builds the descriptor from the resolved public method; a missing method is rethrown
	 * unchecked.
	 */
	public static CharArrayReference getSignature( Class object,
												   String name,
												   Class[] args ) {

		try {

			Method method = object.getMethod( name, args );
			UnsyncStringBuffer signature = new UnsyncStringBuffer();
			signature.append( '(' );

			Class[] parameters = method.getParameterTypes();

			for ( int index = 0; index < parameters.length; index++ ) {

				appendType( signature, parameters[ index ] );

			}

			signature.append( ')' );

			appendType( signature, method.getReturnType() );

			return signature;

		} catch ( NoSuchMethodException exception ) {

			throw new RuntimeException( exception );

		}

	}

}
