/*
 * Contract for steps that count a provider's items in generated code: they can be reset, save and
 * push the last position, and reach the base provider.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public interface Counter extends PhysicalStep {

    void reset(CompilerCache cache, ByteCodeOutputStream bcout);

    void saveLast();

    short pushLast(CompilerCache cache, ByteCodeOutputStream bcout);

    Counter getLastCounter(Provider position);

    Provider getBase();

    boolean isLastSaved();
}
