package com.drabenix.xquery.update;

/**
 * Decides per node, from its index, type, depth and completeness, whether NodeCaptureSequence
 * keeps it.
 */
public interface NodeFilter
{
	/**
	 * Returns true if the given node should be captured.
	 */
	public boolean filter(int nodeIndex, int nodeType, int depth, boolean complete);

	/**
	 * Filter that enables capture of all nodes in the sequence.
	 */
	public static NodeFilter ALL_FILTER = new NodeFilter()
	{
		public boolean filter(int nodeIndex, int nodeType, int depth, boolean complete)
		{
			return true;
		}
	};

	/**
	 * Filter that enables capture of complete nodes only.
	 */
	public static NodeFilter COMPLETE_FILTER = new NodeFilter()
	{
		public boolean filter(int nodeIndex, int nodeType, int depth, boolean complete)
		{
			// Partial nodes are dropped; elements and document-level items are still passed as
			// complete by the caller.
			return complete;
		}
	};	
}
