package com.jalrolix.common.timer;

/**
 * Lets callers read nanoseconds through a replaceable source rather than System.nanoTime directly.
 */
public interface NanoClock {

    /**
     * 返回纳秒数
     * 
     * @return 纳秒数
     */
    long nanoTime();
}
