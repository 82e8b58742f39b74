/*
 * Abstract token pool: callers take a token with acquire and hand it back with release, and
 * capacity reports the configured size. The factories pick either the blocking version or the
 * polling multi-producer multi-consumer version.
 */
package com.jalrolix.imdb.throttle;

public abstract class Throttler<T> {

  public abstract T acquire() throws Exception;

  public abstract void release(T value);

  public abstract int capacity();

  public static <T> Throttler<T> newBlockingThrottler() {
    return new BlockingThrottler<>();
  }

  public static <T> Throttler<T> newBlockingThrottler(final int size) {
    return new BlockingThrottler<>(size);
  }

  public static <T> Throttler<T> newMPMCThrotter() {
    return new MPMCThrottler<>();
  }

  public static <T> Throttler<T> newMPMCThrotter(final int size) {
    return new MPMCThrottler<>(size);
  }
}
