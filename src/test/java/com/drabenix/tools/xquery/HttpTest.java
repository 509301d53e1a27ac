/*
 * Serves the test folder over HTTP so that queries can read documents by URL. setUp binds an HTTP
 * server to a free loopback port and starts it, and tearDown stops it before the superclass cleans
 * up. The handler maps each request path onto a file under m_directory and streams it back as
 * text/xml, or answers 404. url builds request URLs from the port the server actually got.
 */
package com.drabenix.tools.xquery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Queries read documents over HTTP from a stand-in server on 127.0.0.1 that serves the files of
 * the test's folder.
 */
public class HttpTest extends QueryTestCase
{
  /** The stand-in server. */
  private HttpServer m_server;

  protected void setUp () throws IOException
  {
    super.setUp ();
    // Port 0 lets the system pick a free port, so url must read the real port back from the
    // server.
    m_server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
    m_server.createContext ("/", new HttpHandler () {
      public void handle (HttpExchange exchange) throws IOException
      {
        // The request path is resolved under m_directory, so a.xml is served at /a.xml.
        File file = new File (m_directory, exchange.getRequestURI ().getPath ());
        if (!file.isFile ())
        {
          // A length of -1 sends the 404 with no body.
          exchange.sendResponseHeaders (404, -1);
          exchange.close ();
          return;
        }
        exchange.getResponseHeaders ().set ("Content-Type", "text/xml");
        // The exact file length is sent first, and the loop below writes exactly that many bytes.
        exchange.sendResponseHeaders (200, file.length ());
        InputStream input = new FileInputStream (file);
        OutputStream output = exchange.getResponseBody ();
        byte [] buffer = new byte [4096];
        // read returns -1 at the end of the file, which ends the loop.
        for (int count = input.read (buffer); count > 0; count = input.read (buffer))
        {
          output.write (buffer, 0, count);
        }
        input.close ();
        exchange.close ();
      }
    });
    m_server.start ();
  }

  protected void tearDown ()
  {
    // A delay of 0 stops the server without waiting for exchanges still open.
    m_server.stop (0);
    super.tearDown ();
  }

  /** The URL of a file of the test's folder on the stand-in server. */
  private String url (String name)
  {
    return "http://127.0.0.1:" + m_server.getAddress ().getPort () + "/" + name;
  }

  public void testDocumentOverHttp () throws IOException
  {
    // This call is made only for its file, a.xml, which the handler then serves by name.
    query ("a.xml", "<a><b>1</b><b>2</b><c>x</c></a>");
    run (new String [] {
      query ("http.xq", "let $a := doc(\"" + url ("a.xml") + "\")/a return (sum($a/b), $a/c)")});
    // The two b values sum to 3, and $a/c prints as an element.
    assertEquals ("3 \n<c>x</c>\n", m_output);
  }

  public void testMissingDocumentThenNextFile () throws IOException
  {
    run (new String [] {
      query ("missing.xq", "doc(\"" + url ("missing.xml") + "\")"),
      query ("next.xq", "1 + 2")});
    // The missing file gives a 404, which must show up as FODC0002 together with its URL. The next
    // file still runs and prints 3.
    assertTrue (m_errors, m_errors.indexOf ("FODC0002") >= 0);
    assertTrue (m_errors, m_errors.indexOf (url ("missing.xml") + " could not be loaded") >= 0);
    assertEquals ("3 \n", m_output);
  }
}
