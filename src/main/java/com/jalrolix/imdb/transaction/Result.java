/*
 * Collects, for one payload, the results and exceptions returned by the nodes that hold it, in
 * arrival order. A final result and a fast-path flag can also be stored alongside them.
 */
package com.jalrolix.imdb.transaction;

import java.util.ArrayList;
import java.util.List;

class Result<T> {
    private final List<T> results = new ArrayList<>();
    private final List<Throwable> throwables = new ArrayList<>();
    private T finalResult = null;
    private boolean fastPath = false;

    /**
     * Entries keep reply order, so decide functions see them in the order nodes answered.
     */
    boolean addResult(T result) {
        return results.add(result);
    }

    boolean addThrowable(Throwable ex) {
        throwables.add(ex);
        return true;
    }

    void setFinalResult(T finalResult) {
        this.finalResult = finalResult;
    }

    T getFinalResult() {
        return finalResult;
    }

    void setFastPath(boolean fastPath) {
        this.fastPath = fastPath;
    }

    boolean isFastPath() {
        return fastPath;
    }

    /**
     * Returns the live list, so callers see entries added later.
     */
    public List<Throwable> getThrowables() {
        return throwables;
    }

    List<T> getResults() {
        return results;
    }
}
