package com.jalrolix.imdb.cluster.partitioner;

import com.jalrolix.common.hasher.LongHashFunction;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.Node;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;

/**
 * 
 *         This class allows this application to use Nodes object
 *         partitions instead of directly using Node object in order to: - control
 *         the data/hashCode distribution among nodes uniformly - keep the
 *         information (data/hashCode) about nodes unchanged when there are some
 *         nodes are added into or removed from the cluster.
 * 
 *         Number of partitions: 4096 => number of partition bits = 12
 */
public class HashingPartitioner implements Partitioner {

	/**
	 * Declared before the static block below, which calls it. Static fields initialize in text
	 * order, so moving this line after the block would leave it null there.
	 */
	private static LongHashFunction hasher = LongHashFunction.FarmHash();

	/**
	 * 1 << 12 = 4096 partitions.
	 */
	private static final int NUM_OF_PARTITIONS = 1 << getNumBitsPartition();
	/**
	 * Despite the name, this is a right-shift count: 64 - 12 = 52, so the top 12 bits of a key
	 * hash choose the partition.
	 */
	private static final int PARTITION_MASK = 64 - getNumBitsPartition();
	/**
	 * For each replica slot, every free node is compared against 21 points along the partition's
	 * own hash sequence.
	 */
	private static final int PROBE_COUNT = 21;

	protected final AtomicReferenceArray<List<Node>> partitionMap = new AtomicReferenceArray<>(NUM_OF_PARTITIONS);

	private static final long[] partitionHash1 = new long[NUM_OF_PARTITIONS];
	private static final long[] partitionHash2 = new long[NUM_OF_PARTITIONS];
	static {
		for (int i = 0; i < NUM_OF_PARTITIONS; i++) {
			long hash = hash1(i);
			partitionHash1[i] = hash;
			partitionHash2[i] = hash2(hash);
		}
	}

	private static long hash1(long i) {
		// For any i below 4096, i >> 47 is 0, so this hashes i itself.
		return hasher.hash64(i ^ (i >> 47));
	}

	private static long hash2(long i) {
		return hasher.hash64(i);
	}

	/**
	 * Keyed on host string and port, so placement follows the address, not the node's position in
	 * the list.
	 */
	private static long hash(Host host) {
		InetSocketAddress address = host.getAddress();
		String hostString = address.getHostString() + ":" + address.getPort();
		return hasher.hash64(hostString);
	}

	static int getNumBitsPartition() {
		return 12;
	}

	/**
	 * get the partition that the given key belong to
	 *
	 * @param hash
	 * @return the partition
	 */
	private int getPartition(long hash) {
		// The shift leaves the top 12 bits, so the result is always 0..4095; a hash whose top bits
		// are 0xABC maps to partition 2748.
		return (int) ((hash >>> PARTITION_MASK) & 0xFFFF);
	}

	/**
	 * Returns the unselected node whose hash is nearest to any of the 21 probe points; the minimum
	 * is kept across all probes. On a tie the lower index wins. If every node is already selected,
	 * 0 is returned.
	 */
	private final int getNodeIndex(int partID, NodeStatus[] nodeStatuses) {
		long minDistance = Long.MAX_VALUE;
		int currentID = 0;
		long hash = partitionHash1[partID];
		for (int probe = 0; probe < PROBE_COUNT; probe++) {
			for (int nodeID = 0; nodeID < nodeStatuses.length; nodeID++) {
				NodeStatus nodeStatus = nodeStatuses[nodeID];
				if (!nodeStatus.selected) {
					long distance = Math.abs(nodeStatus.hash - hash);
					if (distance < minDistance) {
						minDistance = distance;
						currentID = nodeID;
					}
				}
			}
			// Next probe point: start + k * step, wrapping on overflow.
			hash += partitionHash2[partID];
		}
		return currentID;
	}

	/**
	 * Rebuilds every partition's replica list as a new list, so a list already handed out stays as
	 * it was. The nearest node comes first, and a node never appears twice in one partition. An
	 * empty node list or replicationFactor <= 0 leaves every list empty.
	 */
	public void buildPartitionMap(List<Node> nodes, int replicationFactor) {
		NodeStatus[] nodeStatuses = new NodeStatus[nodes.size()];
		for (int i = 0; i < nodeStatuses.length; i++) {
			Node node = nodes.get(i);
			nodeStatuses[i] = new NodeStatus(node, hash(node.getHost()));
		}
		for (int partID = 0; partID < NUM_OF_PARTITIONS; partID++) {
			// Selection flags only exclude nodes within one partition, so they are cleared before
			// each partition.
			for (NodeStatus nodeStatus : nodeStatuses) {
				nodeStatus.selected = false;
			}
			List<Node> nodeArray = new ArrayList<>();
			// Capped at the node count, so getNodeIndex always finds an unselected node.
			for (int repID = 0; repID < Math.min(nodes.size(), replicationFactor); repID++) {
				int nodeID = getNodeIndex(partID, nodeStatuses);
				nodeArray.add(repID, nodes.get(nodeID));
				nodeStatuses[nodeID].selected = true;
			}
			partitionMap.set(partID, nodeArray);
		}
	}

	/**
	 * get the the nodes where store the given key
	 *
	 * @param key
	 * @return the nodes where store the given key
	 */
	public final List<Node> getReplicas(String key) {
		// The trace branch logs the replica hosts; both branches return the same lists.
		if (Configuration.LOG_LEVEL == Level.TRACE) {
			List<Node> nodes = getReplicas(hasher.hash64(key));
			Logger.trace("The key: \"{}\" is processed by nodes: {}", key,
					nodes.stream().map(Node::getHost).collect(Collectors.toList()));
			return nodes;
		} else {
			return getReplicas(hasher.hash64(key));
		}
	}

	/**
	 * get the the nodes where store the given key
	 *
	 * @param hash - hashCode of the given key
	 * @return the nodes where store the given key
	 */
	public final List<Node> getReplicas(long hash) {
		int partitionID = getPartition(hash);
		// Returns null for every key until buildPartitionMap has run once.
		return partitionMap.get(partitionID);
	}
}
