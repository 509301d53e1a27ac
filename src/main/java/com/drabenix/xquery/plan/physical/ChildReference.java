package com.drabenix.xquery.plan.physical;

/**
 * This interface is supported by steps that know how to find a parent for
 * nodes provided to them by step they refer to.
 */
public interface ChildReference extends Refinable {

   /**
    * Set the parent step for the node provided by the reference.
    * 
    * @param parent the parent to use
    */
   void setParent(Refinable parent);

   /**
    * Set the pass empty value from the parent's pass empty flag.
    *
    * @param parentPassEmpty value to use
    * @return the current reference pass empty value
    */
   boolean passEmpty(boolean parentPassEmpty);

   /**
    * Tell whether the referent needs a parent to be found from the context.
    *
    * @return true if the parent node is needed for the reference
    */
   boolean needsParent();

}
