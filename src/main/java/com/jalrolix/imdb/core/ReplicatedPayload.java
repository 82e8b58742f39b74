/*
 * Content that names the list of cluster nodes it must be sent to.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.cluster.Cluster;

import java.util.List;

public interface ReplicatedPayload<T> extends Content<T> {

    List<Node> getNodes(Cluster cluster);
}
