/*
 * Filter test that accepts a name when its unique id is set in a bit vector. The vector is either
 * supplied directly or built from a primary name plus every member name of its substitution group.
 * Two tests are equal when their bit vectors are equal, however they were built.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.TypeAnnotation;

import java.util.Iterator;

public class SubstitutedNameTest implements FilterTest
   {
   private final BitVector m_names;

   public SubstitutedNameTest(BitVector names) {
      assert (names != null): "SubstitutedNameTest(): names is null.";
      m_names = names;
      }

   public SubstitutedNameTest(QName primary, Iterator substituted) {
      assert (primary != null) : "SubstitutedNameTest(): primary is null.";
      assert (substituted != null) : "SubstitutedNameTest(): substituted is null.";
      m_names = new BitVector();
      m_names.set(primary.getUniqueId());
      while (substituted.hasNext())
         m_names.set(((SubstitutionGroup.Substitution)substituted.next()).getName().getUniqueId());
      }

   public final boolean accepts(QName name, TypeAnnotation type)
      {
      assert (name != null) : "SubstitutedNameTest::accepts(): name is null.";
      // The type annotation is ignored; only the name's id is looked up.
      return m_names.test(name.getUniqueId());
      }

   public final boolean equals(FilterTest filterTest) {
      assert (filterTest != null) : "NameTest::equals(): filterTest is null.";
      boolean result = false;
      // Exact class comparison, so a subclass never compares equal.
      if (filterTest.getClass() == SubstitutedNameTest.class)
         result = m_names.equals(((SubstitutedNameTest)filterTest).m_names);
      return result;
      }
   }
