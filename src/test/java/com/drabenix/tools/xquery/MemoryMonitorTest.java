package com.drabenix.tools.xquery;

import com.drabenix.xquery.common.BufferManager;

import java.io.IOException;

/**
 * The -mm flag registers the memory monitor with the engine's buffer pool, which then reports its
 * events to standard error; -Dmonitor.memory=true selects the monitored buffer allocator.
 */
public class MemoryMonitorTest extends QueryTestCase
{
  /**
   * A sequence read twice is cached in a pooled buffer.
   */
  private static final String QUERY =
    "let $s := (for $i in (1 to 3) return <x>{$i}</x>) return (count($s), count($s))";

  public void testMonitorFlag () throws IOException
  {
    String file = query ("cache.xq", QUERY);
    run (new String [] {file});
    assertEquals ("3 3 \n", m_output);
    // Without -mm, no pool events reach standard error.
    assertEquals (-1, m_errors.indexOf ("[pool]"));

    run (new String [] {"-mm", file});
    assertEquals ("3 3 \n", m_output);
    StringBuffer expected = new StringBuffer ("Processing next query...\n"+QUERY+"\n\n"+
      "[pool] - memory pool created.\n[pool] - validating buffer.\n"+
      "[pool] - buffer checked out.\n[pool] - buffer checked in.\n");
    // Closing the pool at shutdown expires every idle buffer: the pool's minimum of 500.
    for (int ii = 0; ii < BufferManager.MIN_MEMORY_POOL; ++ii)
    {
      expected.append ("[pool] - expiring buffer.\n");
    }
    expected.append ("[pool] - memory pooling terminated.\n");
    // The errors are compared whole, so any extra or reordered pool event fails the test.
    assertEquals (expected.toString (), m_errors);
  }

  /**
   * The monitored allocator keeps no minimum, so it creates its one buffer on demand and reuses
   * it for the second query without validating a pre-filled one first.
   */
  public void testMonitoredAllocator () throws IOException
  {
    String file = query ("cache.xq", QUERY);
    // The engine's default options are read once, before the property is set.
    run (new String [] {file});
    System.setProperty ("monitor.memory", "true");
    try
    {
      // Both files run in one process and share one pool.
      run (new String [] {"-mm", file, file});
    }
    finally
    {
      // The property is cleared in finally so it does not leak into other tests in the same JVM.
      System.clearProperty ("monitor.memory");
    }
    assertEquals ("3 3 \n3 3 \n", m_output);
    String processing = "Processing next query...\n"+QUERY+"\n\n";
    // Only the second query validates, because it reuses the buffer the first one checked in. Just
    // that one buffer expires at shutdown.
    assertEquals (processing+
      "[pool] - memory pool created.\n[pool] - buffer checked out.\n[pool] - buffer checked in.\n"+
      processing+
      "[pool] - validating buffer.\n[pool] - buffer checked out.\n[pool] - buffer checked in.\n"+
      "[pool] - expiring buffer.\n[pool] - memory pooling terminated.\n", m_errors);
  }
}
