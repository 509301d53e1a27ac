/*
 * Carries no state; clear has an empty body.
 */
package com.drabenix.xquery.join.hash;

class HashProperties {
   public final void clear() {
   }
}
