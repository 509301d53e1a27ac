/*
 * Describes a constructor for bytecode generation by passing the MethodInfo superclass the
 * initializer name and the parameter types, so the descriptor ends in a void return; with
 * assertions enabled, each constructor checks that a matching public constructor exists.
 */
package com.drabenix.xquery.codegen;

public class ConstructorInfo extends MethodInfo {

	public ConstructorInfo( Class owner ) {
		super( owner, ByteCode.INIT, NO_ARGUMENTS );
		assert exists( owner, NO_ARGUMENTS ) : "ConstructorInfo(): " +
				"constructor does not exist."; 
	}

	public ConstructorInfo( Class owner, Class arguments ) {
		super( owner, ByteCode.INIT, new Class[] { arguments } );
		assert exists( owner, new Class[] { arguments } ) :
				"ConstructorInfo(): constructor does not exist."; 
	}

	public ConstructorInfo( Class owner, Class[] arguments ) {
		super( owner, ByteCode.INIT, arguments );
		assert exists( owner, arguments ) : "ConstructorInfo(): " +
				"constructor does not exist."; 

	}

	private static final boolean exists( Class owner, Class[] arguments ) {

		try {

			// getConstructor finds only public constructors, and its failure is caught so that the
			// assertion reports it instead of an exception escaping.
			return owner.getConstructor( arguments ) != null;

		} catch ( Throwable exception ) {

			return false;

		}

	}

}
