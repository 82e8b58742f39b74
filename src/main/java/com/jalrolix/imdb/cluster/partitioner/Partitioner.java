package com.jalrolix.imdb.cluster.partitioner;

import com.jalrolix.imdb.core.Node;

import java.util.List;

/**
 * 
 *         This interface is used to find out where the data will actually be
 *         stored among cluster nodes.
 */

public interface Partitioner {

	/**
	 * Hashes the key, then looks up its replica list.
	 */
	List<Node> getReplicas(String key);

	/**
	 * Lookup by an already computed 64-bit key hash.
	 */
	List<Node> getReplicas(long hash);

	/**
	 * Replaces the replica list of every partition.
	 */
	void buildPartitionMap(List<Node> nodes, int replicationFactor);

}
