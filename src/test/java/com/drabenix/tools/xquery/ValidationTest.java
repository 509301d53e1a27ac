/*
 * Exercises schema-aware querying: importing an XSD, validate in strict, lax, skip and context
 * modes, checking element constructors against imported declarations, and the tig:is-valid and
 * tig:is-dtd-valid functions. setUp writes the order schema and two instances to the test folder,
 * good.xml with integer quantities and bad.xml with the text x. It then builds m_import, a prolog
 * that tests put in front of their query text. file writes through query and returns a URI built
 * by uri. Because uri needs no existing file, uri("") gives the folder prefix that queries concat
 * file names onto.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * Schema import, the validate expression, the validation of element constructors and the
 * validation functions, run from query files on schemas and documents written by the test.
 */
public class ValidationTest extends QueryTestCase
{
  /** A schema of orders: a required attribute and integer quantities. */
  private static final String SCHEMA =
    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:p'"
    + " xmlns='urn:p' elementFormDefault='qualified'>"
    + "<xs:element name='order'><xs:complexType><xs:sequence>"
    + "<xs:element name='qty' type='xs:integer' maxOccurs='unbounded'/>"
    + "</xs:sequence><xs:attribute name='id' type='xs:ID' use='required'/>"
    + "</xs:complexType></xs:element>"
    + "<xs:simpleType name='small'><xs:restriction base='xs:integer'>"
    + "<xs:maxInclusive value='10'/></xs:restriction></xs:simpleType>"
    + "</xs:schema>";

  /** The prolog that imports the schema. */
  private String m_import;

  protected void setUp () throws IOException
  {
    super.setUp ();
    // The prolog ends with ";\n", so query text can follow it directly.
    m_import = "import schema namespace p = \"urn:p\" at \"" + file ("s.xsd", SCHEMA) + "\";\n";
    file ("good.xml", "<order xmlns='urn:p' id='a1'><qty>3</qty><qty>4</qty></order>");
    // bad.xml breaks only the integer type of qty, which the invalid and skip tests rely on.
    file ("bad.xml", "<order xmlns='urn:p' id='a1'><qty>x</qty></order>");
  }

  /** Writes a file into the test's folder and returns its file: URI. */
  private String file (String name, String text) throws IOException
  {
    // The value query returns is ignored; the URI comes from uri, built from m_directory.
    query (name, text);
    return uri (name);
  }

  /** Returns the file: URI of a file of the test's folder. */
  private String uri (String name)
  {
    // Joins the folder path and name with "/"; an empty name yields the folder URI ending in "/".
    return "file://" + m_directory.getPath () + "/" + name;
  }

  public void testValidatedDocumentIsTyped () throws IOException
  {
    run (new String [] {query ("typed.xq", m_import
      + "let $d := validate strict { doc('" + uri ("good.xml") + "') }\n"
      + "return (sum($d/p:order/p:qty), data($d/p:order/p:qty[1]) instance of xs:integer,"
      + " data($d/p:order/@id) instance of xs:ID,"
      + " $d/p:order/p:qty[1] instance of element(p:qty, xs:integer),"
      + " doc('" + uri ("good.xml") + "')/p:order/p:qty[1]"
      + " instance of element(p:qty, xs:integer),"
      + " 3 instance of p:small, 3 cast as p:small instance of p:small,"
      + " typeswitch ($d/p:order/p:qty[1]) case element(*, xs:string) return 's'"
      + " case element(p:qty, xs:integer) return 'i' default return 'd',"
      + " $d/p:order/p:qty[1] instance of element(p:order/p:qty),"
      + " doc('" + uri ("good.xml") + "')/p:order/p:qty[1] instance of element(p:order/p:qty))")});
    // Trace: 3 + 4 = 7; the validated qty and id are typed, but the unvalidated doc's qty is not;
    // the literal 3 is a plain integer while the cast gives p:small; typeswitch picks 'i'; and the
    // schema-context path matches only the validated node.
    assertEquals (m_errors, "7 true true true false false true i true false \n", m_output);
  }

  public void testArgumentTypeNeedsValidation () throws IOException
  {
    String function = "declare function local:next($q as element(*, xs:integer)) { data($q) + 1 };\n";
    run (new String [] {
      query ("valid.xq", m_import + function
        + "local:next((validate { doc('" + uri ("good.xml") + "') })/p:order/p:qty[1])"),
      query ("untyped.xq", m_import + function
        + "local:next(doc('" + uri ("good.xml") + "')/p:order/p:qty[1])")});
    // Only the validated argument gets through, giving 3 + 1 = 4; the untyped one fails because
    // its element is of type anyType.
    assertEquals ("4 \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("XPTY0004") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("has the type element({urn:p}qty, "
      + "{http://www.w3.org/2001/XMLSchema}anyType), but element({*}*, "
      + "{http://www.w3.org/2001/XMLSchema}integer) is required.") >= 0);
  }

  public void testInvalidDocumentReportsItsError () throws IOException
  {
    run (new String [] {"-error", query ("invalid.xq", m_import
      + "validate strict { doc('" + uri ("bad.xml") + "') }")});
    // Strict validation of bad.xml must name the value x and the type it fails.
    assertTrue (m_errors, m_errors.indexOf (
      "XQDY0027: The value \"x\" of {urn:p}qty is not a valid xs:integer.") >= 0);
  }

  public void testValidationModes () throws IOException
  {
    run (new String [] {"-error",
      query ("lax.xq", m_import + "validate lax { <a><p:qty>5</p:qty></a> }"),
      query ("strict.xq", m_import + "validate strict { <a/> }"),
      query ("skip.xq", m_import + "declare validation skip;\n"
        + "(validate skip { doc('" + uri ("bad.xml") + "') })/*/*")});
    // Lax keeps the undeclared a with its declared child; the skip prolog and skip mode let
    // bad.xml's x through unchecked.
    assertEquals ("<a>\n  <p:qty xmlns:p=\"urn:p\">5</p:qty>\n</a>\n<a/>\n"
      + "<qty xmlns=\"urn:p\">x</qty>\n", m_output);
    // count checks that XQDY0027 appears exactly once, alongside the message about the undeclared
    // a.
    assertEquals (m_errors, 1, count (m_errors, "XQDY0027"));
    assertTrue (m_errors, m_errors.indexOf ("The element a is not declared") >= 0);
  }

  public void testConstructorsAreValidated () throws IOException
  {
    run (new String [] {"-error",
      query ("static.xq", m_import + "<p:order><p:qty>1</p:qty></p:order>"),
      query ("typed.xq", m_import + "let $o := <p:order id='a'><p:qty>{ 1 + 1 }</p:qty></p:order>\n"
        + "return data($o/p:qty) instance of xs:integer"),
      query ("dynamic.xq", m_import + "for $v in ('1', 'y')\n"
        + "return <p:order id='a'><p:qty>{ $v }</p:qty></p:order>/p:qty/string()"),
      query ("enclosed.xq", m_import + "let $q := <p:qty>2</p:qty>\n"
        + "return <p:order id='a'>{ $q }</p:order>/p:qty/string()")});
    // A literal order without id is rejected before running, while the computed values are checked
    // at run time.
    assertTrue (m_errors, m_errors.indexOf ("The required attribute id is missing.") >= 0);
    assertTrue (m_errors, m_errors.indexOf ("The query has static errors") >= 0);
    assertTrue (m_errors, m_errors.indexOf (
      "The value \"y\" of {urn:p}qty is not a valid xs:integer.") >= 0);
    // The valid value "1" must never be reported, only "y".
    assertEquals (-1, m_errors.indexOf ("The value \"1\""));
    // Expected lines: true for the typed 1 + 1, the strings 1 and y from the dynamic loop, and 2
    // from the enclosed qty.
    assertEquals ("true \n1 y \n2 \n", m_output);
    assertEquals (m_errors, -1, m_errors.indexOf ("is incomplete"));
  }

  public void testValidateInSchemaContext () throws IOException
  {
    run (new String [] {query ("context.xq", m_import
      + "sum((validate context p:order { doc('" + uri ("good.xml") + "') })//p:qty)")});
    assertEquals (m_errors, "7 \n", m_output);
  }

  public void testImportReadsNamespaceWithoutLocation () throws IOException
  {
    // The schema's target namespace is set to its own file URI, so the import with no location can
    // find it through the namespace alone.
    String namespace = uri ("self.xsd");
    file ("self.xsd", SCHEMA.replaceAll ("urn:p", namespace));
    run (new String [] {query ("self.xq", "import schema namespace s = \"" + namespace + "\";\n"
      + "data((validate { <s:order id='i'><s:qty>7</s:qty></s:order> })/s:qty) instance of xs:integer")});
    assertEquals (m_errors, "true \n", m_output);
  }

  public void testBrokenSchemaIsStaticError () throws IOException
  {
    String schema = file ("broken.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
      + "<xs:element name='a' type='nosuch'/></xs:schema>");
    run (new String [] {"-error",
      query ("broken.xq", "import schema namespace q = \"urn:q\" at \"" + schema + "\"; 1")});
    // The type nosuch is undefined, so the import is a static error and the 1 is never printed.
    assertTrue (m_errors, m_errors.indexOf ("XQST0059") >= 0);
    assertEquals ("", m_output);
  }

  public void testIsValid () throws IOException
  {
    // Rewrites the schema setUp already wrote and takes its URI.
    String schema = file ("s.xsd", SCHEMA);
    file ("other.xml", "<other xmlns='urn:x'><y/></other>");
    run (new String [] {
      query ("schema.xq", "for $f in ('good', 'bad', 'other')\n"
        + "return (tig:is-valid(doc(concat('" + uri ("") + "', $f, '.xml')), '" + schema + "'),"
        + " tig:is-valid(doc(concat('" + uri ("") + "', $f, '.xml')), '" + schema + "', false()))"),
      query ("inscope.xq", m_import + "declare validation skip;\ntig:is-valid(doc('" + uri ("good.xml") + "')),"
        + " tig:is-valid(<p:order><p:qty>1</p:qty></p:order>)"),
      query ("none.xq", "tig:is-valid(doc('" + uri ("good.xml") + "'))")});
    // Expected pairs per file, without and with false(): good true true, bad false false, other
    // false true. With no schema argument the imported schema is used: good passes and the order
    // without id fails. Under the skip prolog that order is not rejected before is-valid sees it.
    // With no import, the result is false.
    assertEquals (m_errors, "true true false false false true \ntrue false \nfalse \n", m_output);
  }

  public void testIsDtdValid () throws IOException
  {
    String dtd = file ("list.dtd", "<!ELEMENT list (item+)>\n<!ELEMENT item (#PCDATA)>\n"
      + "<!ATTLIST item n CDATA #REQUIRED>\n");
    file ("list.xml", "<!DOCTYPE list SYSTEM \"list.dtd\">\n"
      + "<list><item n=\"1\">a</item><item n=\"2\">b</item></list>");
    // Only list.xml has a DOCTYPE; the other files are checked against the DTD passed in.
    file ("noattribute.xml", "<list><item>a</item></list>");
    file ("empty.xml", "<list/>");
    file ("text.xml", "<list>text<item n=\"1\">a</item></list>");
    file ("child.xml", "<list><item n=\"1\"><b/></item></list>");
    run (new String [] {query ("dtd.xq",
      "for $f in ('list', 'noattribute', 'empty', 'text', 'child')\n"
      + "return tig:is-dtd-valid(doc(concat('" + uri ("") + "', $f, '.xml')), '" + dtd + "')")});
    // Expected results: list passes; the others fail for a missing required n, no item, text in
    // list, and an element inside PCDATA.
    assertEquals (m_errors, "true false false false false \n", m_output);
  }

  public void testIsDtdValidWithConditionalSections () throws IOException
  {
    String dtd = file ("sections.dtd", "<![INCLUDE[\n<!ELEMENT list (item+)>\n"
      + "<!ELEMENT item (#PCDATA)>\n]]>\n<![IGNORE[\n<!ELEMENT list (other)>\n]]>\n");
    file ("list.xml", "<list><item>a</item></list>");
    file ("empty.xml", "<list/>");
    run (new String [] {query ("sections.xq", "for $f in ('list', 'empty')\n"
      + "return tig:is-dtd-valid(doc(concat('" + uri ("") + "', $f, '.xml')), '" + dtd + "')")});
    // Declarations in INCLUDE apply and those in IGNORE do not, so the list with one item passes
    // and the empty list fails item+.
    assertEquals (m_errors, "true false \n", m_output);
  }

  private static int count (String text, String part)
  {
    int count = 0;
    // The search resumes one character after each hit, so overlapping matches count: "aa" in "aaa"
    // gives 2, and absent text gives 0.
    for (int i = text.indexOf (part); i >= 0; i = text.indexOf (part, i + 1))
    {
      ++count;
    }
    return count;
  }

  /**
   * A computed namespace in a validated constructor leaves its literal attributes to run time.
   */
  public void testComputedNamespaceInValidatedConstructor () throws IOException
  {
    // The literal id and qty must pass validation even though the computed namespace is only known
    // at run time.
    run (new String [] {query ("ns.xq", m_import
      + "<p:order id='a'>{ namespace x { string(<u>urn:x</u>) } }<p:qty>1</p:qty></p:order>/p:qty/string()")});
    assertEquals (m_errors, "1 \n", m_output);
  }
}
