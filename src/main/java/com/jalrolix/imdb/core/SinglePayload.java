/*
 * Content that picks the one cluster node it must be sent to.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.cluster.Cluster;

public interface SinglePayload<T> extends Content<T> {

    Node getNode(Cluster cluster);
}
