/*
 * A single compliance check. isCompatible decides from the collection flag and the profiled input
 * whether it applies, and test reports its findings to the ComplianceReport.
 */
package com.drabenix.xquery.framework.compliance;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

public interface ComplianceTest {
    String getName();
    String getDescription();

    boolean isCompatible(boolean isCollection, ProfilerSequence profilerSequence) throws TLException;

    void test(QueryRuntime queryRuntime,
              InputSequence inputSequence,
              ProfilerSequence profilerSequence,
              ComplianceReport complianceReport);
}
