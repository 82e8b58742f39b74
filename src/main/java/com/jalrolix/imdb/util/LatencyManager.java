/*
 * Contract for recording time samples and printing a header and tagged results.
 */
package com.jalrolix.imdb.util;

import java.io.PrintStream;

public interface LatencyManager {
    void add(long time);
    void printHeader(PrintStream stream);
    void printResults(PrintStream stream, String tag);
}
