/*
 * Pairs a record with the version that SelectMessage uses for its replica vote. The version is
 * either passed in directly or read from the record.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.common.Record;

public class SelectResponse {
    private final Record record;
    private final long version;

    public SelectResponse(Record record, long version) {
        this.record = record;
        this.version = version;
    }

    /**
     * Reads the version from the record, so the record must not be null here. The two-argument
     * constructor allows a version that differs from the record's own.
     */
    public SelectResponse(Record record) {
        this.record = record;
        this.version = record.getVersion();
    }

    public Record getRecord() {
        return record;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SelectResponse{");
        sb.append("record=").append(record);
        sb.append(", version=").append(version);
        sb.append('}');
        return sb.toString();
    }
}
