/*
 * Writes a compliance report as XML elements into an OutputSequence, one test element per test.
 * Element and attribute names are added to the runtime's QName table once, at construction, and
 * are picked by the index constants. Calls must run in this order: begin; then, for each test,
 * beginTest, any errors, warnings or markTestUnsupported, and endTest; then end. endTest emits the
 * buffered results and resets the per-test state for the next test.
 */
package com.drabenix.xquery.framework.compliance;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;

import java.util.ArrayList;
import java.util.Iterator;

public class ComplianceReport {
    protected final QueryRuntime m_queryRuntime;
    protected final OutputSequence m_outputSequence;
    /**
     * Interned copies of NAME_TABLE, indexed by the constants below.
     */
    protected final QName[] m_names;
    protected boolean m_isSupported;
    protected String m_name;
    protected String m_description;
    /**
     * Holds alternating type labels and messages, two entries per error.
     */
    protected ArrayList m_errors;
    protected ArrayList m_warnings;

    /**
     * Indices into NAME_TABLE and m_names; their order must match the table's entries,
     * COMPLIANCE_TEST at 0 through COMPLIANCE_REPORT at 8.
     */
    private static final int COMPLIANCE_TEST = 0;
    private static final int NAME = COMPLIANCE_TEST + 1;
    private static final int DESCRIPTION = NAME + 1;
    private static final int ERROR = DESCRIPTION + 1;
    private static final int TYPE = ERROR + 1;
    private static final int WARNING = TYPE + 1;
    private static final int OUTCOME = WARNING + 1;
    private static final int SUPPORTED = OUTCOME + 1;
    private static final int COMPLIANCE_REPORT = SUPPORTED + 1;

    /**
     * Elements are in the TIG namespace, while attributes have no namespace.
     */
    private static final QName[] NAME_TABLE = {new QName(Namespaces.TIG_URI, new CharString("compliance-test")),
                                               new QName(null, new CharString("name")),
                                               new QName(Namespaces.TIG_URI, new CharString("description")),
                                               new QName(Namespaces.TIG_URI, new CharString("error")),
                                               new QName(null, new CharString("type")),
                                               new QName(Namespaces.TIG_URI, new CharString("warning")),
                                               new QName(null, new CharString("outcome")),
                                               new QName(null, new CharString("supported")),
                                               new QName(Namespaces.TIG_URI, new CharString("compliance-report"))};

    /**
     * Labels written to the type attribute of each error element, telling a plain message apart
     * from an engine TLException or any other Throwable.
     */
    private static final String GENERAL = "general";
    private static final String ENGINE_EXCEPTION = "engine";
    private static final String FATAL_EXCEPTION = "fatal";

    private static final CharString SUCCESS = new CharString("success");
    private static final CharString FAILED = new CharString("failed");

    public ComplianceReport(QueryRuntime queryRuntime, OutputSequence outputSequence) {
        super();

        assert (queryRuntime != null) :
            "ComplianceReport(): queryRuntime is null.";
        assert (outputSequence != null) :
            "ComplianceReport(): outputSequence is null.";

        m_queryRuntime = queryRuntime;
        m_outputSequence = outputSequence;
        m_names = new QName[NAME_TABLE.length];

        QNameTable qNameTable = queryRuntime.getNameTable();

        for (int i = 0; i < NAME_TABLE.length; i++) {
            m_names[i] = qNameTable.add(NAME_TABLE[i]);
        }

        m_errors = new ArrayList();
        m_warnings = new ArrayList();
    }

    public final void begin() throws TLException {
        // The integer passed to each store call rises with nesting: 0 for the report element, 1
        // for its namespace and each test element, 2 for a test's attributes and children, and 3
        // for their content.
        m_outputSequence.storeElement(Namespaces.TIG_PREFIX, m_names[COMPLIANCE_REPORT], 0, null, false);

        m_outputSequence.storeNamespace(Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 1, null, true);
    }

    public final void end() throws TLException {
        m_outputSequence.setComplete();
    }

    public final void beginTest(String name, String description) {
        assert (name != null) :
            "ComplianceReport::beginTest(): name is null.";

        m_name = name;
        m_description = description;

        // Each test starts as supported; only markTestUnsupported clears the flag.
        m_isSupported = true;
    }

    public final void error(String message) {
        assert (message != null) :
            "ComplianceReport::error(): message is null.";

        m_errors.add(GENERAL);

        m_errors.add(message);
    }

    public final void error(TLException tlException) {
        assert (tlException != null) :
            "ComplianceReport::error(): tlException is null.";

        m_errors.add(ENGINE_EXCEPTION);

        m_errors.add(tlException.getMessage());

        // The message goes into the report and the stack trace goes to standard error.
        tlException.printStackTrace();
    }

    public final void error(Throwable throwable) {
        assert (throwable != null) :
            "ComplianceReport::error(): message is null.";

        m_errors.add(FATAL_EXCEPTION);

        m_errors.add(throwable.getMessage());

        throwable.printStackTrace();
    }

    public final void warning(String message) {
        assert (message != null) :
            "ComplianceReport::warning(): message is null.";

        m_warnings.add(message);
    }

    public final void markTestUnsupported() {
        m_isSupported = false;
    }

    public final void endTest(String name) throws TLException {
        assert (name != null) :
            "ComplianceReport::endTest(): name is null.";
        assert (m_name != null) :
            "ComplianceReport::endTest(): m_name is null.";
        assert (name.equals(m_name)) :
            "ComplianceReport::endTest(): name mismatch.";

        // Only errors decide the outcome; warnings are reported but do not turn a test into
        // failed. For example, a single error("x") leaves the list as general, x, which gives one
        // error element with type general and text x, and outcome failed.
        boolean outcome = m_errors.size() == 0;

        m_outputSequence.storeElement(Namespaces.TIG_PREFIX, m_names[COMPLIANCE_TEST], 1, null, false);

        m_outputSequence.storeAttribute(null, m_names[NAME], new CharString(name), 2, null, null, true);
        // supported and outcome are independent: an unsupported test with no errors is reported
        // with supported false and outcome success.
        m_outputSequence.storeAttribute(null, m_names[SUPPORTED], m_isSupported ? XSBoolean.TRUE : XSBoolean.FALSE, 2, null, null, true);

        m_outputSequence.storeAttribute(null, m_names[OUTCOME], outcome ? SUCCESS : FAILED, 2, null, null, true);

        // The description element is omitted when beginTest received a null description.
        if (m_description != null) {
            m_outputSequence.storeElement(Namespaces.TIG_PREFIX, m_names[DESCRIPTION], 2, null, false);

            m_outputSequence.storeText(new CharString(m_description), 3, true);
        }

        // Errors are stored as consecutive (type, message) pairs.
        Iterator iterator = m_errors.iterator();

        while (iterator.hasNext()) {
            String type = (String)iterator.next();
            String message = (String)iterator.next();

            m_outputSequence.storeElement(Namespaces.TIG_PREFIX, m_names[ERROR], 2, null, false);

            m_outputSequence.storeAttribute(null, m_names[TYPE], new CharString(type), 3, null, null, true);

            m_outputSequence.storeText(new CharString(message), 3, true);
        }

        iterator = m_warnings.iterator();

        while (iterator.hasNext()) {
            Object warning = iterator.next();

            m_outputSequence.storeElement(Namespaces.TIG_PREFIX, m_names[WARNING], 2, null, false);

            m_outputSequence.storeText(new CharString(warning.toString()), 3, true);
        }

        // Clearing here lets the same report serve the next beginTest without carrying over
        // errors, warnings or the unsupported mark.
        m_name = null;
        m_description = null;

        m_isSupported = true;

        m_errors.clear();
        m_warnings.clear();
    }
}
