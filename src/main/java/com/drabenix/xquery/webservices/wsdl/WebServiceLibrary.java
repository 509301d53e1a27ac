package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds a set of web service function descriptors, keyed by name.
 */
@SuppressWarnings("unchecked")
public class WebServiceLibrary {

	/**
	 * Keyed by the descriptor's QName, so lookups and merges depend on QName equality.
	 */
	private Map m_descriptors;
	private QueryRuntime m_queryRuntime;

	public WebServiceLibrary(QueryRuntime queryRuntime) {
		m_descriptors = new HashMap();
		m_queryRuntime = queryRuntime;
	}

	/**
	 * @return the iterator for the function descriptors
	 */
	public final Iterator iterator() {
		return (m_descriptors.values().iterator());
	}

	/**
	 * Adds a function descriptor to the library. Function descriptors are
	 * merged by name.
	 * 
	 * @param descriptor
	 *            is the descriptor to be added.
	 * @throws TLException
	 */
	public void add(WebServiceDescriptor descriptor) throws TLException {
		// Null descriptors are skipped; a name already present is merged into the existing
		// descriptor, which may report arity clashes through the runtime.
		if (descriptor != null) {
			WebServiceDescriptor existing = (WebServiceDescriptor) m_descriptors
					.get(descriptor.getName());
			if (existing != null)
				existing.overload(m_queryRuntime, descriptor);
			else
				m_descriptors.put(descriptor.getName(), descriptor);
		}
	}

	/**
	 * Adds the function descriptors of another library to this library.
	 * Function descriptors are merged by name.
	 * 
	 * @param webServiceLibrary
	 *            is the library whose descriptors are added.
	 * @throws TLException
	 */
	public void addAll(WebServiceLibrary webServiceLibrary) throws TLException {
		if (null == webServiceLibrary)
			return;
		// Descriptors are merged one at a time, so passing this library to itself would overload
		// each descriptor with itself.
		Collection c = webServiceLibrary.getDescriptors();
		if (null != c) {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				WebServiceDescriptor descriptor = (WebServiceDescriptor) it
						.next();
				add(descriptor);
			}
		} else
			return;
	}

	public Collection getDescriptors() {
		// A live view of the map's values, not a copy.
		return m_descriptors.values();
	}

	public WebServiceDescriptor getDescriptor(QName name) {
		return (WebServiceDescriptor) m_descriptors.get(name);
	}

}
