/*
 * Holds the element and attribute names used when reading and writing stored procedure documents.
 * They are gathered as `String` constants in a package-private interface.
 */
package com.drabenix.xquery.framework.stored;

/**
 * Element and attribute names used in stored procedure documents.
 */
interface Procedure
{
	/**
	 * Interface fields are implicitly `public static final`, so each name is a compile-time
	 * constant that any class in the package can use directly.
	 */
	String
		PROCEDURE = "procedure",
		NAME = "name",
		RETURNS = "returns",
			STATE = "state",
			QUERY = "query",
				COMPILED = "compiled",
				ENVIRONMENT = "environment",
					BASE_URI = "base-uri",
					NAME_TABLE = "name-table",
					QUERIABLE = "queriable",
				VERSION = "version",
			URI = "uri",
			INDEX = "index",
		NAMESPACE = "namespace",
		LOCAL_NAME = "local-name",
		EXTERNAL = "external",
		TYPE = "type",
		DEFAULT_ELEMENT_NAMESPACE = "default-element-namespace",
		DEFAULT_FUNCTION_NAMESPACE = "default-function-namespace",
		PREFIX = "prefix",
		METHOD = "method",
		DYNAMIC = "dynamic",
		RESOURCES = "resources",
		SCHEMA = "schema",
		SERVICE = "service",
			LOCATION_HINT = "location",
			OPERATION = "operation",
			PORT = "port";
}
