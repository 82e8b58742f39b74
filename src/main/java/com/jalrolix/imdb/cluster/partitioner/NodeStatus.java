package com.jalrolix.imdb.cluster.partitioner;

import com.jalrolix.imdb.core.Node;

/**
 * For internal use. This class is used to store the status of a node
 * during the algorithm that determine the new partitionMap.
 *
 */
public class NodeStatus {
	/**
	 * Kept so a node and its address hash stay paired while indices are compared.
	 */
	public final Node node;
	public final long hash;
	/**
	 * True once the node is a replica of the partition being built.
	 */
	public boolean selected;

	public NodeStatus(final Node node, final long hash) {
		this(node, hash, false);
	}

	public NodeStatus(final Node node, final long hash, final boolean selected) {
		this.node = node;
		this.hash = hash;
		this.selected = selected;
	}
}
