/*
 * Checks service import from one WSDL that offers SOAP RPC/encoded, SOAP document/literal and HTTP
 * GET and POST ports. All of them are served by one local HttpServer whose answer method sums the
 * operands a and b. setUp starts the server on a free port, writes the WSDL with ROOT replaced by
 * its address and builds m_import. Tests then append either "; query" or " port Name; query". Some
 * tests write edited WSDL copies or add their own contexts. answer reads operands from the URL
 * query for GET, and from the form or the element text of the body for POST. It answers in the
 * format the path selects, or with a SOAP fault.
 */
package com.drabenix.tools.xquery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Queries import a WSDL and call its operations over SOAP (RPC/encoded and document/literal) and
 * HTTP GET and POST on a stand-in server on 127.0.0.1 that adds the numbers a and b of each request.
 */
public class WebServiceTest extends QueryTestCase
{
  /** The operands of a SOAP request: the text of its elements a and b. */
  private static final Pattern OPERAND = Pattern.compile ("<(?:\\w+:)?[ab](?:\\s[^>]*)?>(-?[0-9]+)<");

  /** The operands of a GET request. */
  private static final Pattern PARAMETER = Pattern.compile ("(?:^|&)[ab]=(-?[0-9]+)");

  /**
   * The envelope is open up to Body and declares xsi and xsd so the RPC answer can type its sum;
   * callers append the body content and the closing tags.
   */
  private static final String ENVELOPE =
    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n <soapenv:Body>\n  ";

  /**
   * Two services: Calc offers RpcPort (SOAP RPC at ROOT/rpc) and GetPort and PostPort (HTTP at
   * ROOT with location /add), and CalcDocument offers DocPort (document/literal at ROOT/doc). GET
   * and POST share port type Get, whose response part Body is the element sum.
   */
  private static final String WSDL =
    "<definitions targetNamespace=\"urn:calc\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
    + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:http=\"http://schemas.xmlsoap.org/wsdl/http/\""
    + " xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
    + " xmlns:tns=\"urn:calc\">\n"
    + "<types><xsd:schema targetNamespace=\"urn:calc\" elementFormDefault=\"qualified\">\n"
    + " <xsd:element name=\"sum\" type=\"xsd:int\"/>\n"
    + " <xsd:element name=\"add\"><xsd:complexType><xsd:sequence><xsd:element name=\"a\" type=\"xsd:int\"/>"
    + "<xsd:element name=\"b\" type=\"xsd:int\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
    + " <xsd:element name=\"addResponse\"><xsd:complexType><xsd:sequence><xsd:element ref=\"tns:sum\"/>"
    + "</xsd:sequence></xsd:complexType></xsd:element>\n"
    + "</xsd:schema></types>\n"
    + "<message name=\"AddRequest\"><part name=\"a\" type=\"xsd:int\"/><part name=\"b\" type=\"xsd:int\"/></message>\n"
    + "<message name=\"AddResponse\"><part name=\"sum\" type=\"xsd:int\"/></message>\n"
    + "<message name=\"SumResponse\"><part name=\"Body\" element=\"tns:sum\"/></message>\n"
    + "<message name=\"DocRequest\"><part name=\"parameters\" element=\"tns:add\"/></message>\n"
    + "<message name=\"DocResponse\"><part name=\"parameters\" element=\"tns:addResponse\"/></message>\n"
    + "<portType name=\"Rpc\"><operation name=\"add\"><input message=\"tns:AddRequest\"/>"
    + "<output message=\"tns:AddResponse\"/></operation></portType>\n"
    + "<portType name=\"Get\"><operation name=\"add\"><input message=\"tns:AddRequest\"/>"
    + "<output message=\"tns:SumResponse\"/></operation></portType>\n"
    + "<portType name=\"Doc\"><operation name=\"add\"><input message=\"tns:DocRequest\"/>"
    + "<output message=\"tns:DocResponse\"/></operation></portType>\n"
    + "<binding name=\"RpcSoap\" type=\"tns:Rpc\"><soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
    + "<operation name=\"add\"><soap:operation soapAction=\"urn:calc#add\"/>"
    + "<input><soap:body use=\"encoded\" namespace=\"urn:calc\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></input>"
    + "<output><soap:body use=\"encoded\" namespace=\"urn:calc\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></output>"
    + "</operation></binding>\n"
    + "<binding name=\"GetHttp\" type=\"tns:Get\"><http:binding verb=\"GET\"/>"
    + "<operation name=\"add\"><http:operation location=\"/add\"/><input><http:urlEncoded/></input>"
    + "<output><mime:mimeXml part=\"Body\"/></output></operation></binding>\n"
    + "<binding name=\"PostHttp\" type=\"tns:Get\"><http:binding verb=\"POST\"/>"
    + "<operation name=\"add\"><http:operation location=\"/add\"/>"
    + "<input><mime:content type=\"application/x-www-form-urlencoded\"/></input>"
    + "<output><mime:mimeXml part=\"Body\"/></output></operation></binding>\n"
    + "<binding name=\"DocSoap\" type=\"tns:Doc\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
    + "<operation name=\"add\"><soap:operation soapAction=\"urn:calc#add\"/>"
    + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>\n"
    + "<service name=\"Calc\"><port name=\"RpcPort\" binding=\"tns:RpcSoap\"><soap:address location=\"ROOT/rpc\"/></port>"
    + "<port name=\"GetPort\" binding=\"tns:GetHttp\"><http:address location=\"ROOT\"/></port>"
    + "<port name=\"PostPort\" binding=\"tns:PostHttp\"><http:address location=\"ROOT\"/></port></service>\n"
    + "<service name=\"CalcDocument\"><port name=\"DocPort\" binding=\"tns:DocSoap\"><soap:address location=\"ROOT/doc\"/></port></service>\n"
    + "</definitions>\n";

  /** The stand-in server. */
  private HttpServer m_server;

  /** The URI of the WSDL. */
  private String m_wsdl;

  /** The import of the WSDL, with the prefix c. */
  private String m_import;

  protected void setUp () throws IOException
  {
    super.setUp ();
    // Port 0 picks a free port; root below is built from the port actually bound.
    m_server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
    // One context serves every path; answer distinguishes /rpc, /doc and /add itself.
    m_server.createContext ("/", new HttpHandler () {
      public void handle (HttpExchange exchange) throws IOException
      {
        answer (exchange);
      }
    });
    m_server.start ();
    String root = "http://127.0.0.1:" + m_server.getAddress ().getPort ();
    // query writes the WSDL and its returned path becomes a file: URI.
    m_wsdl = "file://" + query ("calc.wsdl", WSDL.replaceAll ("ROOT", root));
    // No semicolon is added, so tests can insert a port clause before it.
    m_import = "import service namespace c = \"" + m_wsdl + "\"";
  }

  protected void tearDown ()
  {
    m_server.stop (0);
    super.tearDown ();
  }

  /**
   * Adds the operands of the request and answers the sum in the form of the path: /rpc
   * RPC/encoded, /doc document/literal, /add plain XML (operands in the query or form); a
   * negative operand or a SOAP request without the operation's SOAPAction gets a SOAP fault.
   */
  private static void answer (HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI ().getPath ();
    // A request without a query string gives null, which String.valueOf turns into "null",
    // matching no operand.
    String request = exchange.getRequestURI ().getRawQuery ();
    Matcher operands = PARAMETER.matcher (String.valueOf (request));
    if (exchange.getRequestMethod ().equals ("POST"))
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream ();
      InputStream input = exchange.getRequestBody ();
      byte [] buffer = new byte [4096];
      // The body is read in 4096-byte chunks until read returns no more bytes.
      for (int count = input.read (buffer); count > 0; count = input.read (buffer))
      {
        body.write (buffer, 0, count);
      }
      request = body.toString ("UTF-8");
      // Form bodies to /add are parsed like a query string; SOAP bodies are searched for a and b
      // element text.
      operands = (path.equals ("/add") ? PARAMETER : OPERAND).matcher (request);
    }
    int sum = 0;
    String fault = null;
    while (operands.find ())
    {
      int operand = Integer.parseInt (operands.group (1));
      sum += operand;
      // The sum is still computed, but any negative operand sets the fault: a = 2, b = -3 gives
      // "negative operand -3".
      fault = operand < 0 ? "negative operand " + operand : fault;
    }
    // SOAP paths need the SOAPAction header to equal urn:calc#add exactly; its absence replaces
    // any operand fault.
    if (!path.equals ("/add")
      && !"urn:calc#add".equals (exchange.getRequestHeaders ().getFirst ("SOAPAction")))
    {
      fault = "no SOAPAction";
    }
    String answer;
    int status = 200;
    if (fault != null)
    {
      // Faults go out with status 500 and a soapenv:Client fault code.
      status = 500;
      answer = ENVELOPE + "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + fault
        + "</faultstring></soapenv:Fault>\n </soapenv:Body>\n</soapenv:Envelope>";
    }
    else if (path.equals ("/rpc"))
    {
      // The RPC answer uses an unqualified sum with xsi:type xsd:int inside a prefixed
      // addResponse.
      answer = ENVELOPE + "<ns:addResponse xmlns:ns=\"urn:calc\"><sum xsi:type=\"xsd:int\">" + sum
        + "</sum></ns:addResponse>\n </soapenv:Body>\n</soapenv:Envelope>";
    }
    else if (path.equals ("/doc"))
    {
      // The document answer puts addResponse and sum in urn:calc by default namespace, as the
      // schema's qualified form requires.
      answer = ENVELOPE + "<addResponse xmlns=\"urn:calc\"><sum>" + sum
        + "</sum></addResponse>\n </soapenv:Body>\n</soapenv:Envelope>";
    }
    else
    {
      // Any other path, /add in practice, gets bare XML with no envelope.
      answer = "<sum xmlns=\"urn:calc\">" + sum + "</sum>";
    }
    byte [] bytes = answer.getBytes ("UTF-8");
    exchange.getResponseHeaders ().set ("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders (status, bytes.length);
    OutputStream output = exchange.getResponseBody ();
    output.write (bytes);
    // Closing the exchange ends the response after the body is written.
    exchange.close ();
  }

  public void testSoapRpcCall () throws IOException
  {
    run (new String [] {
      query ("rpc.xq", m_import + "; c:add(xs:int(2), xs:int(3)) * 10"),
      query ("bare.xq", "import service \"" + m_wsdl + "\"; declare namespace k = \"urn:calc\"; "
        + "k:add(xs:int(1), xs:int(2))")});
    // (2 + 3) × 10 = 50; the second query imports without a prefix and declares k for the same
    // namespace.
    assertEquals ("50 \n3 \n", m_output);
  }

  public void testSoapDocumentCall () throws IOException
  {
    run (new String [] {
      query ("doc.xq", m_import + "; c:add(xs:int(2), xs:int(3)), c:add(<c:add><c:a>10</c:a><c:b>3</c:b></c:add>)")});
    // Atomic arguments give the sum 5, while an element argument returns the whole addResponse
    // element.
    assertEquals ("5 \n<addResponse xmlns=\"urn:calc\">\n  <sum>13</sum>\n</addResponse>\n", m_output);
  }

  public void testHttpPortsThenUnknownPort () throws IOException
  {
    run (new String [] {
      query ("get.xq", m_import + " port GetPort; c:add(xs:int(4), xs:int(3))"),
      query ("post.xq", m_import + " port PostPort; c:add(xs:int(40), xs:int(2))"),
      query ("unknown.xq", m_import + " port NoPort; 1")});
    // GET gives 4 + 3 = 7 and POST 40 + 2 = 42, each wrapped in an element named after the
    // response part Body; the third query must fail on the undefined port.
    assertEquals ("<Body>\n  <sum xmlns=\"urn:calc\">7</sum>\n</Body>\n"
      + "<Body>\n  <sum xmlns=\"urn:calc\">42</sum>\n</Body>\n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("The port {urn:calc}NoPort is not defined.") >= 0);
  }

  public void testFaultAndArgumentType () throws IOException
  {
    run (new String [] {"-error",
      query ("fault.xq", m_import + "; c:add(xs:int(2), xs:int(-3))"),
      query ("type.xq", m_import + "; c:add(2, 3)")});
    // A negative operand must surface as the fault text, and plain integer arguments must fail as
    // not xs:int, with no output at all.
    assertTrue (m_errors, m_errors.indexOf ("SOAP fault soapenv:Client: negative operand -3") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("XPTY0004") >= 0);
    assertEquals ("", m_output);
  }

  /**
   * An RPC answer that is not a SOAP envelope is an error, not an empty result.
   */
  public void testAnswerNotAnEnvelope () throws IOException
  {
    String root = "http://127.0.0.1:" + m_server.getAddress ().getPort ();
    // The RPC port is pointed at /add first, which answers bare sum XML; the remaining ROOT values
    // are then replaced.
    String wsdl = query ("plain.wsdl", WSDL.replaceAll ("ROOT/rpc", root + "/add").replaceAll ("ROOT", root));
    run (new String [] {"-error",
      query ("plain.xq", "import service namespace c = \"file://" + wsdl + "\"; c:add(xs:int(2), xs:int(3)), 9")});
    assertTrue (m_errors, m_errors.indexOf ("Invalid SOAP envelope construct") >= 0);
    // Even the constant 9 must not print, because the call fails the whole query.
    assertEquals ("", m_output);
  }

  public void testDescribeServices () throws IOException
  {
    run (new String [] {
      query ("scope.xq", m_import + "; tig:describe-in-scope-operation-signatures()"),
      query ("describe.xq", "tig:describe-service-signatures(doc(\"" + m_wsdl + "\"))")});
    String signatures = "declare function {urn:calc}add($a as xs:int,$b as xs:int) as xs:int external; "
      + "declare function {urn:calc}add($parameters as element({urn:calc}add, xs:anyType)) "
      + "as element({urn:calc}addResponse, xs:anyType) external; \n";
    // Describing the in-scope imports and describing the WSDL document must give the same two add
    // declarations.
    assertEquals (signatures + signatures, m_output);
  }

  public void testResultsTypedAsDeclared () throws IOException
  {
    String element = "c:add(<c:add><c:a>10</c:a><c:b>3</c:b></c:add>)";
    run (new String [] {
      query ("typed.xq", m_import + "; " + element + " instance of element(c:addResponse), data(" + element
        + "/c:sum) + 1, c:add(xs:int(2), xs:int(3)) instance of xs:int, "
        + "sum((c:add(xs:int(1), xs:int(2)), c:add(xs:int(3), xs:int(4))))")});
    // Expected values: the element result is an addResponse, 13 + 1 = 14, the RPC result is an
    // xs:int, and (1 + 2) + (3 + 4) = 10.
    assertEquals ("true 14 true 10 \n", m_output);
  }

  /**
   * A call in a for over constants at -opt 0 is given each item of the for's variable, on SOAP and
   * HTTP ports.
   */
  public void testCallInForOverConstants () throws IOException
  {
    String loop = "; for $a in (xs:int(1), xs:int(2)) return c:add($a, xs:int(10))";
    run (new String [] {"-opt", "0",
      query ("rpc.xq", m_import + loop), query ("get.xq", m_import + " port GetPort" + loop)});
    // At -opt 0 each pass sends its own a: 1 + 10 and 2 + 10, on both the SOAP and the GET port.
    assertEquals (m_errors, "11 12 \n<Body>\n  <sum xmlns=\"urn:calc\">11</sum>\n</Body>\n"
      + "<Body>\n  <sum xmlns=\"urn:calc\">12</sum>\n</Body>\n", m_output);
  }

  /**
   * A wildcard, kind or self step on a document-style result takes the result's children, or the
   * result itself on the self axis, not both, past -opt 0.
   */
  public void testStepsOnDocumentResult () throws IOException
  {
    String element = "c:add(<c:add><c:a>10</c:a><c:b>3</c:b></c:add>)";
    run (new String [] {"-opt", "2", query ("steps.xq", m_import + "; count(" + element + "/*), count(" + element
      + "/self::*), count(" + element + "/c:addResponse), for $c in " + element + "/node() return local-name($c)")});
    // The result's children are one sum, self gives the result itself, and a c:addResponse child
    // is absent, so 1, 1, 0 and the name sum are expected.
    assertEquals (m_errors, "1 1 0 sum \n", m_output);
  }

  public void testAtomicResultBoundByLet () throws IOException
  {
    run (new String [] {
      query ("let.xq", m_import + "; let $r := c:add(xs:int(2), xs:int(3)) return ($r + 1, $r * 2)")});
    // The let binds 5 once and both uses read it: 6 and 10.
    assertEquals ("6 10 \n", m_output);
  }

  public void testSchemaImportAfterServiceImport () throws IOException
  {
    String schema = query ("t.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\">"
      + "<xs:simpleType name=\"n\"><xs:restriction base=\"xs:integer\"/></xs:simpleType></xs:schema>");
    // A schema import placed after the service import must still make t:n usable.
    run (new String [] {query ("both.xq", m_import + "; import schema namespace t = \"urn:t\" at \"file://" + schema
      + "\"; 3 cast as t:n instance of t:n")});
    assertEquals (m_errors, "true \n", m_output);
  }

  /**
   * An HTTP GET port whose location begins with its placeholder and ends one character after it.
   */
  public void testUrlReplacement () throws IOException
  {
    // The operation location becomes "(a)0" with urlReplacement, and the address ends in
    // "add?b=2&amp;a=", escaped for XML. a = 4 turns the URL into ...add?b=2&a=40, so 40 + 2 = 42;
    // b's argument 9 never appears in the URL.
    String wsdl = query ("replace.wsdl", WSDL.replace ("\"/add\"/><input><http:urlEncoded/>", "\"(a)0\"/><input><http:urlReplacement/>")
      .replace ("GetHttp\"><http:address location=\"ROOT", "GetHttp\"><http:address location=\"ROOT/add?b=2&amp;a=")
      .replaceAll ("ROOT", "http://127.0.0.1:" + m_server.getAddress ().getPort ()));
    run (new String [] {query ("replace.xq", "import service namespace c = \"file://" + wsdl + "\" port GetPort; "
      + "c:add(xs:int(4), xs:int(9))")});
    assertEquals (m_errors, "<Body>\n  <sum xmlns=\"urn:calc\">42</sum>\n</Body>\n", m_output);
  }

  /**
   * An error answer of an HTTP port with a body and no Content-Type is reported as an HTTP error.
   */
  public void testErrorAnswerWithoutType () throws IOException
  {
    m_server.createContext ("/bare", new HttpHandler () {
      public void handle (HttpExchange exchange) throws IOException
      {
        // The two-byte length matches the body "no", and no Content-Type header is set.
        exchange.sendResponseHeaders (500, 2);
        exchange.getResponseBody ().write ("no".getBytes ());
        exchange.close ();
      }
    });
    // The GET location is moved to /bare and the output is declared as text/plain.
    String wsdl = query ("bare.wsdl", WSDL.replace ("\"/add\"", "\"/bare\"").replace ("<mime:mimeXml part=\"Body\"/>",
      "<mime:content type=\"text/plain\"/>").replaceAll ("ROOT", "http://127.0.0.1:" + m_server.getAddress ().getPort ()));
    run (new String [] {"-error", query ("bare.xq", "import service namespace c = \"file://" + wsdl + "\" port GetPort; "
      + "c:add(xs:int(1), xs:int(2))")});
    assertTrue (m_errors, m_errors.indexOf ("HTTP error: Internal Server Error.") >= 0);
  }

  /**
   * A binding operation whose input has no name is the port type's operation whose input is named.
   */
  public void testNamedInputOfPortType () throws IOException
  {
    // Only the port type's input gets a name; the binding's input stays unnamed, and the call must
    // still resolve to add and return 5.
    String wsdl = query ("named.wsdl", WSDL.replace ("<input message=\"tns:AddRequest\"/>",
      "<input name=\"addIn\" message=\"tns:AddRequest\"/>").replaceAll ("ROOT", "http://127.0.0.1:" + m_server.getAddress ().getPort ()));
    run (new String [] {query ("named.xq", "import service namespace c = \"file://" + wsdl + "\"; c:add(xs:int(2), xs:int(3))")});
    assertEquals (m_errors, "5 \n", m_output);
  }
}
