package com.drabenix.xquery.codegen;

import com.drabenix.util.UnsyncStringBuffer;

/**
 *
 * Represents a method reference in the <code>ConstantPool</code>.
 *
 */

public class MethodInfo extends ConstantInfo {

    /**
	 * Holds the owner of this method.
	 */

	private final Class m_owner;

    /**
     * Holds the name of this method.
     */

    private final CharSequence m_name;

	/**
	 * Holds the descriptor of this method.
	 */

	private final UnsyncStringBuffer m_descriptor;

	/**
	 * Specifies how many arguments <em>exactly</em> this
	 * method takes.
	 */

	private final int m_argumentCount;

	/**
	 * Shared empty array that stands for a parameterless method or constructor.
	 */
	protected static final Class[] NO_ARGUMENTS = new Class[ 0 ];


    /**
     * Creates a <strong>MethodInfo</strong> object with the specified
     * owner, name and return type, taking no arguments.
     */
    
    public MethodInfo( Class owner,
						   CharSequence name,
						   Class returns ) {

		this( owner, name, NO_ARGUMENTS, returns );

    }

    public MethodInfo( Class owner,
					   CharSequence name,
					   Class arguments,
					   Class returns ) {

		// Only checked while assertions are on; the method must be public and have exactly this
		// return type.
		assert exists( owner,
					   name,
					   new Class[] { arguments }, 
					   returns ) : "MethodInfo(): method does not exist.";

		m_owner = owner;
		m_name = name;
		m_descriptor = new UnsyncStringBuffer();
		// A null argument class still counts as one argument although nothing is written for it.
		m_argumentCount = 1;

		m_descriptor.append( '(' );

		if( arguments != null ) {

			write( m_descriptor, arguments );

		}

		m_descriptor.append( ')' );
		write( m_descriptor, returns );

    }

    public MethodInfo( Class owner,
					   CharSequence name,
					   Class[] arguments,
					   Class returns ) {

		assert exists( owner, name, arguments, returns ) : "MethodInfo(): " +
				"method does not exist.";

		m_owner = owner;
		m_name = name;
		m_descriptor = new UnsyncStringBuffer();
		// Read before the null test below, so a null array throws here and that test never sees
		// null.
		m_argumentCount = arguments.length;

		m_descriptor.append( '(' );

		if( arguments != null ) {

			for ( int i = 0; i < arguments.length; ++i ) {

				write( m_descriptor, arguments[ i ] );

			}

		}

		m_descriptor.append( ')' );

		write( m_descriptor, returns );

    }

    /**
     * Skips the existence check so that ConstructorInfo can run its own constructor lookup; the
     * return type is always void.
     */
    protected MethodInfo( Class owner,
						  CharSequence name,
						  Class[] arguments ) {

		m_owner = owner;
		m_name = name;
		m_descriptor = new UnsyncStringBuffer();
		m_argumentCount = arguments.length;

		m_descriptor.append( '(' );

		if( arguments != null ) {

			for ( int i = 0; i < arguments.length; ++i ) {

				write( m_descriptor, arguments[ i ] );

			}

		}

		m_descriptor.append( ')' );

		write( m_descriptor, Void.TYPE );

    }



    /**
     * Retrieves the name of the method.
     */
    
    public final CharSequence getName() {

		return m_name;

    }

    /**
     * Retrieves the descriptor of the method.
     */
    
    public final CharSequence getDescriptor() {

		return m_descriptor;

    }

    /**
     * Returns the number of explicit parameters to this method, excluding 
     * <code>this</code> if this is a virtual member function.
     */

    public final int getArgumentCount() {

		return m_argumentCount;

    }

    /**
     * Retrieves the owner of this method.
     */
    
    public final Class getOwner() {

		return m_owner;

    }

	/**
	 * A primitive is written as its descriptor code alone, and any other class as "L<internal
	 * name>;".
	 */
	private void write( UnsyncStringBuffer buffer, Class clazz ) {

		if( clazz.isPrimitive() ) {

			CodeGenerator.internalizeClassName( buffer, clazz );

		} else {

			buffer.append( 'L' );
			CodeGenerator.internalizeClassName( buffer, clazz );
			buffer.append( ';' );

		}

	}

	private static final boolean exists( Class owner,
										 CharSequence name,
										 Class[] arguments,
										 Class returns ) {

		try {

			// An exact identity match on the return type is needed; a subtype or supertype return
			// fails.
			return owner.getMethod( name.toString(), arguments ).getReturnType()
					== returns;

		} catch ( Throwable exception ) {

			return false;

		}

	}

}
