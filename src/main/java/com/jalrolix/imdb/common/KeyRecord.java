/*
 * Immutable holder of a key and its Record; toString prints both, using the Record's own toString,
 * and neither field is checked for null.
 */
package com.jalrolix.imdb.common;

/**
 * A record with the key it is stored under.
 */
public class KeyRecord {
    private final String key;
    private final Record record;

    public KeyRecord(String key, Record record) {
        this.key = key;
        this.record = record;
    }

    public String getKey() {
        return key;
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public String toString() {
        return "KeyRecord{key=" + key + ", record=" + record + '}';
    }
}
