package com.jalrolix.common.timer;

/**
 * Callback that receives the timer it was scheduled on.
 */
public interface Task {

    /**
     * 回调
     * 
     * @param timer 定时器
     */
    void run(Timer timer);
}
