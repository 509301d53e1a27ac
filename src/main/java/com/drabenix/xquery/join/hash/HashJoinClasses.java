package com.drabenix.xquery.join.hash;

// Lazily resolved class references used by the HashJoin method descriptors.
class HashJoinClasses {
   static Class hashJoinClass;
   static Class stringClass;
   static Class queryRuntimeClass;
   static Class inputSequenceClass;
   static Class hashCursorClass;
   static Class typedValueClass;

   /**
    * Turns a checked ClassNotFoundException into NoClassDefFoundError so it can be called from
    * static field initializers.
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
