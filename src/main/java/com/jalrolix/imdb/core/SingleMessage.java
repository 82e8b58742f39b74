/*
 * Message whose payload goes to exactly one node of a cluster.
 */
package com.jalrolix.imdb.core;

public interface SingleMessage<T> extends Message<T>, SinglePayload<T> {

}
