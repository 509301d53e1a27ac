/*
 * Provides a do-nothing Writeable for tests. It records an identifier taken from a test URI and
 * hands it out once. It returns output sequences that only log what is stored into them. The
 * constructor strips the scheme from the URI, and getOutputSequence or targetDocument then
 * attaches that identifier to the caller's XSString and clears it, so with assertions on only the
 * first such call on an instance can succeed. The StubSequence inner class logs each store call at
 * level 16 through the DynamicContext singleton and keeps no content, while deletion, clearing and
 * feature queries return fixed answers.
 */
package com.drabenix.xquery.test;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.update.UpdateProcessor;

public class WriteableStub implements Writeable {
	/**
	 * Identifier left after the scheme prefix is removed; set to null once getUniqueId hands it
	 * out.
	 */
	private CharArrayReference m_uniqueId;
	
	public WriteableStub(CharArrayReference uri) {
        assert(uri != null) : "WriteableStub(): uri is null.";
        m_uniqueId = uri.getSubSequence("test".length()+"://".length(),uri.length());
	}

	/**
	 * Attaches the stored id to the caller's XSString and then drops this reference, so a second
	 * call on the same instance fails the assertion above when assertions are on.
	 */
	private void getUniqueId(com.drabenix.xml.types.XSString uniqueId) {
		assert (uniqueId != null) : "WriteableStub::getUniqueId(): uniqueId is null.";
		assert (m_uniqueId != null) : "WriteableStub::getUniqueId(): m_uniqueId is null.";
		uniqueId.attach(m_uniqueId);
		m_uniqueId = null;
	}

	/**
	 * Each valid mode gets a fresh StubSequence; the mode is checked only by the assertion and
	 * otherwise ignored.
	 */
	public OutputSequence getOutputSequence(int mode, XSString uniqueId) throws TLException {
        // Only modes 0 and 1 are accepted.
        assert(mode == 1 || mode == 0) : "WriteableStub::getOutputSequence(): incorrect sequence type.";
        getUniqueId(uniqueId);
        return new StubSequence();
	}

	/**
	 * Reports success for any URI, including null, without deleting anything.
	 */
	public final boolean delete(CharArrayReference uri) {
		return true;
	}

	/**
	 * Reports success without changing any state.
	 */
	public final boolean clear() throws TLException{
		return true;
	}

	/**
	 * No update processor is offered; callers receive null.
	 */
	public UpdateProcessor getUpdateProcessor(Queriable driver) {
		return null;
	}

	/**
	 * Answers every feature lookup with this stub itself, whatever name is asked for.
	 */
	public Object discover(QName logicalFeatureName) throws TLException{
		return this;
	}

	/**
	 * Reports every feature combination as unsupported.
	 */
	public boolean isFeatureSupported(QName logicalFeatureName, QName physicalFeatureName, Object physicalImplementation) {
		return false;
	}

	/**
	 * Ignores the runtime, previous sequence, URI and mode; like getOutputSequence it consumes the
	 * stored id and returns a new StubSequence.
	 */
	public OutputSequence targetDocument(QueryRuntime runtime, OutputSequence previousSeq, CharArrayReference uri, int mode, XSString uniqueId) throws TLException {
        getUniqueId(uniqueId);
        return new StubSequence();
	}

	/**
	 * Nothing to free, since StubSequence has no state.
	 */
	public void release(OutputSequence sequence) {
		
	}
    
    /**
     * Non-static inner class, so each instance belongs to the WriteableStub that created it; it
     * stores nothing and only logs the calls made on it.
     */
    public final class StubSequence implements OutputSequence {     
		/**
		 * Reported errors are dropped here, neither logged nor rethrown.
		 */
		public void notify(Priority priority, TLException error) throws TLException {
		}

		public final QNameTable getNameTable() {
			// No name table is provided to writers.
			return null;
		}

		/**
		 * Document starts are neither stored nor logged.
		 */
		public final void storeDocument(CharArrayReference uri) throws TLException {
		}
	
		public final void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup attributeMarkup, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store namespace" );
		}
	
		public final void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup attributeMarkup, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store attribute" );
		}

		public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store binary" );
		}

		public final void storeCData(CharArrayReference data, int depth, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store cdata" );
		}
	
		public final void storeComment(CharArrayReference data, int depth, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store comment" );
		}
	
		public final void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil) throws TLException {
            DynamicContext.getInstance().log(16, "store element" );
		}
	
		public final void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store processing-instruction" );
		}
	
		/**
		 * Logs the text content itself as a second entry after the label.
		 */
		public final void storeText(CharArrayReference data, int depth, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store text" );
            DynamicContext.getInstance().log(16, data );
		}

		public final void storeWhiteSpace(CharArrayReference data, int depth, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store whitespace" );
		}
	
		public final void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference original) throws TLException {
            DynamicContext.getInstance().log(16, "store xml declaration" );
		}
	
		public final void storeDocTypeDeclaration(CharArrayReference rootName, CharArrayReference externalSubset, CharArrayReference internalSubset, DocTypeMarkup markup, boolean complete) throws TLException {
            DynamicContext.getInstance().log(16, "store doctype declaration" );
		}
	
		public final void storeTypedValue(TypedValue typedValue) throws TLException {
            DynamicContext.getInstance().log(16, "store typed value" );
		}

		/**
		 * Completion is only logged; there is no buffered output to flush.
		 */
		public final void setComplete() throws TLException {
            DynamicContext.getInstance().log(16, "set complete" );
        }
	}
}
