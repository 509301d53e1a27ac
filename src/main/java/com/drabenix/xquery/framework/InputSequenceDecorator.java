/*
 * Defers building a proxied input sequence until data is actually loaded, and buffers the setup
 * calls made before that point. Until load, create and includeMetaNode calls are stored as
 * closures, start and end are ignored, and everything else goes straight to the wrapped sequence.
 * On the first load, createProxy wraps the original sequence in an OutputSequenceProviderImpl and
 * builds a ProxiedIOSequence from it. It then replaces m_delegate with that proxy and replays the
 * stored closures in order. The provider later streams the original sequence's nodes into the
 * proxy through OutputSequenceDecorator, which re-interns element and attribute names into the
 * query runtime's name table.
 */
package com.drabenix.xquery.framework;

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
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A decorator for input sequences.
 * Calls to <code>create</code> and <code>includeMetaNode</code> on the underlying input sequence
 * are recorded until the {@link #load(int, int, boolean) load} method is invoked. The latter creates a proxy
 * around the underlying input sequence, stops the recording and replays the recorded calls on the newly
 * created proxy, then delegates the load to the proxy.
 */
public class InputSequenceDecorator
	implements InputSequence
{
	/**
	 * Starts unproxied with an empty recorder, so nothing touches the real sequence's create path
	 * until load runs.
	 */
	public InputSequenceDecorator(final InputSequence delegate){
		this.m_delegate=delegate;
		this.m_isNextCalled=false;
		this.m_delegateCallRecorder=new ArrayList();
	}
	
	public TypedValue getTypedValue() throws TLException{
		return m_delegate.getTypedValue();
	}

	public UniqueId getUniqueId() throws TLException{
		return m_delegate.getUniqueId();
	}

	public void getDocumentURI(final XSString xsString) throws TLException{
		m_delegate.getDocumentURI(xsString);
	}

	public void getNodeKind(final XSString xsString) throws TLException{
		m_delegate.getNodeKind(xsString);
	}

	public void getNodeName(final XSQName xsQName) throws TLException{
		m_delegate.getNodeName(xsQName);
	}

	public ItemType getItemType() throws TLException{
		return m_delegate.getItemType();
	}

	/**
	 * The recorded closure reads the field m_delegate when it is replayed, not the value it had
	 * when recorded. Because createProxy reassigns the field before replaying, the replayed create
	 * reaches the ProxiedIOSequence rather than the original sequence.
	 */
	public void create(final int axis, final int inputMode, final boolean isResetRequired) throws TLException{
		if(m_isProxied)m_delegate.create(axis,inputMode,isResetRequired);
		else{
			m_delegateCallRecorder.add(new Call() {
				public void call() throws TLException{
					m_delegate.create(axis,inputMode,isResetRequired);
				}
			});
		}
	}

	/**
	 * Handled like create: once proxied it forwards immediately; before that it is queued, and the
	 * replay targets whatever m_delegate holds at that time, which is the proxy.
	 */
	public void includeMetaNode(final int parent, final int child) throws TLException{
		if(m_isProxied)m_delegate.includeMetaNode(parent,child);
		else{
			m_delegateCallRecorder.add(new Call() {
				public void call() throws TLException{
					m_delegate.includeMetaNode(parent,child);
				}
			});
		}
	}

	/**
	 * Only the first call builds the proxy and replays the queued calls. Every load, including the
	 * first, is then served by the proxy, so the returned sequence comes from ProxiedIOSequence.
	 */
	public InputSequence load(final int axis, final int inputMode, final boolean isResetRequired) throws TLException{
		if(!m_isProxied)createProxy();
		return m_delegate.load(axis,inputMode,isResetRequired);
	}

	/**
	 * Before proxying, start is deliberately not forwarded, so the original sequence is never
	 * started through this decorator.
	 */
	public void start() throws TLException{
		if(m_isProxied)m_delegate.start();
	}

	public boolean hasNext() throws TLException{
		return m_delegate.hasNext();
	}

	/**
	 * Before proxying, the first call does not advance the wrapped sequence and only reports
	 * whether it is non-empty. For example, an empty delegate yields false, while a non-empty one
	 * yields true and leaves the cursor untouched. Each later unproxied call forwards to next.
	 */
	public boolean next() throws TLException{
		boolean toReturn=false;
		if(m_isProxied)toReturn=m_delegate.next();
		else{
			if(m_isNextCalled)toReturn=m_delegate.next();
			else{
				m_isNextCalled=true;
				toReturn=!isEmpty();
			}
		}
		return toReturn;
	}

	public void storeAll(final OutputSequence outputSequence, final int depth) throws TLException{
		m_delegate.storeAll(outputSequence,depth);
	}

	public void storeAsBinary(final RawOutputSequence rawOutputSequence) throws TLException{
		m_delegate.storeAsBinary(rawOutputSequence);
	}

	/**
	 * Mirrors start: the end call is dropped until a proxy exists.
	 */
	public void end() throws TLException{
		if(m_isProxied)m_delegate.end();
	}

	public void reset(){
		m_delegate.reset();
	}

	public boolean isEmpty() throws TLException{
		return m_delegate.isEmpty();
	}

	public void getProperty(final TypedValue result, final QName name) throws TLException{
		m_delegate.getProperty(result,name);
	}

	/**
	 * The provider argument is evaluated before the assignment, so it captures the original
	 * sequence while m_delegate is switched to the proxy. The flag is set before replay, but the
	 * closures call m_delegate directly, so replaying never re-enters the recording branches.
	 */
	private void createProxy()throws TLException{
		final DynamicContext dynamicContext=DynamicContext.getInstance();
		m_isProxied=true;
		m_delegate=new ProxiedIOSequence(dynamicContext,new OutputSequenceProviderImpl(m_delegate),
			dynamicContext.getVirtualDefinition());
		// Replays in insertion order, so a create recorded before an includeMetaNode also reaches
		// the proxy first. The list is not cleared, but nothing new is added once m_isProxied is
		// true.
		final Iterator i=m_delegateCallRecorder.iterator();
		while(i.hasNext())((Call)i.next()).call();
	}

	/**
	 * Switches the create, includeMetaNode, load, start, end and next paths from recording mode to
	 * forwarding mode; it only ever goes from false to true.
	 */
	private boolean m_isProxied=false;
	/**
	 * Used only by the outer next before proxying; the provider keeps its own separate flag of the
	 * same name.
	 */
	private boolean m_isNextCalled;
	/**
	 * Holds the original sequence until createProxy runs, and the ProxiedIOSequence afterwards.
	 */
	private InputSequence m_delegate;
	private List m_delegateCallRecorder;

	/**
	 * A deferred operation replayed against the proxy.
	 */
	private interface Call{
		public void call() throws TLException;
	}

	/**
	 * Exposes the original sequence to ProxiedIOSequence as a source of output, one non-aggregated
	 * item at a time.
	 */
	private final class OutputSequenceProviderImpl
		implements OutputSequenceProvider {

		private OutputSequenceProviderImpl(final InputSequence inputSequence){
			this.m_inputSequence=inputSequence;
			this.m_documentURI=new XSString();
			this.m_OutputSequenceDecorator=new OutputSequenceDecorator();
		}

		public boolean isAggregated(){
			return false;
		}

		/**
		 * Uses the same first-call rule as the outer next but with this instance's own flag, so
		 * the proxy's first pull checks for emptiness instead of advancing.
		 */
		public boolean next(final QueryRuntime queryRuntime) throws TLException{
			boolean toReturn=false;
			if(m_isNextCalled)toReturn=m_inputSequence.next();
			else{
				m_isNextCalled=true;
				toReturn=!m_inputSequence.isEmpty();
			}
			return toReturn;
		}

		/**
		 * The single decorator instance is rebound to the current runtime and target on each call,
		 * then the whole original sequence is written starting at depth 0.
		 */
		public void provide(final QueryRuntime queryRuntime, final OutputSequence outputSequence) throws TLException{
			m_OutputSequenceDecorator.init(queryRuntime,outputSequence);
			m_inputSequence.storeAll(m_OutputSequenceDecorator,0);
		}

		/**
		 * Reuses one XSString buffer across calls and maps an empty URI to null.
		 */
		public CharArrayReference getDocumentURI() throws TLException{
			m_inputSequence.getDocumentURI(m_documentURI);
			return m_documentURI.isEmpty()?null:m_documentURI;
		}

		/**
		 * Frees the URI buffer and ends the original sequence; the outer end is never forwarded
		 * before proxying, so this is where the original sequence gets ended.
		 */
		public void release()throws TLException{
			m_documentURI.release();
			m_inputSequence.end();
		}

		private boolean m_isNextCalled=false;
		private final InputSequence m_inputSequence;
		private final XSString m_documentURI;
		private final OutputSequenceDecorator m_OutputSequenceDecorator;

		/**
		 * Forwards every store call unchanged except element and attribute names, which are first
		 * added to the runtime's name table so the target receives names from that table.
		 */
		private final class OutputSequenceDecorator
			implements OutputSequence{
			/**
			 * Must run before any other method. The asserts enforce this only when assertions are
			 * enabled; otherwise the target fields may still be null.
			 */
			public void init(final QueryRuntime queryRuntime, final OutputSequence outputSequence){
				assert(null!=queryRuntime):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"init(QueryRuntime,OutputSequence,int) queryRuntime is null";
				assert(null!=outputSequence):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"init(QueryRuntime,OutputSequence,int) outputSequence is null";
				m_queryRuntime=queryRuntime;
				m_outputSequence=outputSequence;
				m_isInit=true;
			}

			/**
			 * Warnings are accepted and discarded, not passed on to the target sequence.
			 */
			public void notify(final Priority priority, final TLException warning) throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"notify(...) not initialized.";
			}

			public QNameTable getNameTable(){
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"getNameTable() not initialized.";
				return m_outputSequence.getNameTable();
			}

			public void storeDocument(final CharArrayReference documentURI) throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeDocument(...) not initialized.";
				m_outputSequence.storeDocument(documentURI);
			}

			public void storeNamespace(final CharArrayReference prefix, final CharArrayReference uri,
				final int depth, final AttributeMarkup markup,final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeNamespace(...) not initialized.";
				m_outputSequence.storeNamespace(prefix,uri,depth,markup,isComplete);
			}

			public void storeAttribute(final CharArrayReference prefix, final QName name,
				final CharArrayReference value, final int depth, final TypeAnnotation annotation,
				final AttributeMarkup markup, final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeAttribute(...) not initialized.";
				// The attribute name passes through the runtime name table's add, and its result,
				// not the incoming QName, is given to the target.
				m_outputSequence.storeAttribute(prefix,m_queryRuntime.getNameTable().add(name),value,depth,
					annotation,markup,isComplete);
			}

			public void storeBinary(final CharArrayReference contentType, final byte[] data,
				final int initialOffset, final int bufferLength, final int depth,
				final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeBinary(...) not initialized.";
				m_outputSequence.storeBinary(contentType,data,initialOffset,bufferLength,depth,isComplete);
			}

			public void storeCData(final CharArrayReference data, final int depth, final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeCData(...) not initialized.";
				m_outputSequence.storeCData(data,depth,isComplete);
			}

			public void storeComment(final CharArrayReference data, final int depth, final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeComment(...) not initialized.";
				m_outputSequence.storeComment(data,depth,isComplete);
			}

			public void storeElement(final CharArrayReference prefix, final QName name, final int depth,
				final ElementAnnotation annotation, final boolean isNil)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeElement(...) not initialized.";
				// Element names are re-interned the same way as attribute names, through the query
				// runtime's table rather than the target's getNameTable.
				m_outputSequence.storeElement(prefix,m_queryRuntime.getNameTable().add(name),depth,annotation,isNil);
			}

			public void storePI(final CharArrayReference target, final CharArrayReference data,
				final int depth, final CharArrayReference wspace, final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storePI(...) not initialized.";
				m_outputSequence.storePI(target,data,depth,wspace,isComplete);
			}

			public void storeText(final CharArrayReference data, final int depth, final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeText(...) not initialized.";
				m_outputSequence.storeText(data,depth,isComplete);
			}

			public void storeWhiteSpace(final CharArrayReference data, final int depth, final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeWhiteSpace(...) not initialized.";
				m_outputSequence.storeWhiteSpace(data,depth,isComplete);
			}

			public void storeXMLDeclaration(final CharArrayReference version, final CharArrayReference enc,
				final CharArrayReference standalone, final CharArrayReference value)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeXMLDeclaration(...) not initialized.";
				m_outputSequence.storeXMLDeclaration(version,enc,standalone,value);
			}

			public void storeDocTypeDeclaration(final CharArrayReference name,final CharArrayReference externalId,
				final CharArrayReference declarations,final DocTypeMarkup markup,final boolean isComplete)
				throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeDocTypeDeclaration(...) not initialized.";
				m_outputSequence.storeDocTypeDeclaration(name,externalId,declarations,markup,isComplete);
			}

			public void storeTypedValue(final TypedValue value) throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"storeTypedValue(...) not initialized.";
				m_outputSequence.storeTypedValue(value);
			}

			public void setComplete() throws TLException{
				assert(m_isInit):
					"InputSequenceDecorator::OutputSequenceProviderImpl::OutputSequenceDecorator:"
					+"setComplete() not initialized.";
				m_outputSequence.setComplete();
			}

			private boolean m_isInit;
			private QueryRuntime m_queryRuntime;
			private OutputSequence m_outputSequence;
		};
	}
}
