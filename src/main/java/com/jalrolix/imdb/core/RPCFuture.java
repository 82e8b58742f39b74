/*
 * send starts the work; onValue and onException deliver its outcome.
 */
package com.jalrolix.imdb.core;

import io.trane.future.Future;

public interface RPCFuture<T> {
  Future <T> send();

  void onValue(T value);

  void onException(Throwable ex);
}
