package com.drabenix.xml.types;

/**
 * A type annotation that a typed value can carry. Schema components implement it.
 */
public interface Type
{
}
