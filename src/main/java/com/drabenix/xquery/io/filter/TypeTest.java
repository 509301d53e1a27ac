/*
 * Filter test that accepts a node whose type annotation derives from m_match. When a nested test
 * is given, the node must also pass that test. Two TypeTests are equal when their match types are
 * equal and their nested tests are both absent or both present and equal.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;

class TypeTest implements FilterTest
   {
   /** Type from which the type of an accepted node must be derived. */
   protected SchemaComponent m_match;
   protected FilterTest m_filterTest;

   public TypeTest(SchemaComponent match)  {
      assert (match != null) : "TypeTest(): match is null.";
      m_match = match;
      }

   public TypeTest(SchemaComponent match, FilterTest filterTest)  {
      assert (match != null) : "TypeTest(): match is null.";
      m_match = match;
      m_filterTest = filterTest;
      }

   public final boolean accepts(QName name, TypeAnnotation type)
      {
      assert (name != null) : "TypeTest::accepts(): name is null.";
      // A node without an annotation is tested as xs:anySimpleType.
      SchemaComponent schemaComponent = type != null ? type.getSchemaType() :
                                                       BasicTypes.XS_ANY_SIMPLE_TYPE;
      assert (schemaComponent != null) : "TypeTest::accepts(): schemaComponent is null.";
      // The nested test runs first. A match of untyped atomic is widened to xs:anySimpleType, so
      // an unannotated node is tested against xs:anySimpleType.
      return ((m_filterTest == null || m_filterTest.accepts(name, type)) &&
              schemaComponent.isDerivedFrom(m_match == BasicTypes.XDT_UNTYPED_ATOMIC ?
                                            BasicTypes.XS_ANY_SIMPLE_TYPE : m_match));
      }

   public final boolean equals(FilterTest filterTest)
      {
      assert (filterTest != null) : "TypeTest::equals(): filterTest is null.";
      boolean result = false;
      // Exact class comparison, so a subclass instance never compares equal.
      if (filterTest.getClass() == TypeTest.class)
         {
         TypeTest typeTest = (TypeTest)filterTest;
         result = m_match.equals(typeTest.m_match) &&
                  ((m_filterTest != null) ?
                    (typeTest.m_filterTest != null &&
                     m_filterTest.equals(typeTest.m_filterTest)) :
                    typeTest.m_filterTest == null);
         }
      return result;
      }
   }
