package com.drabenix.tools.xquery;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

import junit.framework.TestCase;

import com.drabenix.util.CharString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.monitor.XQueryEventBroadcast;
import com.drabenix.xquery.monitor.XQueryEventFactory;
import com.drabenix.xquery.monitor.XQueryMonitor;

/**
 * A query's lifecycle events go from the broadcaster's packets to the monitor's printout. A
 * multicast group needs a network with loopback multicast, which a test cannot count on, so the
 * broadcaster sends to 127.0.0.1 and the packet is read back from its own socket.
 */
public class MonitorTest extends TestCase
{
  public void testEventsRoundTrip () throws Exception
  {
    XQueryEngine engine = new XQueryEngine ();
    engine.initialize (new CommandLineExecutionContext (0), new FunctionRegistry ());
    engine.startup ();
    XQueryStatement statement = engine.createTransientQuery (new CharString ("1 + 2"));
    Broadcast broadcast = new Broadcast ();
    try
    {
      String id = statement.getUniqueId ().toString ();
      // The created event prints the query text between blank lines. The execute-end event prints
      // a single line.
      assertEquals ("[monitor] - Query ["+id+"] created.\n\n1 + 2\n\n",
                    broadcast.roundTrip (XQueryEventFactory.queryCreated (statement)));
      assertEquals ("[monitor] - Query ["+id+"] execute end.\n",
                    broadcast.roundTrip (XQueryEventFactory.queryExecuteEnd (statement, null)));
    }
    finally
    {
      broadcast.close ();
      statement.close ();
      engine.shutdown ();
    }
  }

  /**
   * The broadcaster on 127.0.0.1: joining fails (it is no group), so the packet the constructor
   * would have made is set here, and no worker thread runs.
   */
  private static final class Broadcast extends XQueryEventBroadcast
  {
    private final MulticastSocket m_socket;

    Broadcast () throws Exception
    {
      // quietly runs as the argument of super, which is the only way to run code before the
      // superclass constructor. It swaps System.err for a discarding stream so that the
      // constructor's failed join prints nothing into the test output.
      super (quietly ("127.0.0.1"));
      // ERR was read when the class was initialised, before any stream was swapped, so this puts
      // the original standard error back.
      System.setErr (ERR);
      field ("m_datagram").set (this, new DatagramPacket (new byte [0], 0, 0));
      m_socket = (MulticastSocket) field ("m_multicast").get (this);
      // receive blocks until a packet comes. With a 5000 ms limit, a lost packet fails the test
      // with a timeout instead of hanging it.
      m_socket.setSoTimeout (5000);
    }

    /**
     * Sends the event, receives the packet and returns what the monitor prints for it.
     */
    String roundTrip (com.drabenix.xquery.monitor.XQueryEvent event) throws Exception
    {
      ByteArrayOutputStream errors = new ByteArrayOutputStream ();
      System.setErr (new PrintStream (errors, true));
      try
      {
        send (event);
        // A datagram longer than 520 bytes is cut to this length, so each expected printout must
        // come from an event that fits.
        DatagramPacket packet = new DatagramPacket (new byte [520], 520);
        m_socket.receive (packet);
        // Drops anything send printed, so the returned text holds only what the monitor prints for
        // the packet.
        errors.reset ();
        Method method = XQueryMonitor.class.getDeclaredMethod ("onDataReceived",
                                                               new Class [] {DatagramPacket.class});
        method.setAccessible (true);
        // A null receiver works only because onDataReceived is static.
        method.invoke (null, new Object [] {packet});
      }
      finally
      {
        // Restored even when send or receive throws, so a timeout does not leave standard error
        // captured for later tests.
        System.setErr (ERR);
      }
      return errors.toString ("UTF-8");
    }

    void close ()
    {
      m_socket.close ();
    }

    private static Field field (String name) throws Exception
    {
      Field field = XQueryEventBroadcast.class.getDeclaredField (name);
      field.setAccessible (true);
      return field;
    }

    private static String quietly (String address)
    {
      System.setErr (new PrintStream (new ByteArrayOutputStream ()));
      return address;
    }
  }

  private static final PrintStream ERR = System.err;
}
