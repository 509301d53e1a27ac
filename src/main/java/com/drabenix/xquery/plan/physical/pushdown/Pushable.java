/*
 * Declares what a pushdown step adds to PhysicalStep: loading its target sequence cast to a given
 * class, and accepting a logical Restrict operator.
 */
package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * 'Push' interface
 */
public interface Pushable extends PhysicalStep {

  void reference(ByteCodeOutputStream outputStream, CompilerCache compilerCache, short restrictable);
  void setRestrict(Restrict restrictOperator); 

}
