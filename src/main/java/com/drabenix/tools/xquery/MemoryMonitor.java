/*
 * Prints a line to standard error for each of six memory pool event codes it knows, and ignores
 * other codes. One shared instance is used, which CommandLineXQuery registers on the engine's
 * buffer allocator when -mm is given. It keeps no state between events.
 */
package com.drabenix.tools.xquery;

import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;

/**
 * Memory pooling monitor that prints pool events to standard error.
 * 
 */

public class MemoryMonitor implements EventListener
{
  public static final MemoryMonitor getInstance ()
  {
    return SINGLETON;
  }

  /**
   * The assertions run only when enabled; without them a null event fails at getEventCode with a
   * NullPointerException.
   */
  public void notifyChangeEvent (EventNotifier notifier, Event event)
  {
    assert (notifier != null) :
      "MemoryMonitor::notifyChangeEvent(): notifier is null.";
    assert (event != null) :
      "MemoryMonitor::notifyChangeEvent(): event is null.";

    switch (event.getEventCode ())
    {
    case 1:
     System.err.println ("[pool] - memory pool created.");
     break;
    case 4:
      System.err.println ("[pool] - buffer checked in.");
      break;
    case 5:
      System.err.println ("[pool] - buffer checked out.");
      break;
    case 2:
      System.err.println ("[pool] - expiring buffer.");
      break;
    case 3:
      System.err.println ("[pool] - validating buffer.");
      break;
    case 6:
      System.err.println ("[pool] - memory pooling terminated.");
      break;
    default:
      // Other events are ignored.
      break;
    }
  }

  /**
   * Created when the class is initialized, so getInstance never returns null.
   */
  private static final MemoryMonitor SINGLETON = new MemoryMonitor ();

  static Class memoryMonitorClass;

  /**
   * Returns the <code>Class</code> object associated with the
   * specified class name.
   */
  static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
   }

}
