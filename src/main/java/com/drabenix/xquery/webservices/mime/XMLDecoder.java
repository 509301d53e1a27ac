/*
 * Decodes a MIME part holding XML by parsing its stream into a result sequence under a single part
 * name.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;

import java.io.InputStream;

public class XMLDecoder extends AbstractDecoder  {

    /**
     * Name under which the parsed content is targeted in the result sequence; set once in the
     * constructor.
     */
    private QName m_part;
    
    
    public XMLDecoder(QName part) {
        super();
        assert part != null :"XMLDecoder::XMLDecoder(): part is null.";
        m_part = part;
    }

    public void decode(InputStream inputStream,
    				   ResultSequence resultSequence)
        throws TLException
    {
        assert m_part != null : "XMLDecoder::decode(): m_part is null.";
        try {
            
            XMLParser parser = new XMLParser(resultSequence, inputStream);
            // The sequence is targeted at the part before parsing so the parser output lands under
            // it; setComplete() runs only after a full parse.
            resultSequence.target(m_part, true, true);
            parser.parse();
            resultSequence.setComplete();
        }catch (Exception e) {
            // Any failure, including parser errors, is wrapped in a TLException.
            throw new TLException(e);
        }
    }
}
