package com.drabenix.xquery.webservices.dime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

/**
 * This class encapsulates content of type Direct Internet Message Encapsulation (DIME).  For
 * information about DIME, refer to the DIME Mechanism for SOAP Messages specification.
 */
public class DIMEContent extends MessageBinding {

  // a reference to a soap message
  private SOAPContent m_soapMessage;

  // content layout: open, closed
  private int m_contentLayout = -1;


  /**
   * These are the only layout URIs the constructor accepts; any other URI fails its assertion.
   */
  private static final CharArrayReference CLOSED_CONTENT_LAYOUT_URI = new CharString(
              "http://schemas.xmlsoap.org/ws/2002/04/dime/closed-layout");

  private static final CharArrayReference OPEN_CONTENT_LAYOUT_URI = new CharString(
              "http://schemas.xmlsoap.org/ws/2002/04/dime/open-layout");

  // constants for corresponding content layouts
  private static final int CLOSED_CONTENT_LAYOUT = 0;
  private static final int OPEN_CONTENT_LAYOUT = 1;


  /**
   * Dime content constructor
   *
   * @param layoutUri the uri of the content layout
   */
  public DIMEContent(CharArrayReference layoutUri) {

    assert (layoutUri != null) :
      "DIMEContent::DIMEContent(): layoutUri is null.";

    assert (layoutUri.equals(CLOSED_CONTENT_LAYOUT_URI)) ||
      layoutUri.equals(OPEN_CONTENT_LAYOUT_URI):
      "DIMEContent::DIMEContent(): invalid content layout uri.";

      // With assertions disabled, an unrecognised URI leaves m_contentLayout at -1.
      if (layoutUri.equals(CLOSED_CONTENT_LAYOUT_URI))
        m_contentLayout = CLOSED_CONTENT_LAYOUT;
      else if (layoutUri.equals(OPEN_CONTENT_LAYOUT_URI))
        m_contentLayout = OPEN_CONTENT_LAYOUT;
  }

  /**
   * Stores a reference to a soap message within a dime object
   *
   * @param soapContent the soap message
   */
  public void addSOAPContent(SOAPContent soapContent) {

    assert (soapContent != null) :
      "DIMEContent::addSOAPContent(): soapContent is null.";

    // Only one SOAP message per instance; with assertions disabled, a second call replaces the
    // first.
    assert (m_soapMessage == null) :
      "DIMEContent::addSOAPContent(): m_soapMessage is not null.";

    m_soapMessage = soapContent;
  }


}
