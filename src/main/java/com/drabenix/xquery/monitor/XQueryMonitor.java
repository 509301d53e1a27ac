/*
 * Joins the multicast group named on the command line, on the port used by XQueryEventBroadcast,
 * then receives packets without end and prints one line per known event to standard error. Each
 * packet is decoded using the layout send() writes: a four-byte event code, four fragment bytes,
 * the length-prefixed query ID and, for creation events only, the length-prefixed query text. Any
 * exception ends the loop, after which the socket leaves the group and is closed.
 */
package com.drabenix.xquery.monitor;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Command line tool that listens on a multicast address and prints the
 * XQuery events received from an XQueryEventBroadcast.
 */
public class XQueryMonitor {
    public static void main(String[] arguments) {
        if (arguments.length != 1) {
            usage();
            return;
        }
        
        // Declared outside the try so the finally block can clean up; leaveGroup is attempted only
        // once the address has resolved.
        MulticastSocket socket = null;
        InetAddress address = null;
        try {
            address = InetAddress.getByName(arguments[0]);
            socket = new MulticastSocket(XQueryEventBroadcast.PORT);
            socket.joinGroup(address);
            System.err.println("[monitor] - Established at "+arguments[0]+" on port "+XQueryEventBroadcast.PORT);
            
            // The 520-byte buffer matches the sender's packet buffer, so a full event fits.
            byte[] data = new byte[520];
            DatagramPacket packet = new DatagramPacket(data, 0, data.length);
            System.err.println("[monitor] - Listening...");
            System.err.println();
            while (true) {
                socket.receive(packet);
                System.err.println("[monitor] - packet received.");
                onDataReceived(packet);
            }
        }
        catch (Throwable e) {
            System.err.println("[monitor] - An error occurred.");
            e.printStackTrace();
        }
        finally {
            if (socket != null) {
                if (address != null) { try { socket.leaveGroup(address); } catch (IOException e) { } }
                socket.close();
            }
        }
    }
    
    private static void usage() {
        System.err.println();
        System.err.println("usage: monitor <ip-address>");
        System.err.println();
    }
    
    private static void onDataReceived(DatagramPacket packet) {
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        // The limit keeps reads within both the received length and the end of the array.
        int limit = Math.min(data.length, offset + packet.getLength());
        
        // Combines the code bytes high byte first; for XQUERY_CREATED the bytes 03 03 00 01 give
        // 0x03030001.
        int eventType = (data[offset]<<24)+(data[offset+1]<<16)+(data[offset+2]<<8)+data[offset+3];
        // The ID follows the 4-byte code, the 2 fragment-count bytes and the 2 fragment bytes.
        CharArrayReference uid = extract(data, offset+8, limit);
        // Event codes not listed here print nothing.
        switch (eventType) {
            case XQueryEvent.XQUERY_CREATED :
                System.err.println("[monitor] - Query ["+uid+"] created.");
                System.err.println();
                // Skips the 8 header bytes, the ID's 2 length bytes and its characters.
                offset += (10 + (uid.length() << 1));
                // Only creation events carry the query text after the ID.
                System.err.println(extract(data, offset, limit));
                System.err.println();
                break;
            case XQueryEvent.XQUERY_CLOSED :
                System.err.println("[monitor] - Query ["+uid+"] closed.");
                break;
            case XQueryEvent.XQUERY_PREPARE_BEGIN :
                System.err.println("[monitor] - Query ["+uid+"] prepare begin.");
                break;
            case XQueryEvent.XQUERY_PREPARE_END :
                System.err.println("[monitor] - Query ["+uid+"] prepare end.");
                break;
            case XQueryEvent.XQUERY_EXECUTE_BEGIN :
                System.err.println("[monitor] - Query ["+uid+"] execute begin.");
                break;
            case XQueryEvent.XQUERY_EXECUTE_END :
                System.err.println("[monitor] - Query ["+uid+"] execute end.");
                break;
        }
    }
    
    private static CharArrayReference extract(byte[] data, int offset) {
        return extract(data, offset, data.length);
    }
    
    /**
     * Reads a two-byte big-endian length, then that many characters of two bytes each, never
     * reading past limit. For example, with limit 20 and offset 10, a stored length of 100 yields
     * (20-12)/2 = 4 characters. A negative offset, or fewer than two bytes left, returns an empty
     * string.
     */
    private static CharArrayReference extract(byte[] data, int offset, int limit) {
        limit = Math.min(limit, data.length);
        if (offset < 0 || offset + 2 > limit) return new CharString(new char[0]);
        int length = ((data[offset] & 0xFF)<<8)+(data[offset+1] & 0xFF);
        offset += 2;
        char[] chars = new char[Math.min(length, (limit - offset) >> 1)];
        for (int i=0 ; i<chars.length ; i++) {
            // Each character is stored low byte first, the order serialize() writes.
            chars[i] = (char)((data[offset] & 0xFF)+((data[offset+1] & 0xFF)<<8));
            offset += 2;
        }
        return new CharString(chars);
    }
}
