/*
 * Fits YCSB's OneMeasurementHistogram to LatencyManager. add() turns nanoseconds into
 * microseconds, printHeader names the column, and printResults prints the summary or a
 * placeholder.
 */
package com.jalrolix.imdb.util;

import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import site.ycsb.measurements.OneMeasurementHistogram;

/**
 * Latency samples in nanoseconds kept in a YCSB histogram of microsecond buckets. Each printed
 * result covers the samples added since the one before.
 */
public class LatencyManagerYcsb implements LatencyManager {
    private final String name;
    private final OneMeasurementHistogram histogram;

    public LatencyManagerYcsb(String name, int buckets) {
        this.name = name;
        Properties properties = new Properties();
        properties.setProperty(OneMeasurementHistogram.BUCKETS, String.valueOf(buckets));
        this.histogram = new OneMeasurementHistogram(name, properties);
    }

    @Override
    public void add(long time) {
        // toMicros truncates, so 1,999 ns counts as 1 us; larger values are clamped to
        // Integer.MAX_VALUE before the int cast.
        histogram.measure((int) Math.min(Integer.MAX_VALUE, TimeUnit.NANOSECONDS.toMicros(time)));
    }

    @Override
    public void printHeader(PrintStream stream) {
        stream.println("tag [" + name + " AverageLatency(us)]");
    }

    @Override
    public void printResults(PrintStream stream, String tag) {
        String summary = histogram.getSummary();
        // An empty summary is swapped for a marker, so each interval still prints one line.
        stream.println(tag + " " + (summary.isEmpty() ? "[" + name + " no operations]" : summary));
    }
}
