/*
 * Imports a user schema and validates documents against it, then checks the typed values and type
 * tests that result. Schemas and documents are built as strings inside each test. The schema's
 * file path is put into an import schema prolog, and the document expression is put into validate.
 * Most tests share m_prolog, which binds $d to a validated library and ends with "return " so that
 * each query appends only its body. Orderings and sums are chosen so that typed values give a
 * different result from the plain string values.
 */
package com.drabenix.tools.xquery;

import java.io.IOException;

/**
 * The types that validation against a user schema gives to attributes and elements, run from
 * query files on a schema and a document written by the test.
 */
public class SchemaValidationTest extends QueryTestCase
{
  /** A schema of books: user simple types for attributes and for the price. */
  private static final String SCHEMA =
    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:lib'"
    + " xmlns='urn:lib' elementFormDefault='qualified'>"
    + "<xs:simpleType name='isbn'><xs:restriction base='xs:string'>"
    + "<xs:pattern value='\\d{3}-\\d{5}'/></xs:restriction></xs:simpleType>"
    + "<xs:simpleType name='genre'><xs:restriction base='xs:string'>"
    + "<xs:enumeration value='novel'/><xs:enumeration value='poetry'/></xs:restriction></xs:simpleType>"
    + "<xs:simpleType name='money'><xs:restriction base='xs:decimal'/></xs:simpleType>"
    + "<xs:complexType name='bookType'><xs:sequence><xs:element name='title' type='xs:string'/>"
    + "<xs:element name='author' type='xs:string'/><xs:element name='price' type='money'/>"
    + "</xs:sequence><xs:attribute name='isbn' type='isbn' use='required'/>"
    + "<xs:attribute name='genre' type='genre' default='novel'/>"
    + "<xs:attribute name='year' type='xs:gYear'/></xs:complexType>"
    + "<xs:element name='book' type='bookType'/>"
    + "<xs:element name='library'><xs:complexType><xs:sequence>"
    + "<xs:element ref='book' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
    + "</xs:schema>";

  /** The prolog that imports the schema and binds $d to the validated document. */
  private String m_prolog;

  /**
   * The superclass setup runs before query and document are called, and m_prolog is rebuilt for
   * each test.
   */
  protected void setUp () throws IOException
  {
    super.setUp ();
    // The book gives no genre attribute, so validation is expected to supply the schema default of
    // novel; testAttributesKeepUserTypes depends on that.
    m_prolog = "import schema namespace l = \"urn:lib\" at \"file://" + query ("lib.xsd", SCHEMA)
      + "\";\nlet $d := validate { " + document ("good.xml", "<library xmlns='urn:lib'>"
      + "<book isbn='123-45678' year='1999'><title>t</title><author>a</author>"
      + "<price>1.50</price></book></library>") + " }\nreturn ";
  }

  /**
   * Checks that attribute type tests use the user types from the schema, and that an undefined
   * type name is a static error.
   */
  public void testAttributesKeepUserTypes () throws IOException
  {
    // In order: the defaulted genre is an l:genre, isbn is not an l:genre, and isbn is an l:isbn.
    // The second query names a type the schema lacks.
    run (new String [] {"-error",
      query ("types.xq", m_prolog + "(data($d//l:book[1]/@genre) instance of l:genre,"
        + " $d//l:book[1]/@isbn instance of attribute(isbn, l:genre),"
        + " $d//l:book[1]/@isbn instance of attribute(isbn, l:isbn))"),
      query ("unknown.xq", m_prolog + "$d//l:book[1]/@isbn instance of attribute(isbn, l:nosuch)")});
    // The failing unknown.xq adds nothing to the output, so only the three booleans of types.xq
    // appear.
    assertEquals ("true false true \n", m_output);
    assertTrue (m_errors, m_errors.indexOf ("XPST0051: The type {urn:lib}nosuch is not defined.") >= 0);
  }

  public void testLetBoundValuesKeepTheirTypes () throws IOException
  {
    // Each test is written twice so that a second read of the same let-bound value must keep its
    // type as well. $c holds the same attribute twice, so both its positions are tested.
    run (new String [] {query ("let.xq", m_prolog + "let $y := data($d//l:book[1]/@year)\n"
      + "let $p := data($d//l:book[1]/l:price)\n"
      + "let $b := $d//l:book[1]\nlet $c := ($b/@isbn, $b/@isbn)\n"
      + "return ($y instance of xs:gYear, $y instance of xs:gYear, $p instance of l:money,"
      + " $p instance of l:money, $b/@year instance of attribute(year, xs:gYear),"
      + " $b/@year instance of attribute(year, xs:gYear), $c[1] instance of attribute(isbn, l:isbn),"
      + " data($c[2]) instance of l:isbn)")});
    assertEquals (m_errors, "true true true true true true true true \n", m_output);
  }

  /**
   * Uses its own schema, where d is xs:date and n is xs:decimal, to check that aggregates and a
   * typed function parameter see those types.
   */
  public void testAggregatesKeepValidatedTypes () throws IOException
  {
    String prolog = "import schema namespace t = \"urn:t\" at \"file://" + query ("t.xsd",
      "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t' xmlns='urn:t'"
      + " elementFormDefault='qualified'><xs:element name='r'><xs:complexType><xs:sequence>"
      + "<xs:element name='d' type='xs:date' maxOccurs='unbounded'/>"
      + "<xs:element name='n' type='xs:decimal' maxOccurs='unbounded'/>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>") + "\";\n"
      + "declare function local:v($r as element(t:r)) as xs:decimal { sum($r/t:n) };\n"
      + "let $d := validate { " + document ("d.xml", "<r xmlns='urn:t'><d>2003-06-01</d>"
      + "<d>2003-05-01</d><n>1.5</n><n>2</n></r>") + " }\nreturn ";
    // The two n values are 1.5 and 2, so sum and local:v both give 3.5; min and max of the dates
    // give 2003-05-01 and 2003-06-01.
    run (new String [] {query ("agg.xq", prolog + "(min($d//t:d), max($d//t:d),"
      + " sum($d//t:n) instance of xs:decimal, max($d//t:n) instance of xs:decimal, local:v($d/t:r))")});
    assertEquals (m_errors, "2003-05-01 2003-06-01 true true 3.5 \n", m_output);
  }

  /**
   * A user function that reads two paths from its parameter, bound to validated content, gives
   * the values of both.
   */
  public void testFunctionReadsTwoPathsOfValidatedContent () throws IOException
  {
    // The prolog is split at its let so that the function declaration comes after the schema
    // import and before the query body, where a prolog declaration must stand.
    int let = m_prolog.indexOf ("\nlet ");
    run (new String [] {query ("two.xq", m_prolog.substring (0, let)
      + "\ndeclare function local:f($b) { (string($b/l:title), $b/l:price * 2) };"
      + m_prolog.substring (let) + "local:f($d//l:book[1])")});
    // The title gives "t", and the price 1.50 times 2 gives 3.
    assertEquals (m_errors, "t 3 \n", m_output);
  }

  /**
   * The n elements are typed xs:decimal through the named type T. Ordering by value gives 9 before
   * 10, whereas as strings "10" would sort before "9".
   */
  public void testElementsOfNamedTypesAreTyped () throws IOException
  {
    run (new String [] {query ("named.xq", "import schema namespace t = \"urn:t\" at \"file://"
      + query ("t.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
      + " xmlns='urn:t' elementFormDefault='qualified'><xs:complexType name='T'><xs:sequence>"
      + "<xs:element name='n' type='xs:decimal'/></xs:sequence></xs:complexType><xs:element name='r'>"
      + "<xs:complexType><xs:sequence><xs:element name='i' type='T' maxOccurs='unbounded'/>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>") + "\";\nlet $d := validate { "
      + document ("d.xml", "<r xmlns='urn:t'><i><n>10</n></i><i><n>9</n></i></r>")
      + " }\nfor $n in $d//t:n order by $n return string($n)")});
    assertEquals (m_errors, "9 10 \n", m_output);
  }

  /** Elements of a complex type with simple content are ordered and atomized by that content type. */
  public void testElementsOfSimpleContentAreTyped () throws IOException
  {
    // Typed as decimals, the content orders as 9, 10, 100; as strings the order would be 10, 100,
    // 9.
    run (new String [] {query ("simple.xq", "import schema namespace t = \"urn:t\" at \"file://"
      + query ("t.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
      + " elementFormDefault='qualified'><xs:element name='r'><xs:complexType><xs:sequence>"
      + "<xs:element name='i' maxOccurs='unbounded'><xs:complexType><xs:simpleContent>"
      + "<xs:extension base='xs:decimal'><xs:attribute name='c' type='xs:string'/></xs:extension>"
      + "</xs:simpleContent></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
      + "</xs:schema>") + "\";\nlet $d := validate { " + document ("d.xml",
      "<r xmlns='urn:t'><i c='a'>10</i><i c='b'>9</i><i c='c'>100</i></r>") + " }\nreturn (for $i in"
      + " $d//t:i order by $i return string($i), data($d/t:r/t:i[1]) instance of xs:decimal)")});
    assertEquals (m_errors, "9 10 100 true \n", m_output);
  }

  public void testValidatedAttributeIsTyped () throws IOException
  {
    // This schema has no elementFormDefault, so the document qualifies r with the t prefix and
    // leaves d unqualified. Adding one day to the date 2004-03-20 gives 2004-03-21.
    run (new String [] {query ("attribute.xq", "import schema namespace t = \"urn:t\" at \"file://"
      + query ("t.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
      + "<xs:element name='r'><xs:complexType><xs:attribute name='d' type='xs:date'/></xs:complexType>"
      + "</xs:element></xs:schema>") + "\";\nlet $d := validate { "
      + document ("d.xml", "<t:r xmlns:t='urn:t' d='2004-03-20'/>")
      + " }\nreturn $d/t:r/@d + xdt:dayTimeDuration('P1D')")});
    assertEquals (m_errors, "2004-03-21 \n", m_output);
  }

  /** Validated attributes are compared, ordered and summed by the values of their types. */
  public void testValidatedAttributesAreComparedOrderedAndSummed () throws IOException
  {
    // Typed as integers, n orders as 9, 55, 101. The b filter picks 9, max is 101, and the sum is
    // 101 + 9 + 55 = 165.
    run (new String [] {query ("attributes.xq", "import schema namespace t = \"urn:t\" at \"file://"
      + query ("t.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
      + " elementFormDefault='qualified'><xs:element name='r'><xs:complexType><xs:sequence>"
      + "<xs:element name='i' maxOccurs='unbounded'><xs:complexType><xs:attribute name='n'"
      + " type='xs:integer'/><xs:attribute name='s' type='xs:string'/></xs:complexType></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>") + "\";\nlet $d := validate { "
      + document ("d.xml", "<r xmlns='urn:t'><i n='101' s='a'/><i n='9' s='b'/><i n='55' s='a'/></r>")
      + " }\nreturn (for $i in $d//t:i order by $i/@n return string($i/@n),"
      + " $d//t:i[@s = 'b']/@n/string(), max($d//t:i/@n), sum($d//t:i/@n))")});
    assertEquals (m_errors, "9 55 101 9 101 165 \n", m_output);
  }

  public void testLaxConstructorLeavesUndeclaredSiblings () throws IOException
  {
    // The book is left open so that each query closes it differently: lax puts other outside the
    // book, and strict puts other inside it.
    String book = "<l:book isbn='123-45678'><l:title>t</l:title><l:author>a</l:author>"
      + "<l:price>1</l:price>";
    run (new String [] {"-error",
      query ("lax.xq", m_prolog + "validate lax { <wrap>" + book + "</l:book><other>7</other></wrap> }"),
      query ("strict.xq", m_prolog + "validate { <l:library>" + book + "<other>7</other></l:book></l:library> }")});
    // Only lax.xq prints. The book inside the undeclared wrap is validated and gains
    // genre="novel", while other is left as written.
    assertEquals ("<wrap>\n  <l:book xmlns:l=\"urn:lib\" isbn=\"123-45678\" genre=\"novel\">\n"
      + "    <l:title>t</l:title>\n    <l:author>a</l:author>\n    <l:price>1</l:price>\n"
      + "  </l:book>\n  <other>7</other>\n</wrap>\n", m_output);
    // The strict query fails because other is not declared inside a book.
    assertTrue (m_errors, m_errors.indexOf ("The element other is not declared") >= 0);
  }

  public void testIdsAreUniqueAndReferenced () throws IOException
  {
    // The DTD and the schema describe the same ID and IDREF attributes, so both validators must
    // agree on each document.
    String dtd = query ("list.dtd", "<!ELEMENT list (entry*)>\n<!ELEMENT entry (#PCDATA)>\n"
      + "<!ATTLIST entry id ID #REQUIRED ref IDREF #IMPLIED>\n");
    String xsd = query ("ids.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
      + "<xs:element name='list'><xs:complexType><xs:sequence>"
      + "<xs:element name='entry' maxOccurs='unbounded'><xs:complexType>"
      + "<xs:attribute name='id' type='xs:ID' use='required'/>"
      + "<xs:attribute name='ref' type='xs:IDREF'/></xs:complexType></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
    // The three documents are: valid; a duplicate id e1; and a ref to e9, an id that no entry has.
    String [] documents = {"<entry id='e1'/><entry id='e2' ref='e1'/>",
      "<entry id='e1'/><entry id='e1'/>", "<entry id='e1' ref='e9'/>"};
    // Builds one sequence expression with a DTD check and a schema check for each document, so the
    // results come in pairs.
    StringBuffer text = new StringBuffer ();
    for (int i = 0; i < documents.length; ++i)
    {
      String doc = document ("d" + i + ".xml", "<list>" + documents [i] + "</list>");
      // The first pair opens the sequence with "(" and later pairs are joined with ", "; the
      // closing ")" is added when the query is written.
      text.append (i > 0 ? ", " : "(").append ("tig:is-dtd-valid(" + doc + ", 'file://" + dtd
        + "'), tig:is-valid(" + doc + ", 'file://" + xsd + "')");
    }
    run (new String [] {query ("ids.xq", text.append (")").toString ())});
    // Only the first document passes both checks. The duplicate id and the dangling ref each fail
    // both.
    assertEquals (m_errors, "true true false false false false \n", m_output);
  }
}
