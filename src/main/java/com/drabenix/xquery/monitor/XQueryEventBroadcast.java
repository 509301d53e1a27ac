package com.drabenix.xquery.monitor;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;
import com.drabenix.xquery.XQueryStatement;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
 * The EventListener implementation that sends the XQueryEvent instances over the network.
 */
public class XQueryEventBroadcast
implements EventListener {

    /** the background thread **/
    private Thread m_thread;
    /** the thread's queue **/
    private LinkedList m_queue;
    /** the multicast socket broadcasting the events **/
    private MulticastSocket m_multicast;
    /** the address used for broadcasting the events **/
    private InetAddress m_address;
    /** the datagram used for broadcasting the events **/
    private DatagramPacket m_datagram;
    /** the byte array in which the datagram's data is stored **/
    private byte[] m_bytes = new byte[PACKET_SIZE];
    
    /** the byte array's length **/
    private static final int PACKET_SIZE = 520;
    /** the port used for broadcasting the events **/
    protected static final int PORT = 2003;
    
    /**
     * This XQueryEventNotifier EventListener implementation <br>
     * broadcasts each XQueryEvent instance over the network using <br>
     * a multicast socket for later display by a XQueryMonitor. <br>
     * <br>
     * Note that the instance created using this constructor has <br>
     * its own thread until the stop() method is called.
     *
     * @param  address the address in which the events are broadcast.
     */
    public XQueryEventBroadcast(String address) {
        try {
            m_queue = new LinkedList();
            m_address = InetAddress.getByName(address);
            m_multicast = new MulticastSocket(PORT);
            m_multicast.joinGroup(m_address);
            System.err.println("[broadcast] - Established at "+address+" on port "+PORT);
            
            // The packet starts empty and is given its real data length for each send.
            m_datagram = new DatagramPacket(m_bytes, 0, 0);
            
            // The worker thread starts only when the socket was set up. After a failure no thread
            // runs, notifyChangeEvent() drops the events and stop() only closes what was opened.
            start();
        }
        catch (UnknownHostException e) {
            System.err.println("[broadcast] - Unknown host "+address);
        }
        catch (IOException e) {
            System.err.println("[broadcast] - IOException occurred.");
            e.printStackTrace();
        }
    }
    
    /**
     * Method called when an XQueryEvent has occured. The notifier <br>
     * parameter is the source of the event. By default, this method <br>
     * add the event at the beginning of an internal queue and notify <br>
     * the instance's thread.
     *
     * @param  notifier The component that triggered the event to become
     * occurred.
     * @param  object The event itself.
     */
    public void notifyChangeEvent(EventNotifier notifier, Event object) {
        // Without a worker thread nothing would ever send the events, so they are dropped.
        if (m_thread == null) return;
        synchronized (m_queue) {
            // Events are added at the head and taken from the tail, so they go out in the order
            // they arrived.
            m_queue.addFirst(object);
            m_queue.notify();
        }
    }
    
    /**
     * Stops the background thread associated to this EventListener <br>
     * implementation.
     */
    public void stop() {
        // Interrupting ends the worker only while it waits on an empty queue, so joining it lets
        // the queued events go out before the socket closes.
        if (m_thread != null) {
            m_thread.interrupt();
            try {
                m_thread.join();
            }
            catch (InterruptedException e) { }
        }
        if (m_multicast != null) {
            try {
                m_multicast.leaveGroup(m_address);
            }
            catch (IOException e) { }
            m_multicast.close();
        }
    }
    
    /**
     * Start the background thread associated to this EventListener <br>
     * implementation. By default, one thread is used by instance of <br>
     * XQueryEventBroadcast. This thread is used to empty the event <br>
     * queue and send the events over the network one at the time.
     */
    protected void start() {
        Runnable code = new Runnable() {
            public void run() {
                System.err.println("[broadcast] - Started.");
                
                while (true) {
                    XQueryEvent event;
                    synchronized (m_queue) {
                        // A single wait with no recheck; after waking, the queue is assumed to be
                        // non-empty.
                        if (m_queue.size() == 0) {
                            try { m_queue.wait(); }
                            catch (InterruptedException exception) {
                                System.err.println("[broadcast] - Interrupted.");
                                return;
                            }
                        }
                        // Assumes every queued event is an XQueryEvent; any other Event type
                        // throws ClassCastException here.
                        event = (XQueryEvent)m_queue.removeLast();
                    }
                    // Sent outside the lock so that notifiers are not held up by network input and
                    // output.
                    send(event);
                }
            }
        };
        m_thread = new Thread(code);
        m_thread.start();
    }
    
    /**
     * Prepare and send the specified event over the network. The event <br>
     * instance type is used to break it down to a few bytes array. The <br>
     * first four bytes of the array are used for the XQuery event <br>
     * type. The four next bytes hold the fragment information, followed <br>
     * by the query unique identifier. <br>
     * Finally, if the event type requires so, the following bytes are used <br>
     * for the original query itself. <br>
     * <br>
     * To serialize a string, two bytes are used to transmit the string <br>
     * length and two bytes are used for each character <br>
     * of the actual string.
     *
     * @param  event the event to be send to the clients via a multicast broadcast.
     */
    protected void send(XQueryEvent event) {
        // Prepare the header of the packet :
        int eventType = event.getEventCode();
        // The event code is written big-endian in bytes 0 to 3.
        m_bytes[0] = (byte)((eventType >>> 24) & 0xFF);
        m_bytes[1] = (byte)((eventType >>> 16) & 0xFF);
        m_bytes[2] = (byte)((eventType >>> 8)  & 0xFF);
        m_bytes[3] = (byte)((eventType       ) & 0xFF);
        
        // extract all string objects of the event
        XQueryStatement statement = event.getStatement();
        CharArrayReference uniqueId = statement.getUniqueId();
        CharArrayReference text = statement.getStatement();
        
        // measure the number of bytes required to serialize this event.
        int contentLength = (uniqueId.length() + ((eventType == XQueryEvent.XQUERY_CREATED) ? text.length() : 0)) << 1;
        
        // prepare the fragment information: the number of fragments,
        // the fragment number and the total number of fragments.
        int fragmentCount = (contentLength >> 9);
        if (fragmentCount == 0) fragmentCount ++;
        m_bytes[4] = (byte)(fragmentCount >>> 8);
        m_bytes[5] = (byte)(fragmentCount & 0xFF);
        // Bytes 6 and 7 are fixed at 0 and 1 no matter what fragment count is computed.
        m_bytes[6] = 0; // first fragment
        m_bytes[7] = 1; // number of fragment
        
        // serialize the UID and the statement of the event :
        int offset = 8;
        // Each string adds 2 length bytes and then 2 bytes per character written.
        offset += serialize(uniqueId, m_bytes, offset);
        // Only the created event carries the query text; every other event sends just the ID.
        if (eventType == XQueryEvent.XQUERY_CREATED) offset += serialize(text, m_bytes, offset);
        
        // send the event over the network :
        m_datagram.setAddress(m_address);
        m_datagram.setPort(PORT);
        m_datagram.setData(m_bytes, 0, offset);
        try {
            if (!m_multicast.isClosed()) {
                m_multicast.send(m_datagram);
                System.err.println("[broadcast] - Data sent { bytes="+offset+" }.");
            }
        }
        catch (IOException exception) {
            System.err.println("[broadcast] - IOException occurred.");
            exception.printStackTrace();
        }
    }
    
    /**
     * Serialize the specified CharSequence instance. The sequence length is <br>
     * stored in the two first bytes placed at the specified offset and then, <br>
     * the string itself is encoded each character on a word (two bytes). <br>
     * <br>
     * Only as many characters as fit in the target array are written.
     *
     * @param  string to be serialized to a set of bytes.
     * @param  bytes the byte array where the character sequence is serialized.
     * @param  offset in bytes where the string itself is written.
     * @return the number of bytes used to store this string within the specified <br>
     * array, starting from the specified offset.
     */
    protected int serialize(CharSequence string, byte[] bytes, int offset) {
        int len = string.length();
        
        // be sure that there are enough space for the length and the characters
        int maxLen = ((bytes.length - offset - 2) >> 1);
        maxLen = (maxLen < len) ? maxLen : len;
        
        int i = offset;
        // The full length is written even when fewer characters fit, so a reader has to limit
        // itself to the bytes that are actually present.
        bytes[i++] = (byte)(len >>> 8);
        bytes[i++] = (byte)(len & 0xFF);
        for (int j=0; j<maxLen; j++) {
            char c = string.charAt(j);
            // Characters are written little-endian, unlike the big-endian length before them.
            bytes[i++] = (byte)(c & 0xFF); // 8 least significant bits
            bytes[i++] = (byte)(c >>> 8);  // 8 most significant bits
        }
        return (maxLen << 1) + 2;
    }
}
