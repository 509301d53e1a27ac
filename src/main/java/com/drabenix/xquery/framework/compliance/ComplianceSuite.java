/*
 * Runs a fixed list of compliance tests against the document or collection at a URI and writes the
 * results as a ComplianceReport. isCompliant builds a suite behind a ProxiedIOSequence. provide
 * first runs the initial-lookup check in begin, which resolves the Queriable and reads the whole
 * input into the shared ProfilerSequence. If that check leaves a Queriable, provide then runs each
 * ComplianceTest on a newly loaded input sequence. Test failures are recorded in the report rather
 * than thrown, so one failing test does not stop the rest.
 */
package com.drabenix.xquery.framework.compliance;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.compliance.reset.RootResetCompliance;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;

public class ComplianceSuite implements OutputSequenceProvider {
    protected final CharArrayReference m_uri;
    protected ComplianceReport m_complianceReport;
    protected final ProfilerSequence m_profilerSequence;
    protected Queriable m_queriable;
    /**
     * Set by begin when the URI only loads as a collection; the tests then load collections too.
     */
    protected boolean m_isCollection;
    /**
     * Flipped by next, which therefore returns true and false alternately, starting with true.
     */
    protected boolean m_next;

    private static final String INITIAL = "initial-lookup";
    private static final String DESCRIPTION =
        "Initial test of the lookup of the queriable object and reporting of" +
        " the entire document or collection. This test ensures that the" +
        " getQueriable() lookup does not return null, and that a viable" +
        " InputSequence can be acquired.";

    /**
     * Static, so the same test instances serve every suite.
     */
    private static final ComplianceTest[] COMPLIANCE_TESTS =
        {new RootResetCompliance()};

    public ComplianceSuite(CharArrayReference uri, QueryRuntime queryRuntime) {
        super();

        assert (uri != null) :
            "ComplianceSuite(): uri is null.";
        assert (queryRuntime != null) :
            "ComplianceSuite(): queryRuntime is null.";

        m_uri = uri;
        m_profilerSequence = new ProfilerSequence(queryRuntime);

        m_next = false;
    }

    public final boolean isAggregated() {
        return false;
    }

    public final boolean next(QueryRuntime queryRuntime) throws TLException {
        m_next = !m_next;

        return m_next;
    }

    public void provide(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException {
        // The report goes to the sequence the results are provided to; in synchronous mode that is
        // the consumer itself rather than the proxied sequence.
        m_complianceReport = new ComplianceReport(queryRuntime, outputSequence);
        // begin leaves m_queriable null when the lookup or the loading fails, which skips every
        // test below.
        begin(queryRuntime);

        if (m_queriable != null) {
            for (int i = 0; i < COMPLIANCE_TESTS.length; i++) {
                ComplianceTest complianceTest = COMPLIANCE_TESTS[i];

                m_complianceReport.beginTest(complianceTest.getName(), complianceTest.getDescription());

                // Incompatible tests still get a test element, marked unsupported.
                if (complianceTest.isCompatible(m_isCollection, m_profilerSequence)) {
                    try {
                        complianceTest.test(queryRuntime,
                                            getInputSequence(queryRuntime),
                                            m_profilerSequence,
                                            m_complianceReport);
                    } catch (Throwable throwable) {
                        // Catching Throwable here, including failures from getInputSequence, keeps
                        // one failing test from ending the run.
                        m_complianceReport.error(throwable);
                    }
                } else {
                    m_complianceReport.markTestUnsupported();
                }

                m_complianceReport.endTest(complianceTest.getName());
            }
        }

        end();

        // Completion is set on the given sequence as well as through the report's end, which
        // targets the same sequence here.
        outputSequence.setComplete();
    }

    public final CharArrayReference getDocumentURI() throws TLException {
        return m_uri;
    }

    public void release() throws TLException {
    }

    public static InputSequence isCompliant(XSString uri) throws TLException {
        assert (uri != null) :
            "ComplianceSuite::isCompliant(): uri is null.";

        DynamicContext dynamicContext = DynamicContext.getInstance();

        ComplianceSuite complianceSuite =
            new ComplianceSuite(new URI(dynamicContext, uri).getURI(), dynamicContext);

        Queriable queriable = dynamicContext.getQueriable(0);

        SchemaDefinition schemaDefinition = queriable.getSchemaDefinition();

        // The schema definition comes from queriable 0 of the dynamic context and must be a
        // GenericSchemaDefinition for the cast to succeed.
        ProxiedIOSequence proxiedIOSequence =
            new ProxiedIOSequence(dynamicContext,
                                  complianceSuite,
                                  (GenericSchemaDefinition)schemaDefinition);

        // This report targets the proxied sequence; provide later replaces it with one on the
        // sequence it is given.
        complianceSuite.m_complianceReport =
            new ComplianceReport(dynamicContext, proxiedIOSequence);

        return proxiedIOSequence;
    }

    protected void begin(QueryRuntime queryRuntime) throws TLException {
        assert (queryRuntime != null) :
            "ComplianceSuite::begin(): queryRuntime is null.";

        m_complianceReport.begin();

        m_complianceReport.beginTest(INITIAL, DESCRIPTION);

        try {
            try {
                // Cleared first so that a non-TLException failure in getQueriable leaves it null.
                m_queriable = null;

                m_queriable = queryRuntime.getQueriable(m_uri);
            } catch (TLException tlException) {
                m_complianceReport.error(tlException);

                // A TLException from the lookup is recorded and rethrown, which also ends provide;
                // the finally still closes the initial test.
                throw tlException;
            } catch (Throwable throwable) {
                m_complianceReport.error(throwable);
            }

            if (m_queriable == null) {
                m_complianceReport.error("ExecutionContext must issue an error if URI is not known, not return null.");
            } else {
                InputSequence inputSequence = null;

                // Try the URI as a document first, then fall back to a collection.
                try {
                    inputSequence = m_queriable.loadDocument(queryRuntime);
                } catch (TLException tlException) {
                    // Both exceptions are reported only when the collection load also fails; a
                    // successful fallback records nothing.
                    try {
                        inputSequence = m_queriable.loadCollection(queryRuntime);

                        m_isCollection = true;
                    } catch (TLException tlException2) {
                        m_complianceReport.error("URI must refer to either a document or a collection.");
                        m_complianceReport.error(tlException);
                        m_complianceReport.error(tlException2);
                    } catch (Throwable throwable) {
                        m_complianceReport.error(throwable);
                    }
                } catch (Throwable throwable) {
                    m_complianceReport.error(throwable);
                }

                if (inputSequence != null) {
                    try {
                        // Reading the whole input fills m_profilerSequence, which later tests
                        // receive through isCompatible and test.
                        InputUtility.read(inputSequence, m_profilerSequence);
                    } catch (TLException tlException) {
                        m_complianceReport.error("Document read failed.");
                        m_complianceReport.error(tlException);
                    } catch (Throwable throwable) {
                        m_complianceReport.error("Document read failed.");
                        m_complianceReport.error(throwable);
                    } finally {
                        // Completed even when reading fails, so the profiler is not left open.
                        m_profilerSequence.setComplete();
                    }
                } else {
                    // Without input there is nothing to test, so the null queriable makes provide
                    // skip every test.
                    m_queriable = null;
                }
            }
        } finally {
            m_complianceReport.endTest(INITIAL);
        }
    }

    protected void end() throws TLException {
        m_complianceReport.end();
    }

    protected final InputSequence getInputSequence(QueryRuntime queryRuntime) throws TLException {
        assert (queryRuntime != null) :
            "ComplianceSuite::getInputSequence(): queryRuntime is null.";
        assert (m_queriable != null) :
            "ComplianceSuite::getInputSequence(): m_queriable is null.";

        // Calls loadDocument or loadCollection again on each call, in the mode begin settled on.
        return m_isCollection ? m_queriable.loadCollection(queryRuntime) : m_queriable.loadDocument(queryRuntime);
    }
}
