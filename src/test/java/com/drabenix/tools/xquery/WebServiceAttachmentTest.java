/*
 * Runs queries that import a WSDL whose add operation sends its parts as MIME attachments, and
 * checks the sums returned by a local HttpServer on 127.0.0.1. setUp binds the server to a free
 * port and installs a root handler. That handler finds each href in the raw request, reads the
 * number following the matching Content-Id header and adds these numbers up. answer wraps any
 * value in a SOAP addResponse. Tests write the WSDL with ROOT replaced by the server address and
 * may edit it by regex, registering further contexts for those variants; tearDown stops the
 * server.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A SOAP call whose input parts travel as MIME attachments (multipartRelated), on a stand-in
 * server on 127.0.0.1 that adds the attachments the envelope's href attributes name.
 */
public class WebServiceAttachmentTest extends QueryTestCase
{
  /**
   * ROOT is a placeholder each test replaces with the server address. The input sends no part in
   * the SOAP body (parts=""), and a and b each travel in their own text/plain attachment.
   */
  private static final String WSDL =
    "<definitions targetNamespace=\"urn:calc\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
    + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\""
    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:calc\">\n"
    + "<message name=\"AddRequest\"><part name=\"a\" type=\"xsd:int\"/><part name=\"b\" type=\"xsd:int\"/></message>\n"
    + "<message name=\"AddResponse\"><part name=\"sum\" type=\"xsd:int\"/></message>\n"
    + "<portType name=\"Rpc\"><operation name=\"add\"><input message=\"tns:AddRequest\"/>"
    + "<output message=\"tns:AddResponse\"/></operation></portType>\n"
    + "<binding name=\"RpcSoap\" type=\"tns:Rpc\"><soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
    + "<operation name=\"add\"><soap:operation soapAction=\"urn:calc#add\"/><input><mime:multipartRelated>"
    + "<mime:part><soap:body parts=\"\" use=\"encoded\" namespace=\"urn:calc\""
    + " encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></mime:part>"
    + "<mime:part><mime:content part=\"a\" type=\"text/plain\"/></mime:part>"
    + "<mime:part><mime:content part=\"b\" type=\"text/plain\"/></mime:part></mime:multipartRelated></input>"
    + "<output><soap:body use=\"encoded\" namespace=\"urn:calc\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></output>"
    + "</operation></binding>\n"
    + "<service name=\"Calc\"><port name=\"RpcPort\" binding=\"tns:RpcSoap\"><soap:address location=\"ROOT/rpc\"/></port></service>\n"
    + "</definitions>\n";

  /** A reference from the envelope to an attachment. */
  private static final Pattern HREF = Pattern.compile (" href=\"([^\"]+)\"");

  private HttpServer m_server;

  protected void setUp () throws IOException
  {
    super.setUp ();
    // Port 0 lets the system choose a free port, read back later through getAddress().getPort().
    m_server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
    // The root context receives every path no longer context claims, such as ROOT/rpc; /mixed and
    // /node are registered later by their tests.
    m_server.createContext ("/", new HttpHandler () {
      public void handle (HttpExchange exchange) throws IOException
      {
        String request = new String (exchange.getRequestBody ().readAllBytes (), "UTF-8");
        int sum = 0;
        Matcher href = HREF.matcher (request);
        while (href.find ())
        {
          // A pattern is built per href, with the id quoted so its characters match literally. The
          // number must follow the Content-Id header after whitespace only.
          Matcher part = Pattern.compile ("Content-Id: " + Pattern.quote (href.group (1)) + "\\s+(-?[0-9]+)")
            .matcher (request);
          // An href with no matching part adds 0; for a = 1 and b = 2 the two hrefs sum to 3.
          sum += part.find () ? Integer.parseInt (part.group (1)) : 0;
        }
        answer (exchange, sum);
      }
    });
    m_server.start ();
  }

  /**
   * Sends the SOAP response whose sum part holds the given content.
   */
  private static void answer (HttpExchange exchange, Object sum) throws IOException
  {
    // sum is written unescaped, so a caller can pass markup as the part's content, as
    // testElementPartWithText does.
    byte [] answer = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
      + "<m:addResponse xmlns:m=\"urn:calc\"><sum>" + sum + "</sum></m:addResponse></soapenv:Body></soapenv:Envelope>")
      .getBytes ("UTF-8");
    exchange.getResponseHeaders ().add ("Content-Type", "text/xml");
    // The body length is known before sending, so it is given exactly.
    exchange.sendResponseHeaders (200, answer.length);
    OutputStream output = exchange.getResponseBody ();
    output.write (answer);
    output.close ();
  }

  protected void tearDown ()
  {
    m_server.stop (0);
    super.tearDown ();
  }

  public void testPartsAsAttachments () throws IOException
  {
    String wsdl = "file://" + query ("calc.wsdl", WSDL.replaceAll ("ROOT", "http://127.0.0.1:" + m_server.getAddress ().getPort ()));
    run (new String [] {
      query ("add.xq", "import service namespace c = \"" + wsdl + "\"; c:add(xs:int(1), xs:int(2))")});
    assertEquals (m_errors, "3 \n", m_output);
  }

  /**
   * A part of the SOAP body travels in the envelope, the other as an attachment; the request is
   * multipart/related, and the stand-in finds its parts by the boundary and its root by start.
   */
  public void testBodyPartInEnvelope () throws IOException
  {
    m_server.createContext ("/mixed", new HttpHandler () {
      public void handle (HttpExchange exchange) throws IOException
      {
        String request = new String (exchange.getRequestBody ().readAllBytes (), "UTF-8");
        // The boundary is group 1 and the root part's Content-Id, without angle brackets, is group
        // 2.
        Matcher type = Pattern.compile ("(?i)multipart/related; boundary=([^;]+);.* start=\"<([^>]+)>\"")
          .matcher (exchange.getRequestHeaders ().getFirst ("Content-Type"));
        type.find ();
        // Splitting on "--" plus the boundary yields the MIME parts, so only the root part's
        // envelope is read for values.
        String [] parts = request.split (Pattern.quote ("--" + type.group (1)));
        int sum = 0;
        for (int i = 0; i < parts.length; i++)
          if (parts [i].contains ("Content-Id: " + type.group (2) + "\r\n"))
          {
            // Operands written in the envelope carry xsi:type xs:int; each is added directly.
            Matcher inline = Pattern.compile ("type=\"xs:int\">(-?[0-9]+)<").matcher (parts [i]);
            while (inline.find ())
              sum += Integer.parseInt (inline.group (1));
            // Each href in the root is looked up in every part, and only the part with its
            // Content-Id adds a number.
            Matcher href = HREF.matcher (parts [i]);
            while (href.find ())
              for (int j = 0; j < parts.length; j++)
              {
                Matcher part = Pattern.compile ("Content-Id: " + Pattern.quote (href.group (1)) + "\\s+(-?[0-9]+)")
                  .matcher (parts [j]);
                sum += part.find () ? Integer.parseInt (part.group (1)) : 0;
              }
          }
        answer (exchange, sum);
      }
    });
    // The WSDL edits point the port at /mixed, put part a into the SOAP body and drop a's
    // attachment part, leaving only b as an attachment.
    String wsdl = "file://" + query ("calc.wsdl", WSDL.replaceAll ("ROOT/rpc", "http://127.0.0.1:" + m_server.getAddress ().getPort () + "/mixed")
      .replaceAll ("parts=\"\"", "parts=\"a\"").replaceAll ("<mime:part><mime:content part=\"a\"[^>]*></mime:part>", ""));
    run (new String [] {
      query ("add.xq", "import service namespace c = \"" + wsdl + "\"; c:add(xs:int(1), xs:int(2)), c:add(xs:int(3), xs:int(4))")});
    // 1 + 2 = 3 and 3 + 4 = 7, so both calls must carry one inline and one attached operand.
    assertEquals (m_errors, "3 7 \n", m_output);
  }

  /**
   * An element part of a multipart answer whose element holds text is rendered with its text
   * children in document order.
   */
  public void testElementPartWithText () throws IOException
  {
    m_server.createContext ("/node", new HttpHandler () {
      public void handle (HttpExchange exchange) throws IOException
      {
        exchange.getRequestBody ().readAllBytes ();
        // The request is read and ignored; the reply's sum part holds mixed content.
        answer (exchange, "<v>a<f>b</f>c</v>");
      }
    });
    // The edits add a schema declaring v with mixed content before AddRequest ($0 puts the matched
    // text back), make sum an element part of type v, and wrap the output body in
    // multipartRelated.
    String wsdl = "file://" + query ("calc.wsdl", WSDL.replaceAll ("ROOT/rpc", "http://127.0.0.1:" + m_server.getAddress ().getPort () + "/node")
      .replaceAll ("<message name=\"AddRequest\">", "<types><xsd:schema targetNamespace=\"urn:calc\"><xsd:element name=\"v\">"
        + "<xsd:complexType mixed=\"true\"><xsd:sequence><xsd:element name=\"f\" type=\"xsd:string\"/></xsd:sequence>"
        + "</xsd:complexType></xsd:element></xsd:schema></types>\n$0")
      .replaceAll ("<part name=\"sum\" type=\"xsd:int\"/>", "<part name=\"sum\" element=\"tns:v\"/>")
      .replaceAll ("<output>(<soap:body[^>]*>)</output>",
        "<output><mime:multipartRelated><mime:part>$1</mime:part></mime:multipartRelated></output>"));
    run (new String [] {
      query ("add.xq", "import service namespace c = \"" + wsdl + "\"; c:add(xs:int(1), xs:int(2))")});
    // Text and element children must come out in their original order inside v.
    assertTrue (m_errors + m_output, m_output.indexOf ("<v>a<f>b</f>c</v>") >= 0);
  }
}
