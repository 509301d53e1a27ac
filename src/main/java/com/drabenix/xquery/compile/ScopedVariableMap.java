package com.drabenix.xquery.compile;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;

import java.util.Iterator;

/**
 * This class maintains a simple hash map that use global unique Ids from the QName (variable name) objects to index the
 * table. A variable value can be re-bound without unbinding it first. Each time it gets re-bound, the chain of values
 * grows for that variable. If the variable is unbound, the previous value is restored, thus using the stack model of
 * scoping.
 *
 */
public class ScopedVariableMap { 
	//The default starting size of the table, once it reaches full capacity, it will expand by the same increment.
	private static final int DEFAULT_INITIAL_SIZE = 64;
	//An array of Entry references, each index aligns with a global unique Id as returned
	//by the QName.getUniqueId() method.
	private Entry[] m_entries;
	/**
	 * Shared cursor of the globals iterator; a second globalsIterator() call resets the first.
	 */
	private BitVector.Iterator m_iterator;
	private BitVector m_globals;
	/**
	 * Next global variable to be returned; null marks the end.
	 */
	private Variable m_nextDVE;
	

	/**
	 * Initialize the internal elements ot this map.
	 */
	public ScopedVariableMap() {
		super();
		m_entries= new Entry[DEFAULT_INITIAL_SIZE];
		m_globals= new BitVector(DEFAULT_INITIAL_SIZE);
	}


	/**
	 * Bind and accessible globallly. 
	 * @param variable An variable that contains a name and expression to associate.
	 */
	void globalBind(Variable variable) {
		// The global flag is set before binding, so it stays set even after the variable is later
		// unbound.
		m_globals.set(variable.getName().getUniqueId());
		bind(variable);
	}
	
	/**
	 * Bind a variable term and expression to the scope of this map.
	 * @param name A variable term to associate with the expression.
	 * @param expression An expression that is bound by the name.
	 */
	void bind(QName name, Sequence expression) {
		bind(new InternalVariable(name, expression));
	}


	/**
	 * Bind a variable term and expression to the scope of this map.
	 * @param variable An variable that contains a name and expression to associate.
	 */
	public void bind(Variable variable) {
		assert( variable != null ) : "ScopedVariableMap::bind(): variable is null.";
		
		//The uniqueId of this object's name maps to the index of the internal table that stores
		//chains of values for it.
		int entryIndex= variable.getName().getUniqueId();
		
		// Grows to the larger of old length + 64 and id + 1. Example: length 64, id 200 gives 201;
		// id 70 gives 128.
		if (entryIndex >= m_entries.length) {
			int proposedSize = m_entries.length + DEFAULT_INITIAL_SIZE;
   			int newSize = (entryIndex >= proposedSize ? entryIndex + 1 : proposedSize);
   			Entry[] entries = new Entry[newSize];
   			System.arraycopy(m_entries, 0, entries, 0, m_entries.length);
   			m_entries = entries;
		}
		
		//If the current entry in the list is not null, add the new value, to the head of the list. This way
		//unbinding only removes the head of the list...
		if( m_entries[entryIndex] != null ) {
			// A new head shadows the earlier binding without removing it; unbind restores it.
			Entry entry= new Entry(variable);		
			entry.m_next= m_entries[entryIndex];
			m_entries[entryIndex]= entry;
		}
		//If the current list is empty, create a new head...
		else {
			m_entries[entryIndex]= new Entry(variable);
		}
		
	}


	/**
	 * Unbinds the head of the chain list attached to a variable.
	 * @param name QName of the variable to unbind.
	 */
	public void unbind(QName name) {
		assert( name != null ) : "ScopedVariableMap::unbind(): name is null.";
		int uniqueId= name.getUniqueId();
		// Unbinding a name with no binding, or whose id is past the table, fails here.
		assert( m_entries[uniqueId] != null ) : "ScopedVariableMap::unbind(): no variable bound.";
		Entry inScope= m_entries[uniqueId].m_next;
		// The removed entry is detached so it keeps no chain alive.
		m_entries[uniqueId].m_next= null;
		m_entries[uniqueId]= inScope;
	}


	/**
	 * Get the bound value of the given variable name.
	 * @param name The name of the variable to locate and retrieve a bound value from.
	 * @return The current bound value of the given name, or null if its not bound to anything.
	 */
	public Variable getBinding(QName name) {
		assert( name != null ) : "ScopedVariableMap::getBinding(): name is null.";
		int uniqueId= name.getUniqueId();
		// Ids past the table end mean never bound, so null is returned instead of throwing.
		Entry entry= (uniqueId < m_entries.length) ? m_entries[uniqueId] : null;
		return entry != null ? entry.m_expression : null;
	}

	
	/**
	 * Get an Iterator over the bindings of a variable, starting with the last/current binding.
	 * @param name The name of the variable to locate and retrieve a bound value from.
	 * @return An Iterator over the bindings; it has no elements if there are no bindings.
	 */
	public final Iterator getBindings(QName name) {
		assert( name != null ) : "ScopedVariableMap::getBinding(): name is null.";
		int uniqueId= name.getUniqueId();
		Entry entry= (uniqueId < m_entries.length) ? m_entries[uniqueId] : null;
		// Iteration goes from the newest binding to the oldest.
		return new EntryIterator(entry);
	}
	
	
	public Iterator globalsIterator() {
		m_iterator= m_globals.iterator();
		return new GVEIterator();
	}
	
	
	//Simple nested class for wrapping a single mapping expression in a linked list format. This is used to implement
	//rebinding and unbinding of variable expressions that are in a given scope.
	private final static class Entry {
		private Variable m_expression;
		private Entry m_next;
		
		private Entry(Variable expression) {
			m_expression= expression;
			m_next= null;
		}
		
		public String toString() {
			String ret = m_next == null ? "Last " : "";
			return ret + m_expression.getName().toString();
		}
	}
	
	private final static class EntryIterator implements Iterator {
		protected Entry m_entry;

		EntryIterator(Entry entry) {
			m_entry = entry;
		}

		public boolean hasNext() {
			return (m_entry != null);
		}

		public Object next() {
			Object ret = null;

			if (m_entry != null) {
				ret = m_entry.m_expression;
				m_entry = m_entry.m_next;
			}

			return ret;
		}

		public void remove() {
		}
	}
	
	class GVEIterator implements Iterator {
		/**
		 * Iterator over the globally bound variables; primes the first element.
		 */
		public GVEIterator() {
			// The constructor primes m_nextDVE, discarding the initially null value.
			next();
		}

		public boolean hasNext() {
			return (m_nextDVE != null);
		}

		public Object next() {
			Variable ret = m_nextDVE;
			int next = m_iterator.next();
			while (-1 != next && m_entries[next] == null) {
				next = m_iterator.next();
			}
			// -1 from the bit iterator marks the end; set bits whose entry is unbound are skipped.
			m_nextDVE = (-1 != next) ? m_entries[next].m_expression : null;
			return ret;
		}

		public void remove() {
			assert( false ) : "ScopedVariableMap::remove(): not allowed.";
		}
	}
}
