/*
 * Binds Java methods to query function names and calls them from later queries of the same run,
 * then unbinds them. Each test builds a run whose first query calls tig:register-java-functions
 * with a java-functions descriptor naming, for each function, a class, a method and the argument
 * and return types with their bindings. Later queries call the bound names in their own
 * namespaces. java.lang.Math serves the primitive binding, and the public static methods of this
 * class serve the object and DOM bindings. The registration query prints its id, so each expected
 * output starts with that id.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Java methods bound to function names with tig:register-java-functions are called from later
 * queries of the same run, with primitive, object and DOM bindings, and unbound again with
 * tig:drop-java-functions.
 */
public class JavaFunctionTest extends QueryTestCase
{
  /**
   * Bound below with the object binding: a string in, an Integer out.
   */
  public static Integer parse (String text)
  {
    // The text is trimmed first, so " 42 " from the query parses as 42.
    return Integer.valueOf (text.trim ());
  }

  /**
   * Bound below with the object binding of sequences: an iterator in and out.
   */
  public static Iterator upper (Iterator items)
  {
    ArrayList result = new ArrayList ();
    while (items.hasNext ())
    {
      // Each item is taken through toString, so ("a", "b") comes back as A and B, in the same
      // order.
      result.add (items.next ().toString ().toUpperCase ());
    }
    return result.iterator ();
  }

  /**
   * Bound below with the DOM binding.
   */
  public static String describe (Element element)
  {
    // The child count includes text nodes: <a v="x"><b/>text</a> has b and "text", giving a=x/2.
    return element.getTagName ()+"="+element.getAttribute ("v")+"/"+
      element.getChildNodes ().getLength ();
  }

  /**
   * Bound below with the DOM binding of the result.
   */
  public static Element make (String name) throws Exception
  {
    Document document =
      DocumentBuilderFactory.newInstance ().newDocumentBuilder ().newDocument ();
    Element element = document.createElement (name);
    element.setAttribute ("a", "1");
    element.appendChild (document.createTextNode ("t"));
    // The element becomes the root of a new DOM document and is returned; it serializes as <x
    // a="1">t</x>.
    document.appendChild (element);
    return element;
  }

  private String register (String id, String functions) throws IOException
  {
    // The id names both the query file and the registration, and tig:drop-java-functions later
    // takes the same id.
    return query (id+".xq", "tig:register-java-functions(\""+id+"\", <java-functions>"+
                  functions+"</java-functions>)");
  }

  public void testRegisterCallListAndDrop () throws IOException
  {
    // The same call query runs twice, once while m:max is bound and once after the drop.
    String call = query ("call.xq",
      "declare namespace m = \"urn:math\"; m:max(xs:int(3), xs:int(7))");
    run (new String [] {
      register ("math",
        "<function name=\"m:max\" namespace=\"urn:math\" class=\"java.lang.Math\" method=\"max\">"+
        "<argument type=\"xs:int\" binding=\"primitive\"/>"+
        "<argument type=\"xs:int\" binding=\"primitive\"/>"+
        "<returns type=\"xs:int\" binding=\"primitive\"/></function>"),
      call,
      query ("list.xq", "tig:list-java-functions()"),
      query ("drop.xq", "tig:drop-java-functions(\"math\")"),
      call});
    // Expected lines: the id, max(3, 7) = 7, the listing with generated argument names arg1 and
    // arg2, and true from the drop.
    assertEquals ("math \n7 \n"+
                  "<functions>\n"+
                  "  <function name=\"m:max\" support=\"full\">\n"+
                  "    <arguments returns=\"xs:int\">\n"+
                  "      <argument name=\"arg1\" type=\"xs:int\"/>\n"+
                  "      <argument name=\"arg2\" type=\"xs:int\"/>\n"+
                  "    </arguments>\n"+
                  "  </function>\n"+
                  "</functions>\n"+
                  "true \n", m_output);
    // After the drop the name is unknown again, so the last query does not compile.
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00004") >= 0);
  }

  public void testObjectAndDomBindings () throws IOException
  {
    // The class name of this test goes into each descriptor, so the bound methods are the ones
    // declared above.
    String self = JavaFunctionTest.class.getName ();
    run (new String [] {
      register ("own",
        "<function name=\"t:parse\" namespace=\"urn:t\" class=\""+self+"\" method=\"parse\">"+
        "<argument type=\"xs:string\"/><returns type=\"xs:int\"/></function>"+
        "<function name=\"t:upper\" namespace=\"urn:t\" class=\""+self+"\" method=\"upper\">"+
        "<argument type=\"xs:string*\"/><returns type=\"xs:string*\"/></function>"+
        "<function name=\"t:describe\" namespace=\"urn:t\" class=\""+self+"\" method=\"describe\">"+
        "<argument type=\"element()\" binding=\"dom\"/><returns type=\"xs:string\"/></function>"+
        "<function name=\"t:make\" namespace=\"urn:t\" class=\""+self+"\" method=\"make\">"+
        "<argument type=\"xs:string\"/><returns type=\"element()\" binding=\"dom\"/></function>"),
      query ("call.xq", "declare namespace t = \"urn:t\"; "+
             "t:parse(\" 42 \") + 1, t:upper((\"a\", \"b\")), "+
             "t:describe(<a v=\"x\"><b/>text</a>), t:make(\"x\")")});
    // t:parse(" 42 ") + 1 gives 43, and t:make prints its element on a line of its own.
    assertEquals ("own \n43 A B a=x/2 \n<x a=\"1\">t</x>\n", m_output);
  }

  public void testMissingMethodIsNotBound () throws IOException
  {
    run (new String [] {
      "-error",
      register ("bad",
        "<function name=\"m:nothing\" namespace=\"urn:math\" class=\"java.lang.Math\" method=\"nothing\">"+
        "<argument type=\"xs:int\" binding=\"primitive\"/></function>"),
      query ("list.xq", "count(tig:list-java-functions()/function)")});
    // The registration still prints its id, but no function is bound, so the count is 0 and
    // xq-query-00006 is reported.
    assertEquals ("bad \n0 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("xq-query-00006") >= 0);
  }

  /**
   * Bound below with the DOM binding of the result: a document whose element r holds an empty
   * element of the given name and then f.
   */
  public static Document tree (String name) throws Exception
  {
    Document document =
      DocumentBuilderFactory.newInstance ().newDocumentBuilder ().newDocument ();
    Element root = document.createElement ("r");
    document.appendChild (root);
    // The element of the given name gets no children, so any descendant step below it finds
    // nothing.
    root.appendChild (document.createElement (name));
    root.appendChild (document.createElement ("f"));
    return document;
  }

  private String registerTree () throws IOException
  {
    return register ("tree",
      "<function name=\"t:tree\" namespace=\"urn:t\" class=\""+JavaFunctionTest.class.getName ()+
      "\" method=\"tree\"><argument type=\"xs:string\"/>"+
      "<returns type=\"document-node()\" binding=\"dom\"/></function>");
  }

  public void testDescendantsOfChildlessDomElement () throws IOException
  {
    run (new String [] {registerTree (),
      query ("d.xq", "declare namespace t = \"urn:t\"; count(t:tree(\"e\")/r/e//node())")});
    assertEquals (m_errors, "tree \n0 \n", m_output);
  }

  public void testParentOfDomDocument () throws IOException
  {
    run (new String [] {registerTree (),
      query ("p.xq", "declare namespace t = \"urn:t\"; count(t:tree(\"e\")/..)")});
    // The document node returned by t:tree has no parent, so the step .. gives no node.
    assertEquals (m_errors, "tree \n0 \n", m_output);
  }

  /**
   * Bound below with the DOM binding of an atomic argument: the node's value, or "none" for no
   * node.
   */
  public static String value (Node node)
  {
    // node is null when the optional argument is the empty sequence; otherwise its value is the
    // string passed in, so "abc" gives abc.
    return (node == null) ? "none" : node.getNodeValue ();
  }

  public void testDomBindingOfAtomicArgument () throws IOException
  {
    String self = JavaFunctionTest.class.getName ();
    // value is bound twice, with xs:string and with xs:string?; only the optional form takes (),
    // which yields none.
    run (new String [] {
      register ("v",
        "<function name=\"t:value\" namespace=\"urn:t\" class=\""+self+"\" method=\"value\">"+
        "<argument type=\"xs:string\" binding=\"dom\"/><returns type=\"xs:string\"/></function>"+
        "<function name=\"t:optional\" namespace=\"urn:t\" class=\""+self+"\" method=\"value\">"+
        "<argument type=\"xs:string?\" binding=\"dom\"/><returns type=\"xs:string\"/></function>"),
      query ("call.xq", "declare namespace t = \"urn:t\"; t:value(\"abc\"), t:optional(())")});
    assertEquals (m_errors, "v \nabc none \n", m_output);
  }
}
