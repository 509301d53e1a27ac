/*
 * Wraps another update processor, forwarding every call to it, and times each insert, child
 * insert, delete, replace, value replacement and rename in wall-clock milliseconds, counting calls
 * per kind. initialize() must run first: it reads the profiling switch and a '|'-separated list of
 * operation names, which sets bits in a trace mask. Each traced operation then dumps its target
 * id, and where present its content, to standard error. start() records a timestamp and end()
 * turns it into the elapsed time, then prints the summary if profiling is on. The counters are
 * never reset, so a report covers every operation since construction, while the total covers only
 * the last start()/end() span.
 */
package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.test.XQueryTestOptions;

import java.io.UnsupportedEncodingException;

/**
 * A ProfiledUpdateProcessor is an UpdateProcessor decorator for profiling the execution of an update
 * sequence.
 */

public class ProfiledUpdateProcessor implements UpdateProcessor {

	// the decorated update processor.
	private final UpdateProcessor m_updateProcessor;

	// the trace mask
	private int m_traceMask;
	
	// a serializer for tracing the actual content of an input sequence
	private OutputSequenceSerializer m_outputSequenceSerializer;
	
	// (de-)activation of profiling
	private boolean m_isProfilingEnabled;
	
	// the delete profiling data
	private int m_deleteCount;
	/**
	 * Sums only the time spent inside the wrapped delete calls, so tracing output is excluded; the
	 * other *TimeTotal fields follow the same rule.
	 */
	private long m_deleteTimeTotal;
	
	// the insertion profiling data
	private int m_insertCount;
	private long m_insertTimeTotal;
	
	// the child insertion profiling data
	private int m_childInsertCount;
	private long m_childInsertTimeTotal;
	
	// the renaming profiling data
	private int m_renameCount;
	private long m_renameTimeTotal;
	
	// the replacement profiling data
	private int m_replaceCount;
	private long m_replaceTimeTotal;
	
	// the value-replacement profiling data
	private int m_replaceValueCount;
	private long m_replaceValueTimeTotal;
	
	// the total time spent for processing the updates of all the update
	// calls reported during the update processor's lifetime (via
	// start() and end()).
	private long m_totalTime;

	/**
	 * The wrapped processor receives every call, so it must be non-null before any method runs.
	 */
	public ProfiledUpdateProcessor(UpdateProcessor updateProcessor)
	{	
		m_updateProcessor = updateProcessor;
	}	
	
	public final void initialize(QueryRuntime queryRuntime) throws TLException
	{
		// The wrapped processor is initialized first, then the profiling options are read from the
		// same runtime.
		m_updateProcessor.initialize(queryRuntime);
		
		// false is passed as the default argument for the boolean option; counting and timing
		// happen either way, and this flag only decides whether report() prints.
		m_isProfilingEnabled = XSDBoolean.parse(queryRuntime.getOption(XQueryTestOptions.UPDATE_PROFILING), false);
		
		// check whether we're going to trace this update
		CharArrayReference tracingOptions = queryRuntime.getOption(XQueryTestOptions.VERBOSE_UPDATE_PROFILING);
		
		if (tracingOptions != null) {
	
			// tokenize string using '|' as separator.
			int start = 0;
			int length = tracingOptions.length();
			int end = tracingOptions.indexOf('|');
		
			while (end >= 0) {
					
				addTraceOption(tracingOptions.getSubSequence(start, end));
				
				start = end + 1;
				end = tracingOptions.indexOf('|', start);
			}
			
			addTraceOption(tracingOptions.getSubSequence(start, length));
				
			// create ouput sequence serializer if tracing was requested.
			// use 'System.err' and 'UTF-8'.
			try {
			
				// The serializer exists only when a tracing option was given; mask bits are set
				// only in this block, so traced operations never reach a null serializer.
				m_outputSequenceSerializer = new OutputSequenceSerializer(System.err, "UTF-8");
			
			} catch (UnsupportedEncodingException e) {
		
				// should never happen.			
				assert false : "ProfiledUpdateProcessor::initialize(): UTF-8 should always be supported.";
			}
		}
	}

	public final void bindTo(InputSequence inputSequence) throws TLException
	{
		m_updateProcessor.bindTo(inputSequence);
	}

	public final void start() throws TLException
	{
		m_updateProcessor.start();
		// Holds the start timestamp until end() replaces it with the elapsed span, so start() must
		// precede end().
		m_totalTime = System.currentTimeMillis();
	}

	public final void end() throws TLException
	{
		m_updateProcessor.end();
		m_totalTime = System.currentTimeMillis() - m_totalTime;
		
		// Reported after the wrapped processor has finished its own end() processing.
		report();
	}

	public final void insert(UniqueId uniqueId, InputSequence source, boolean after) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
	
		// If the wrapped call throws, the exception propagates before the time and count are
		// updated, so failed calls that throw are not profiled.
		m_updateProcessor.insert(uniqueId, source, after);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
		
		m_insertTimeTotal += timeMillis;
		m_insertCount++;
		
		// trace update if so desired.
		if (isTracingEnabledFor(after ? 0 : 1)) {
		
			System.err.println("----------------------------------------------------------------------------");
			// An insert after a node uses mask bit 0 ("insert-after"), and an insert before uses
			// bit 1 ("insert-before").
			System.err.println("insert-" + (after ? "after" : "before") + ": " + uniqueId);
			source.storeAll(m_outputSequenceSerializer, 0);
			System.err.println("----------------------------------------------------------------------------");
		}
	}

	public final void insertChild(UniqueId parentId, InputSequence source, boolean asLast) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
		
		m_updateProcessor.insertChild(parentId, source, asLast);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
		
		m_childInsertTimeTotal += timeMillis;
		m_childInsertCount++;
		
		// trace update if so desired.
		if (isTracingEnabledFor(asLast ? 3 : 2)) {
		
			System.err.println("----------------------------------------------------------------------------");
			// Bit 3 is set by the option "insert-as-last" and bit 2 by "insert-as-first", although
			// the printed label reads differently.
			System.err.println("insert-child-as" + (asLast ? "last" : "first") + ": " + parentId);
			source.storeAll(m_outputSequenceSerializer, 0);
			System.err.println("----------------------------------------------------------------------------");
		}
	}
	
	public final void delete(UniqueId uniqueId) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
	
		m_updateProcessor.delete(uniqueId);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
		
		m_deleteTimeTotal += timeMillis;
		m_deleteCount++;
		
		// trace update if so desired.
		if (isTracingEnabledFor(4)) {
		
			System.err.println("----------------------------------------------------------------------------");
			System.err.println("delete: " + uniqueId);
			System.err.println("----------------------------------------------------------------------------");
		}
	}	
	 
	public final void replace(UniqueId uniqueId, InputSequence content) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
	
		m_updateProcessor.replace(uniqueId, content);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
	
		m_replaceTimeTotal += timeMillis;
		m_replaceCount++;
	
		// trace update if so desired.
		if (isTracingEnabledFor(5)) {
		
			System.err.println("----------------------------------------------------------------------------");
			System.err.println("replace: " + uniqueId);
			content.storeAll(m_outputSequenceSerializer, 0);
			System.err.println("----------------------------------------------------------------------------");
		}
	}
	 
	public final void replaceValue(UniqueId uniqueId, TypedValue content) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
	
		m_updateProcessor.replaceValue(uniqueId, content);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
	
		m_replaceValueTimeTotal += timeMillis;
		m_replaceValueCount++;
	
		// trace update if so desired.
		if (isTracingEnabledFor(6)) {
		
			System.err.println("----------------------------------------------------------------------------");
			System.err.println("replace-value: " + uniqueId);
			// Prints the value's type name, looked up in DataTypes.NAMES by its type id, before
			// the value itself.
			System.err.print("[" + DataTypes.NAMES[content.getTypeId()] + "] -> ");
			m_outputSequenceSerializer.storeTypedValue(content);
			System.err.println("----------------------------------------------------------------------------");
		}
	}
	 
	/**
	 * Shares the counters and trace bit 6 with the typed-value overload, so the report's "replace
	 * values" line combines both variants.
	 */
	public final void replaceValue(UniqueId uniqueId, InputSequence content) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
	
		m_updateProcessor.replaceValue(uniqueId, content);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
	
		m_replaceValueTimeTotal += timeMillis;
		m_replaceValueCount++;
	
		// trace update if so desired.
		if (isTracingEnabledFor(6)) {
		
			System.err.println("----------------------------------------------------------------------------");
			System.err.println("replace-value: " + uniqueId);
			content.storeAll(m_outputSequenceSerializer, 0);
			System.err.println("----------------------------------------------------------------------------");
		}
	}
	
	public final void rename(UniqueId uniqueId, QName newName) throws TLException
	{
		long timeMillis = System.currentTimeMillis();
		
		m_updateProcessor.rename(uniqueId, newName);
		
		timeMillis = System.currentTimeMillis() - timeMillis;
		
		m_renameTimeTotal += timeMillis;
		m_renameCount++;
	
		// trace update if so desired.
		if (isTracingEnabledFor(7)) {

			System.err.println("----------------------------------------------------------------------------");
			// Prints the namespace URI in braces after the name, because the name as printed may
			// not show it.
			System.err.println("rename: " + uniqueId + " as " + newName + " {" + newName.getNamespaceURI() + "}");
			System.err.println("----------------------------------------------------------------------------");
		}
	}
	
	public final void beginUpdate() throws TLException
	{
		m_updateProcessor.beginUpdate();
		
		// trace this aspect just in verbose mode.
		if (m_traceMask > 0) {
		
			System.err.println();
			System.err.println("------------------------- Begin Update --------------------------------------");
		}
	}
	
	public final void endUpdate() throws TLException
	{
		m_updateProcessor.endUpdate();
		
		// trace this aspect just in verbose mode.		
		if (m_traceMask > 0) {
		
			System.err.println("------------------------- End Update   --------------------------------------");
			System.err.println();
		}
	}

	/**
	 * Forwarded as-is; this wrapper does not change the ordering or failure accounting of the
	 * wrapped processor.
	 */
	public final boolean isDocumentOrderRequired()
	{
		return m_updateProcessor.isDocumentOrderRequired();
	}	
	
	public final int countFailedUpdates()
	{
		return m_updateProcessor.countFailedUpdates();
	}

	// true if the bit for the given operation is set in the trace mask.
	private final boolean isTracingEnabledFor(int idx)
	{
		// With the options "delete|rename" the mask is 16|128 = 144; index 4 gives 144 & 16 = 16,
		// so tracing is on, and index 5 gives 0, so it is off.
		return m_traceMask > 0 && (m_traceMask & (1 << idx)) > 0;
	}

	// sets the trace mask bit for the named operation; unknown names select bit 0.
	private final void addTraceOption(CharArrayReference s)
	{			
		// Any name not matched below keeps index 0 and so enables insert-after tracing.
		int idx = 0;
		
		if (s.equals("delete")) {
							
			idx = 4;
		
		} else if (s.equals("insert-after")) {
				
			idx = 0;
		
		} else if (s.equals("insert-before")) {
				
			idx = 1;
			
		} else if (s.equals("insert-as-last")) {

			idx = 3;
		
		} else if (s.equals("insert-as-first")) {

			idx = 2;
		
		} else if (s.equals("replace")) {
		
			idx = 5;
			
		} else if (s.equals("replace-value")) {
		
			idx = 6;
				
		} else if (s.equals("rename")) {
			
			idx = 7;
		}
		
		// Setting a bit with OR makes repeated names harmless, and the mask accumulates across all
		// tokens.
		m_traceMask |= (1 << idx); 		
	}
	
	private final void report()
	{
		// Counters are collected regardless, but they are printed only when the profiling option
		// is true.
		if (m_isProfilingEnabled) {
	
			System.err.println("---------------------------------------------------------------------------");
			System.err.println("Update Profile");
			System.err.println("---------------------------------------------------------------------------");
			System.err.println("inserts:        " + m_insertCount + " updates in " + m_insertTimeTotal + " milliseconds.");
			System.err.println("child inserts:  " + m_childInsertCount + " updates in " + m_childInsertTimeTotal + " milliseconds.");
			System.err.println("deletes:        " + m_deleteCount + " updates in " + m_deleteTimeTotal + " milliseconds.");
			System.err.println("replaces:       " + m_replaceCount + " updates in " + m_replaceTimeTotal + " milliseconds."); 
			System.err.println("replace values: " + m_replaceValueCount + " updates in " + m_replaceValueTimeTotal + " milliseconds."); 
			System.err.println("renames:        " + m_renameCount + " updates in " + m_renameTimeTotal + " milliseconds.");
			System.err.println();
			
			// report totals.
			final long totalUpdates =
				m_insertCount + m_childInsertCount + m_deleteCount +
				m_replaceCount + m_replaceValueCount + m_renameCount;
						
			// The total is the whole start()/end() span, which includes tracing output and any
			// work outside the profiled calls, so it can exceed the sum of the per-kind times.
			System.err.println("totals:         " + totalUpdates + " updates in " + m_totalTime + " milliseconds.");
			System.err.println("---------------------------------------------------------------------------");
		}
	}
}
