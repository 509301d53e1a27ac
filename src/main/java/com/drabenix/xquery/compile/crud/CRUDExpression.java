/*
 * Abstract base for the clear, delete, insert and replace expression nodes; its property test
 * answers true for AVOID_INLINING and false for every other property.
 */
package com.drabenix.xquery.compile.crud;

import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.SequenceProperties;

abstract class CRUDExpression extends Expression {

   protected CRUDExpression() {
   }

   protected CRUDExpression( CRUDExpression exp ) {
      super( exp );
   }

   public boolean is( int property ) {
      switch( property ) {
         // property 8 marks CRUD expressions
         case SequenceProperties.AVOID_INLINING:
            return true;

         default:
            return false;
      }
   }

}
