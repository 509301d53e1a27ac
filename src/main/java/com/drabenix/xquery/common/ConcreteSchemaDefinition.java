/*
 * Keeps a schema's node graph as parallel arrays indexed by handle and answers XPath-style axis
 * queries over it by filling a SchemaIterator. Nodes are registered with add and linked with
 * setRoot, addRelationship and addAttribute. calculate then trims the arrays, derives each node's
 * full ancestor and descendant lists and sends parent notifications. postProcess grafts a node
 * under a given root afterwards and extends those lists, so its element path needs calculate to
 * have run first. Each axis getter picks one stored list or handle and passes it to filterNodeSet,
 * which applies the name test.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

public class ConcreteSchemaDefinition extends AbstractSchemaDefinition{
	/*
	 * There is a correspondence to the elements in the super class' storage.  Each
	 * handle has a slot in all the arrays including the super's array
	 *
	 * In each sub array, index 0 holds the number of entries that follow it
	 */

	private int[] m_parents;
	/**
	 * Element children of each handle, filled by addRelationship and postProcess; attributes are
	 * kept apart in m_attributes.
	 */
	private int[][] m_children;
	/**
	 * Attribute handles owned by each handle; addAttribute and postProcess append here and record
	 * the owner in m_parents.
	 */
	private int[][] m_attributes;
	/**
	 * Built by calculate: the parent chain of each handle, nearest parent first, stopping before
	 * handle 0 or INVALID. Null until then.
	 */
	private int[][] m_ancestors;
	/**
	 * Built by calculate: every handle reachable through child lists, each listed once;
	 * postProcess later appends grafted nodes.
	 */
	private int[][] m_descendants;

	/**
	 * Constants
	 */
	private final static int DEFAULT_SUBBUFFER_SIZE=8;
	/**
	 * Marks a missing parent; a parent of handle 0 is also stored as this value in addRelationship
	 * and addAttribute.
	 */
	protected final static int INVALID=-1;

	/**
	 * Starts with 64 slots, all parents INVALID, and each child and attribute list a single count
	 * cell of 0; ancestor and descendant lists stay null until calculate.
	 */
	public ConcreteSchemaDefinition(){
		m_parents=new int[64];
		m_children=new int[64][1];
		m_attributes=new int[64][1];

		for(int i=0;i<m_parents.length;i++){
			m_parents[i]=INVALID;
		}
	}

	public final void getChildNodes(SchemaIterator schemaIterator, QName qName, SchemaComponent schemaComponent, MetaNode base) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::getChildNodes(): schemaIterator is null.";
		assert base != null : "ConcreteSchemaDefinition::getChildNodes(): base is null.";

		// The child axis never includes base itself, hence false.
		filterNodeSet(schemaIterator, m_children[base.getHandle()], qName, schemaComponent, base, false);
	}

	public final void getDescendantNodes(SchemaIterator schemaIterator, QName qName, SchemaComponent schemaComponent, MetaNode base, boolean includeSelf) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::getDescendantNodes(): schemaIterator is null.";
		assert base != null : "ConcreteSchemaDefinition::getDescendantNodes(): base is null.";

		// Reads m_descendants, so calculate must have run; with includeSelf, base itself is also
		// tested against the name.
		filterNodeSet(schemaIterator, m_descendants[base.getHandle()], qName, schemaComponent, base, includeSelf);
	}

	public final void getAncestorNodes(SchemaIterator schemaIterator, QName qName, SchemaComponent schemaComponent, MetaNode base, boolean includeSelf) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::getAncestorNodes(): schemaIterator is null.";
		assert base != null : "ConcreteSchemaDefinition::getAncestorNodes(): base is null.";

		// Reads m_ancestors, which exists only after calculate.
		filterNodeSet(schemaIterator, m_ancestors[base.getHandle()], qName, schemaComponent, base, includeSelf);
	}

	public final void getParentNodes(SchemaIterator schemaIterator,QName qName, SchemaComponent schemaComponent, MetaNode base) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::getParentNodes(): schemaIterator is null.";
		assert base != null : "ConcreteSchemaDefinition::getParentNodes(): base is null.";

		// A node has at most one parent, so the single-handle overload is used. Parent 0 is stored
		// as INVALID, so a top element's parent is read from its meta node; the root's matches nothing.
		int parent = m_parents[base.getHandle()];
		filterNodeSet(schemaIterator, parent == INVALID && base.getParent() == PSEUDO_ROOT ? 0 : parent, qName, schemaComponent, base);
	}

	public final void getAttributeNodes(SchemaIterator schemaIterator, QName qName, SchemaComponent schemaComponent, MetaNode base) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::getAttributeNodes(): schemaIterator is null.";
		assert base != null : "ConcreteSchemaDefinition::getAttributeNodes(): base is null.";

		filterNodeSet(schemaIterator, m_attributes[base.getHandle()], qName, schemaComponent, base, false);
	}

	public final void getSelfNode(SchemaIterator schemaIterator, QName qName, SchemaComponent schemaComponent, MetaNode base) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::getSelfNode(): schemaIterator is null.";
		assert base != null : "ConcreteSchemaDefinition::getSelfNode(): base is null.";

		// The self axis tests base's own handle as a single target.
		filterNodeSet(schemaIterator, base.getHandle(), qName, schemaComponent, base);
	}


	public void calculate() {
		// Trims the node and parent arrays to exactly m_metaNodeCount slots; the copy takes the
		// smaller of the two sizes so it never reads past the old array.
		MetaNode[] oldMetaNodes = m_metaNodes;

		m_metaNodes = new MetaNode[m_metaNodeCount];
		System.arraycopy(oldMetaNodes, 0, m_metaNodes, 0, m_metaNodeCount < oldMetaNodes.length ? m_metaNodeCount:oldMetaNodes.length);

		int[] oldParents = m_parents;

		m_parents = new int[m_metaNodeCount];
		System.arraycopy(oldParents, 0, m_parents, 0, m_metaNodeCount < oldParents.length ? m_metaNodeCount:oldParents.length);

		// refine cuts each child and attribute list to its used length, e.g. {2,7,9,0,0,0,0,0}
		// becomes {2,7,9}.
		m_children=refine(m_children,m_metaNodeCount);
		m_attributes=refine(m_attributes,m_metaNodeCount);

		//Calculate Ancestors
		m_ancestors=new int[m_metaNodeCount][DEFAULT_SUBBUFFER_SIZE];

		// Starts at 1 because handle 0 gets no ancestors; walks m_parents upward, recording
		// nearest parent first. Example: 5 under 3 under 1, whose parent is INVALID, gives
		// {2,3,1,...}.
		for(int i=1;i<m_metaNodeCount;i++){
			int handle=m_metaNodes[i].getHandle();
			int parent=m_parents[handle];
			int[] buffer=m_ancestors[handle];

			for(;parent!=INVALID&&parent!=0;parent=m_parents[parent]){
				buffer[buffer[0]+1]=parent;

				buffer[0]++;

				// Growing right after each write keeps a free cell for the next one: with 8 cells,
				// the seventh entry makes the count 7, 7+1>=8, so the buffer doubles to 16.
				if(buffer[0]+1>=buffer.length){
					m_ancestors[handle]=reallocate(m_ancestors[handle]);
					buffer=m_ancestors[handle];
				}
			}
		}

		//Calculate Descendants
		m_descendants= new int[m_metaNodeCount][DEFAULT_SUBBUFFER_SIZE];

		// Depth-first walk over child lists with an explicit stack, starting from the node's own
		// children; handle 0 is included here, unlike the ancestor pass.
		for(int i=0;i<m_metaNodeCount;i++){
			int handle=m_metaNodes[i].getHandle();
			int[] kids=m_children[handle];
			int[] buffer=m_descendants[handle];
			Stack kidsStack=new Stack();

			kidsStack.push(kids);

			//While we have remaining kids
			while(kidsStack.getSize()!=0){
				kids=(int[])kidsStack.pop();

				int length=kids[0];

				for(int j=1;j<=length;j++){
					// find skips a handle already recorded, so a child reachable along two paths
					// is listed once and its children are not pushed again; a cycle therefore ends
					// the walk instead of looping.
					if(!find(buffer,kids[j])){
						//put kids' kids on the stack
						int[] nextChildren=m_children[kids[j]];

						kidsStack.push(nextChildren);

						//Add current kid as descendant
						buffer[buffer[0]+1]=kids[j];
						buffer[0]++;
						if(buffer[0]+1>=buffer.length){
							m_descendants[handle]=reallocate(m_descendants[handle]);
							buffer=m_descendants[handle];
						}
					}
				}
			}
		}
		/*
		 * Notify each parent of its children and attributes, last node first
		 */

		for(int i=m_metaNodeCount-1;i>0;i--){
			 MetaNode currentMetaNode=m_metaNodes[i];
			 int parentHandle=m_parents[currentMetaNode.getHandle()];

			 if(parentHandle>0){
				 if(currentMetaNode.getNodeType() == 2){
					 m_metaNodes[parentHandle].attributeNotification(m_metaNodeCount,currentMetaNode);
				 }else{
					 m_metaNodes[parentHandle].childNotification(m_metaNodeCount,currentMetaNode);
				 }
			 }

		}
	}

		/**
		 * A negative handle gets the next free number; an explicit handle raises m_metaNodeCount
		 * to handle+1 when needed, e.g. count 4 and handle 9 give count 10, leaving slots 4 to 8
		 * as they were. Returns the handle used.
		 */
		public int add(MetaNode metaNode,int maximumDepth){
			if(metaNode.getHandle()<0){
				metaNode.setHandle(m_metaNodeCount);
				m_metaNodeCount++;
			}

			if(m_metaNodeCount<=metaNode.getHandle()){
				m_metaNodeCount=metaNode.getHandle()+1;
			}

			//Reallocate buffers if needed
			while(metaNode.getHandle()>=m_metaNodes.length){
				reallocateBuffers();
			}

			m_metaNodes[metaNode.getHandle()]=metaNode;

			return metaNode.getHandle();
		}

		public int add(MetaNode metaNode){
			return add(metaNode,0);
		}

	/**
	 * Both handles must already hold meta nodes. A parent of 0 is stored as INVALID, only type 1
	 * nodes join the parent's child list, and the child's meta node parent link is set in every
	 * case.
	 */
	public void addRelationship(int parent, int child) {
		assert child <= m_parents.length && child >= 0  && parent <= m_children.length && parent >= 0 : "ConcreteSchemaDefinition::addRelationship(): parent or child out of range.";

		/*
		 * Set parent
		 */
		m_parents[child]= parent != 0 ? parent:INVALID;

		if( m_metaNodes[child].getNodeType() == 1){
			/*
			 * Only elements go into the parent's child list
  			 */
			addNext(m_children, parent, child);
		}
		m_metaNodes[child].setParent(m_metaNodes[parent]);
	}

	/**
	 * Appends to owner's attribute list first, then records owner as the stored parent, again
	 * turning 0 into INVALID.
	 */
	public void addAttribute(int owner, int attribute) {
		addNext(m_attributes,owner,attribute);

		m_parents[attribute] = owner != 0 ? owner:INVALID;
	}

	/**
	 * Linear scan over every slot, skipping null ones; returns the first node whose name equals
	 * qName, or null when none does.
	 */
	public MetaNode getTerminalNode(QName qName) {
		for(int i=0;i<m_metaNodes.length;i++){
			MetaNode current=m_metaNodes[i];

			if(current != null && current.getName().equals(qName)){
				return current;
			}
		}

		return null;
	}

	/**
	 * Hangs root under handle 0, so its stored parent becomes INVALID and, if it is an element, it
	 * joins handle 0's child list.
	 */
	public void setRoot(int root) {
		addRelationship(0, root);
	}

	/**
	 * Grafts ref under root. Elements get root as stored parent (0 is kept, not turned into
	 * INVALID), join root's child list and take root's whole parent chain as ancestors; other
	 * nodes join root's attribute list. Both paths end by setting ref's meta node parent.
	 */
	public void postProcess(MetaNode root, MetaNode ref) {
		int handle=ref.getHandle();

		assert handle >= 0 && handle < m_metaNodes.length : "ConcreteSchemaDefinition::postProcess(): handle out of range.";

		if(ref.getNodeType() == 1){

			int rootHandle=root.getHandle();

				//Make the parent the root no matter where it is in the metaNodes vector
				m_parents[handle]=rootHandle;

				if(rootHandle!=INVALID){
					//Add child to root's child vector
					int[] rootChildren=m_children[rootHandle];

					// refine leaves child lists exactly full, so growth is checked before writing
					// rather than after.
					if(rootChildren.length<=rootChildren[0]+1){
						m_children[rootHandle]=reallocate(m_children[rootHandle]);
						rootChildren=m_children[rootHandle];
					}
					rootChildren[rootChildren[0]+1]=handle;
					rootChildren[0]++;

					m_metaNodes[rootHandle].childNotification(m_metaNodeCount,ref);
				}

				//Each node up the parent chain is an ancestor of ref and gets ref as a descendant
				int[] buffer=m_ancestors[handle];
				int rootParent=rootHandle;
				int nextParent;

				while(rootParent!=INVALID){
					if(buffer.length<=buffer[0]+1){
						m_ancestors[handle]=reallocate(buffer);
						buffer=m_ancestors[handle];
					}

					buffer[buffer[0]+1]=rootParent;
					buffer[0]++;

					int[] currentDescendants=m_descendants[rootParent];

					if(currentDescendants.length<=currentDescendants[0]+1){
						m_descendants[rootParent]=reallocate(m_descendants[rootParent]);
						currentDescendants=m_descendants[rootParent];
					}
					currentDescendants[currentDescendants[0]+1]=handle;
					currentDescendants[0]++;

					// Each step up the chain also tells the next parent about the current one
					// through childNotification, ending when the parent is INVALID.
					nextParent=m_parents[rootParent];

					if(nextParent!=INVALID){
						m_metaNodes[nextParent].childNotification(m_metaNodeCount,m_metaNodes[rootParent]);
					}

					rootParent=nextParent;
				}//end while
		//Attributes go into the root's attribute array
		}else {
			int rootHandle=root.getHandle();
			// No INVALID check here, so root must carry a real handle or this index fails.
			int[] rootAttributes=m_attributes[rootHandle];

			//Determine the parent
				m_parents[handle]=rootHandle;

			//Add the attribute to the root node's attribute array
				if(rootAttributes.length<=rootAttributes[0]+1){
					m_attributes[rootHandle]=reallocate(rootAttributes);
					rootAttributes=m_attributes[rootHandle];
				}
				rootAttributes[rootAttributes[0]+1]=handle;
				rootAttributes[0]++;

				// Only roots above handle 0 are told about the new attribute.
				if(rootHandle>0){
					m_metaNodes[rootHandle].attributeNotification(m_metaNodeCount,ref);
				}
		}//end else

		ref.setParent(root);
	}/* END postProcess **/

	/**
	 * Fills the iterator with the handles in set (and source when self is set)
	 * whose names match the given name.
	 */
	private void filterNodeSet(SchemaIterator schemaIterator, int[] set, QName name, SchemaComponent schemaComponent, MetaNode source, boolean self) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::filterNodeSet(): schemaIterator is null.";
		assert source != null : "ConcreteSchemaDefinition::filterNodeSet(): source is null.";
		assert set != null : "ConcreteSchemaDefinition::filterNodeSet(): target is null.";
		assert set.length > 0 : "ConcreteSchemaDefinition::filterNodeSet(): target is zero-length.";

		// Every call starts from an emptied iterator aimed at this definition.
		schemaIterator.clear();
		schemaIterator.target(this);

		int length=set[0];

		// A null or ANY name keeps every listed handle, with source appended last when self is
		// set; in the named cases below, source is tested and added before the list.
		if(name!=null && !name.equals(SchemaDefinition.ANY)){
			CharArrayReference namespace=name.getNamespaceURI();
			CharArrayReference localName=name.getLocalName();

			// Only local names are compared, e.g. a test for local name item matches item in any
			// namespace.
			if(name.isAnyNamespace()){
				if(self && source.getName().getLocalName().equals(localName)) {
					schemaIterator.include(source.getHandle());
				}

				for(int i=1; i<=length; i++){
					MetaNode node=m_metaNodes[set[i]];
					if(localName.equals(node.getName().getLocalName())){
						schemaIterator.include(set[i]);
					}
				}
			}else if(name.isAnyLocalName()){
				// Only namespaces are compared; two null namespaces count as equal.
				if(self){
					CharArrayReference nsSelf=source.getName().getNamespaceURI();

					if(nsSelf==null && namespace==null){
						schemaIterator.include(source.getHandle());
					}else if (nsSelf!=null && nsSelf.equals(namespace)){
						schemaIterator.include(source.getHandle());
					}
				}

				for(int i=1; i<=length; i++){
					MetaNode node=m_metaNodes[set[i]];

					CharArrayReference nsCompare=node.getName().getNamespaceURI();

					if(namespace==null && nsCompare==null){
						schemaIterator.include(set[i]);
					}else if (namespace!=null && namespace.equals(nsCompare)){
						schemaIterator.include(set[i]);
					}
				}
			}else{
				if(self && source.getName().equals(name)){
					schemaIterator.include(source.getHandle());
				}

				for(int i=1; i<=length; i++){
					MetaNode node=m_metaNodes[set[i]];

					if(name.equals(node.getName())){
						schemaIterator.include(set[i]);
					}
				}
			}
		}else{
			for(int i=1; i<=length; i++){
				schemaIterator.include(set[i]);
			}

			if(self){
				schemaIterator.include(source.getHandle());
			}
		}
	}/* End filterNodeSet **/

	private void filterNodeSet(SchemaIterator schemaIterator, int target, QName name, SchemaComponent resultComponent, MetaNode source) {
		assert schemaIterator != null : "ConcreteSchemaDefinition::filterNodeSet(): schemaIterator is null.";
		assert source != null : "ConcreteSchemaDefinition::filterNodeSet(): source is null.";

		schemaIterator.clear();
		schemaIterator.target(this);

		// An INVALID target leaves the iterator empty, which is how a node with no stored parent
		// yields nothing on the parent axis.
		if(target==INVALID){
			return;
		}

		// Wildcards are detected by a leading '*' in the namespace or local name rather than
		// through isAnyNamespace and isAnyLocalName as in the list form.
		if(name!=null && !name.equals(SchemaDefinition.ANY)){
			CharArrayReference namespace=name.getNamespaceURI();
			CharArrayReference localName=name.getLocalName();

			//A '*' namespace or local name matches any
			if(namespace!=null && namespace.charAt(0)=='*'){
				MetaNode node=m_metaNodes[target];
				if(localName.equals(node.getName().getLocalName())){
					schemaIterator.include(target);
				}
			}else if(localName.charAt(0)=='*'){
				MetaNode node=m_metaNodes[target];

				CharArrayReference nsCompare=node.getName().getNamespaceURI();

				if(namespace==null && nsCompare==null){
					schemaIterator.include(target);
				}else if (namespace!=null && namespace.equals(nsCompare)){
					schemaIterator.include(target);
				}
			}else{
				if(name.equals(m_metaNodes[target].getName())){
					schemaIterator.include(target);
				}
			}
		}else{
			schemaIterator.include(target);
		}
	}/* End filterNodeSet **/

	/**
	 * Reallocates all internal buffers of size "length" to the "length"<<1
	 */
	private void reallocateBuffers(){
		// Every parallel array is resized to twice the current m_metaNodes length; new slots get
		// INVALID parents and fresh 8-cell lists with count 0.
		MetaNode[] oldMetaNodes=m_metaNodes;
		int[] oldParents=m_parents;

		int[][] oldChildren=m_children;
		int[][] oldAttributes=m_attributes;

		int[][] oldAncestors=m_ancestors;
		int[][] oldDescendants=m_descendants;

		int newLength=oldMetaNodes.length<<1;

		m_metaNodes=new MetaNode[newLength];
		m_parents=new int[newLength];
		m_children=new int[newLength][];
		m_attributes=new int[newLength][];

		//Ancestors and descendants only exist once calculated
		if(m_ancestors!=null){
			m_ancestors =new int[newLength][];

			System.arraycopy(oldAncestors,0,m_ancestors,0,oldAncestors.length);

			for(int i=oldMetaNodes.length;i<newLength;i++){
				m_ancestors[i]=new int[DEFAULT_SUBBUFFER_SIZE];
			}//endfor
		}

		if(m_descendants!=null){
			m_descendants=new int[newLength][];

			System.arraycopy(oldDescendants,0,m_descendants,0,oldDescendants.length);

			for(int i=oldMetaNodes.length;i<newLength;i++){
				m_descendants[i]=new int[DEFAULT_SUBBUFFER_SIZE];
			}//endfor
		}

		//Copy old values into refs
		System.arraycopy(oldMetaNodes,0,m_metaNodes,0,oldMetaNodes.length);
		System.arraycopy(oldParents,0,m_parents,0,oldMetaNodes.length);

		//Set the extension
		for(int i=oldParents.length;i<m_parents.length;i++){
			m_parents[i]=INVALID;
		}

		//Reinitialize the sub arrays
		System.arraycopy(oldChildren,0,m_children,0,oldChildren.length);
		System.arraycopy(oldAttributes,0,m_attributes,0,oldAttributes.length);

		for(int i=oldMetaNodes.length;i<newLength;i++){
			m_children[i]=new int[DEFAULT_SUBBUFFER_SIZE];
			m_attributes[i]=new int[DEFAULT_SUBBUFFER_SIZE];
		}
	}/* End reallocateBuffers **/

	/**
	 * Appends value to the sub array at index, doubling it when full.
	 */
	private void addNext(int[][] source, int index, int value){

		// Example: the constructor's one-cell lists grow to 2 on the first append, then 4 on the
		// second, then 8 on the fourth.
		int subArray[] = source[index];
		int nextOffset = subArray[0]+1;

		if(nextOffset >=subArray.length){
			source[index] = new int[subArray.length<<1];
			System.arraycopy(subArray,0,source[index],0,subArray.length);
			subArray = source[index];
		}

		subArray[nextOffset] = value;
		subArray[0]++;
	}

	/**
	 * Copies the first length sub arrays, each trimmed to its used entries.
	 */
	private int[][] refine(int[][] source, int length){
		int[][] newBuffer=new int[length][];

		for(int i=0;i<length;i++){

			int[] subBuffer=source[i];

			// Slots never filled become a lone count cell of 0, so later reads see an empty list.
			if(subBuffer==null){
				newBuffer[i]=new int[1];
			}else{
				int newLength=source[i][0]+1;

				newBuffer[i]=new int[newLength];

				System.arraycopy(subBuffer,0,newBuffer[i],0,newLength);
			}
		}//end for

		return newBuffer;
	}/* End refine **/

	/**
	 * Reallocate target buffer to twice its size.
	 */
	private int[] reallocate(int[] buffer){
		int newLength=buffer.length<<1;
		int[] newBuffer=new int[newLength];

		System.arraycopy(buffer,0,newBuffer,0,buffer.length);

		return newBuffer;
	}/* End Reallocate **/

	/**
	 * Tells whether value is among the used entries of array.
	 */
	private boolean find(int[] array,int value){

		// Only used entries are checked, so stale cells past the count never match; cost grows
		// linearly with the list length.
		int length=array[0];

		for(int i=1;i<=length;i++){
			if(array[i]==value){
				return true;
			}
		}

		return false;
	}/* End find **/
}/* End ConcreteSchemaDefinition **/
