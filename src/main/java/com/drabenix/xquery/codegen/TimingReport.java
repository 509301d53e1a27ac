/*
 * Collects clock readings at runtime from the instrumented code that TimingGenerator emits, and
 * logs them as an XML timing-report. The constructor sizes the per-step arrays, register stores a
 * step's tag and descriptor, and reportGlobal tracks the four whole-query phases. reportPreamble,
 * reportMain and reportCleanup accumulate each step's phase durations by pairing a start reading
 * with a stop reading. report(DynamicContext) then serializes the totals and one step element per
 * index into a string and writes it to the system log at debug level.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.dynamic.DynamicContext;

import java.io.StringWriter;

public class TimingReport {

    /**
     * Index constants shared by both arrays: in m_totalTimes they select a phase, while in each
     * m_reportedTimes row slot TOTAL_TIME holds the iteration count instead of a time.
     */
    static final int TOTAL_TIME = 0;
    static final int PREAMBLE_TIME = 1;
    static final int MAIN_TIME = 2;
    static final int CLEANUP_TIME = 3;

    /**
     * Whole-query phase times: a start stores the negated reading and a stop adds the new reading,
     * so the slot ends up holding stop minus start; a start at 100 and a stop at 350 leave 250.
     */
    private final long[] m_totalTimes;
    /**
     * One row of five longs per step: slot 0 counts reportMain starts, slots 1 to 3 accumulate
     * preamble, main and cleanup durations, and slot 4 holds the latest start reading. All three
     * phases share slot 4, so each start must be followed by its own stop before another phase of
     * that step starts.
     */
    private final long[][] m_reportedTimes;
    private final int m_count;
    /**
     * For each step, element 0 is the tag and element 1 the optional descriptor; both stay null
     * for an index that register never receives.
     */
    private final String[][] m_info;

    public TimingReport(final int size){
        assert(size > 0) : "TimingReport(): count is not positive.";

        m_totalTimes = new long[4];
        m_count = size;
        m_reportedTimes = new long[size][5];
        m_info = new String[size][2];
    }

    public final void register(final int index,
                               final String physicalStepTag,
                               final String physicalStepDescriptor){
        assert(index >= 0 && index < m_info.length) : "TimingReport::register(): index out of range.";

        m_info[index][0] = physicalStepTag;
        m_info[index][1] = physicalStepDescriptor;
    }

    public final void reportGlobal(final int timeIndex, final long time, final boolean isStart){
        assert(timeIndex == TOTAL_TIME ||
               timeIndex == PREAMBLE_TIME ||
               timeIndex == MAIN_TIME ||
               timeIndex == CLEANUP_TIME): "TimingReport::reportGlobalTime(): indicator is invalid.";

        // A repeated start overwrites the slot, so only the last start/stop pair of a phase is
        // kept rather than a sum of all pairs.
        if(isStart){
            m_totalTimes[timeIndex] = -time;
        }else{
            m_totalTimes[timeIndex] += time;
        }
    }

    public final void reportPreamble(final int index, final long time, final boolean isStart){
        assert(index >= 0 && index < m_count) : "TimingReport::reportPreamble(): index out of range.";

        if(isStart){
            m_reportedTimes[index][4] = time;
        }else{
            // Accumulates across repeated pairs; pairs from 10 to 40 and from 60 to 70 add 30 and
            // 10, for a preamble of 40.
            m_reportedTimes[index][PREAMBLE_TIME] += time - m_reportedTimes[index][4];
        }
    }

    public final void reportMain(final int index, final long time, final boolean isStart){
        assert(index >= 0 && index < m_count) : "TimingReport::reportMain(): index out of range.";

        if(isStart){
            m_reportedTimes[index][4] = time;
            // Only the main phase counts iterations, and it counts on start, so a start without a
            // matching stop still adds an iteration.
            m_reportedTimes[index][TOTAL_TIME]++;
        }else{
            m_reportedTimes[index][MAIN_TIME] += time - m_reportedTimes[index][4];
        }
    }

    public final void reportCleanup(final int index, final long time, final boolean isStart){
        assert(index >= 0 && index < m_count) : "TimingReport::reportCleanup(): index out of range.";

        if(isStart){
            m_reportedTimes[index][4] = time;
        }else{
            m_reportedTimes[index][CLEANUP_TIME] += time - m_reportedTimes[index][4];
        }
    }

    /**
     * Renders into an in-memory writer first so the whole report reaches the log as a single debug
     * message.
     */
    public final void report(final DynamicContext dynamicContext) throws TLException {
        //	Output the timing report as an XML string into the log using the DEBUG level.
        Log log = dynamicContext.getSystemLog();
        StringWriter stringWriter = new StringWriter();
        OutputSequenceSerializer outputSequenceSerializer = new OutputSequenceSerializer(null, stringWriter);
        report(dynamicContext, outputSequenceSerializer);
        log.debug(stringWriter.toString());
    }

    private final void report(final DynamicContext dynamicContext,
                              final OutputSequence outputSequence
    ) throws TLException {
        assert(dynamicContext != null) : "TimingReport::report(): dynamicContext is null.";
        assert(outputSequence != null) : "TimingReport::report(): outputSequence is null.";

        // These holders are reused for every attribute and text value; each is attached again
        // right before the store that uses it.
        XSInteger xsInteger = new XSInteger();
        XSString xsString = new XSString();
        XSDouble xsDouble = new XSDouble();

        // Names come from the context's table with no namespace; the preamble, main and cleanup
        // names are used both on the root and on each step element.
        QNameTable nameTable = dynamicContext.getNameTable();
        QName timingReportQName = nameTable.get(null, "timing-report");
        QName totalQName = nameTable.get(null, "total");
        QName preambleQName = nameTable.get(null, "preamble");
        QName mainQName = nameTable.get(null, "main");
        QName cleanupQName = nameTable.get(null, "cleanup");
        QName stepQName = nameTable.get(null, "step");
        QName nameQName = nameTable.get(null, "name");
        QName originalQName = nameTable.get(null, "original");
        QName iterationsQName = nameTable.get(null, "iterations");
        QName averageQName = nameTable.get(null, "average");
        QName preambleRelativeQName = nameTable.get(null, "preamble-relative");
        QName mainRelativeQName = nameTable.get(null, "main-relative");
        QName cleanupRelativeQName = nameTable.get(null, "cleanup-relative");

        try{
            // <timing-report>
            outputSequence.storeElement(null, timingReportQName, 0, null, false);

            // total="m_totalTime"
            xsInteger.attachInteger(m_totalTimes[TOTAL_TIME]);
            // The integer after the value follows the nesting: the root is at 0 with attributes at
            // 1, a step is at 1 with attributes at 2, and name or original is at 2 with text at 3.
            outputSequence.storeAttribute(null, totalQName, xsInteger, 1, null, null, true);

            // preamble="m_totalTime[PREAMBLE]"
            xsInteger.attachInteger(m_totalTimes[PREAMBLE_TIME]);
            outputSequence.storeAttribute(null, preambleQName, xsInteger, 1, null, null, true);

            // main="m_totalTime[MAIN]"
            xsInteger.attachInteger(m_totalTimes[MAIN_TIME]);
            outputSequence.storeAttribute(null, mainQName, xsInteger, 1, null, null, true);

            // cleanup="m_totalTime[CLEANUP]"
            xsInteger.attachInteger(m_totalTimes[CLEANUP_TIME]);
            outputSequence.storeAttribute(null, cleanupQName, xsInteger, 1, null, null, true);

            //  <step>
            for(int i = 0; i < m_count; i++){
                long[] reportedTime = m_reportedTimes[i];
                String[] info = m_info[i];

                // Every index gets a step element even if it was never registered or timed; such a
                // step shows zero times, an empty name and the maximum-long average.
                outputSequence.storeElement(null, stepQName, 1, null, false);

                // preamble="reportedTime[PREAMBLE]"
                xsInteger.attachInteger(reportedTime[PREAMBLE_TIME]);
                outputSequence.storeAttribute(null, preambleQName, xsInteger, 2, null, null, true);

                // main="reportedTime[MAIN]"
                xsInteger.attachInteger(reportedTime[MAIN_TIME]);
                outputSequence.storeAttribute(null, mainQName, xsInteger, 2, null, null, true);

                // cleanup="reportedTime[CLEANUP]"
                xsInteger.attachInteger(reportedTime[CLEANUP_TIME]);
                outputSequence.storeAttribute(null, cleanupQName, xsInteger, 2, null, null, true);

                // iterations="reportedTime[ITERATIONS]"
                xsInteger.attachInteger(reportedTime[TOTAL_TIME]);
                outputSequence.storeAttribute(null, iterationsQName, xsInteger, 2, null, null, true);

                // average="reportedTime[MAIN] / reportedTime[ITERATIONS]"
                long average = reportedTime[TOTAL_TIME] == 0 ? Long.MAX_VALUE :
                               reportedTime[MAIN_TIME] / reportedTime[TOTAL_TIME];
                // A step whose main phase never started has no divisor, so the average is
                // Long.MAX_VALUE; otherwise integer division truncates, so main 1000 over 3
                // iterations gives 333.
                xsInteger.attachInteger(average);
                outputSequence.storeAttribute(null, averageQName, xsInteger, 2, null, null, true);

                // preambleRelative="expr"
                xsDouble.attach((double)reportedTime[PREAMBLE_TIME] / m_totalTimes[TOTAL_TIME]);
                // Each share divides the step's phase time by the whole-query total; 250 of 1000
                // gives 0.25, which percent renders as 25.00%.
                outputSequence.storeAttribute(null, preambleRelativeQName, percent(xsDouble), 2,
                                              null, null, true);

                // mainRelative="expr"
                xsDouble.attach((double)reportedTime[MAIN_TIME] / m_totalTimes[TOTAL_TIME]);
                outputSequence.storeAttribute(null, mainRelativeQName, percent(xsDouble), 2,
                                              null, null, true);

                // cleanupRelative="expr"
                xsDouble.attach((double)reportedTime[CLEANUP_TIME] / m_totalTimes[TOTAL_TIME]);
                outputSequence.storeAttribute(null, cleanupRelativeQName, percent(xsDouble), 2,
                                              null, null, true);

                // <name>
                outputSequence.storeElement(null, nameQName, 2, null, false);
                // A missing tag is written as empty text so that every step still has a name
                // element.
                xsString.attach(info[0] == null ? "" : info[0]);
                outputSequence.storeText(xsString, 3, true);

                // original is written only when the step had a lexical form at registration.
                if(info[1] != null) {
                    //     <original>
                    outputSequence.storeElement(null, originalQName, 2, null, false);
                    xsString.attach(info[1]);
                    outputSequence.storeText(xsString, 3, true);
                }
            }
        }finally{
            // setComplete runs even when a store throws, so the sequence is finished before the
            // exception propagates.
            outputSequence.setComplete();
        }
    }

    /**
     * Formats a fraction as a fixed six-character percentage with two integer and two decimal
     * digits, filled right to left from the value times 10000 truncated to int: 0.12345 gives 1234
     * and so 12.34%. Digits above the tens place are dropped, so only fractions below 1 keep all
     * their digits.
     */
    private final CharArrayReference percent(final XSDouble xsDouble){
        char[] chars = new char[6];

        int i = (int)(xsDouble.getDoubleValue() * 10000);

        chars[5] = '%';

        chars[4] = (char)((i % 10) + '0');
        i /= 10;

        chars[3] = (char)((i % 10) + '0');
        i /= 10;

        chars[2] = '.';

        chars[1] = (char)((i % 10) + '0');
        i /= 10;

        chars[0] = (char)((i % 10) + '0');

        return new CharArraySequence(chars);
    }

    /**
     * Class cache and lookup helper of the same form as in TimingGenerator; the helper turns
     * ClassNotFoundException into NoClassDefFoundError.
     */
    static Class timingReportClass;
    static Class classForName(final String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException cnfException){
            throw new NoClassDefFoundError(cnfException.getMessage());
        }
    }
}
