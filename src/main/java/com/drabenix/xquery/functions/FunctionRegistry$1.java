/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.drabenix.xquery.functions;

class FunctionRegistry$1
{
}
