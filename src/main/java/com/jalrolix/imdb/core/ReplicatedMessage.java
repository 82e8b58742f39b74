/*
 * Message whose payload goes to several nodes of a cluster.
 */
package com.jalrolix.imdb.core;

public interface ReplicatedMessage<T> extends Message<T>, ReplicatedPayload<T> {

}
