/*
 * Collects KeyRecords in insertion order; addAll appends another set's records after this set's.
 * getListRecords returns the live list, so changes made through it show up here.
 */
package com.jalrolix.imdb.common;

import java.util.ArrayList;
import java.util.List;

public class RecordSet {
    private List<KeyRecord> listRecords = new ArrayList<>();

    public List<KeyRecord> getListRecords() {
        return listRecords;
    }

    public void addAll(RecordSet secondSet) {
        this.listRecords.addAll(secondSet.getListRecords());
    }

    public void add(KeyRecord keyRecord) {
        this.listRecords.add(keyRecord);
    }

    public void clear() {
        this.listRecords.clear();
    }
}
