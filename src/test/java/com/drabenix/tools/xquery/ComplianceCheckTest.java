/*
 * Each test runs tig:is-compliant on a URI and compares the printed report with one built from the
 * templates below. The templates keep OUTCOME as a placeholder, and replaceFirst turns it into
 * success or failed. Each test's closing tag is added separately, so error lines can go between a
 * description and its closing tag.
 */
package com.drabenix.tools.xquery;

import java.io.File;
import java.io.IOException;

/**
 * tig:is-compliant(uri) reports the lookup, load and root-reset tests on a file: document or
 * collection.
 */
public class ComplianceCheckTest extends QueryTestCase
{
  private static final String LOOKUP =
    "  <tig:compliance-test name=\"initial-lookup\" supported=\"true\" outcome=\"OUTCOME\">\n"+
    "    <tig:description>Initial test of the lookup of the queriable object and reporting of"+
    " the entire document or collection. This test ensures that the getQueriable() lookup does"+
    " not return null, and that a viable InputSequence can be acquired.</tig:description>\n";

  private static final String RESET =
    "  <tig:compliance-test name=\"root-reset-compliance\" supported=\"true\""+
    " outcome=\"OUTCOME\">\n"+
    "    <tig:description>Verifies that after reset of the root InputSequence that the"+
    " subsequent result is correct. This test is actually performed several times to ensure"+
    " subsequent reset.</tig:description>\n";

  private static final String REPORT =
    "<tig:compliance-report xmlns:tig=\"http://www.rainingdata.com/TigerLogic/namespaces/tig\">\n";

  /**
   * The query file is named check.xq, so the *.xml pattern of the collection test does not pick it
   * up.
   */
  private String check (String uri) throws IOException
  {
    return query ("check.xq", "tig:is-compliant(\""+uri+"\")");
  }

  public void testCollectionIsCompliant () throws IOException
  {
    // Both files are written into m_directory, so the *.xml collection URI matches these two
    // documents.
    query ("a.xml", "<a><b>1</b></a>");
    query ("b.xml", "<a><b>2</b></a>");
    run (new String [] {check (new File (m_directory, "*.xml").toURI ().toString ())});
    assertEquals (REPORT+
                  LOOKUP.replaceFirst ("OUTCOME", "success")+
                  "  </tig:compliance-test>\n"+
                  RESET.replaceFirst ("OUTCOME", "success")+
                  "  </tig:compliance-test>\n"+
                  "</tig:compliance-report>\n", m_output);
  }

  public void testSamplesAreCompliant () throws IOException
  {
    // Each of the four sample documents gives true only if every compliance test in its report has
    // the outcome success.
    run (new String [] {query ("samples.xq",
      "for $s in ('bib', 'reviews', 'books', 'prices') return every $t in "+
      "tig:is-compliant(concat('test://xmp/', $s, '.xml'))//*:compliance-test "+
      "satisfies $t/@outcome = 'success'")});
    assertEquals (m_errors, "true true true true \n", m_output);
  }

  public void testMissingDocumentFails () throws IOException
  {
    // The file is never written, so the lookup and the reset both fail to load it.
    String uri = "file://"+new File (m_directory, "missing.xml").toURI ().getPath ();
    run (new String [] {check (uri)});
    // The same engine error appears under both tests, while the lookup test also has a general
    // error before it.
    String error = "    <tig:error type=\"engine\">xq-io-00021: FODC0002: "+uri+
      " could not be loaded.</tig:error>\n";
    assertEquals (REPORT+
                  LOOKUP.replaceFirst ("OUTCOME", "failed")+
                  "    <tig:error type=\"general\">Document read failed.</tig:error>\n"+
                  error+
                  "  </tig:compliance-test>\n"+
                  RESET.replaceFirst ("OUTCOME", "failed")+
                  error+
                  "  </tig:compliance-test>\n"+
                  "</tig:compliance-report>\n", m_output);
  }
}
