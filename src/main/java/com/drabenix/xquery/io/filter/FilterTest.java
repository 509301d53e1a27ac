package com.drabenix.xquery.io.filter;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * A FilterTest tests whether a context node match a condition. For the parsers,
 * this is whether the expected type matches the specified filter type. for 
 * the runtime, this is whether the context node should be retained or ignored.
 * 
 */
interface FilterTest {

   /**
    * @param name the name reference.
    * @param annotation the type annotation.
    * @return whether this test accept the element name/deduced type.
    */
   boolean accepts(QName name, TypeAnnotation annotation);

   /**
    * Checks whether this test is the other one or not.
    * 
    * @param other the other test.
    * @return whether this test is the other one or not.
    */
   boolean equals(FilterTest other);
}
