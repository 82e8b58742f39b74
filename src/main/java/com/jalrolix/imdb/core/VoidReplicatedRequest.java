/*
 * Sends one void-result message to each node the message names and resolves once every node has
 * replied. Successes count down valueWaiting, every reply counts down remaining, and checkFinish
 * chooses between success and the first recorded failure.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;

import java.util.Iterator;
import java.util.List;

public class VoidReplicatedRequest extends RPC<Void> {

  private final ReplicatedMessage<Void> message;

  private Iterator<Node> nodeIterator;

  private Throwable throwable;

  private int remaining;

  /**
   * Successes still required; a negative wanting is replaced by the node count on first iteration,
   * so then every node must succeed.
   */
  private int valueWaiting;

  public VoidReplicatedRequest(Token token, ReplicatedMessage<Void> message) {
    this(token, message, token.getTimeout());
  }

  public VoidReplicatedRequest(Token token, ReplicatedMessage<Void> message, long timeout) {
    this(token, message, -1, timeout);
  }

  public VoidReplicatedRequest(Token token, ReplicatedMessage<Void> message, int wanting) {
    this(token, message, wanting, token.getTimeout());
  }

  public VoidReplicatedRequest(Token token, ReplicatedMessage<Void> message, int wanting, long timeout) {
    super(token, timeout);
    this.message = message;
    this.valueWaiting = wanting;
  }

  @Override
  Message<Void> getMessage() {
    return message;
  }

  private void initNodeIterator() {
    if (nodeIterator == null) {
      // Reads the inherited cluster field, so it must be set before the first hasNext or next
      // call.
      final List<Node> nodes = message.getNodes(cluster);
      remaining = nodes.size();
      if (valueWaiting < 0) {
        valueWaiting = remaining;
      }
      nodeIterator = nodes.iterator();
    }
  }

  @Override
  public boolean hasNext() {
    initNodeIterator();
    return nodeIterator.hasNext();
  }

  @Override
  public Node next() {
    initNodeIterator();
    return nodeIterator.next();
  }

  @Override
  protected void finishValue(Void value) {
    valueWaiting--;
    checkFinish();
  }

  @Override
  protected void finishException(Throwable ex) {
    if (throwable == null) {
      throwable = ex;
    }
    checkFinish();
  }

  private void checkFinish() {
    if (isDefined()) {
      return;
    }
    // Only the last reply decides: with 3 nodes and wanting 2, replies ok, ok, fail leave
    // valueWaiting at 0, so onValue runs, while ok, fail, fail leave it at 1, so the first failure
    // is reported.
    if (--remaining != 0) {
      return;
    }
    if (valueWaiting <= 0) {
      onValue(null);
    } else {
      if (throwable != null) {
        onException(throwable);
      } else {
        onException(new ClientException(ErrorCode.SOMETHING_WENT_WRONG));
      }
    }
  }
}
