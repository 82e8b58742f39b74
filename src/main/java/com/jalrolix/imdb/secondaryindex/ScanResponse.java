package com.jalrolix.imdb.secondaryindex;

import com.jalrolix.imdb.common.KeyRecord;

import java.util.List;

/**
 * A high level abstraction of a Scan Response
 */
public class ScanResponse {
    private final List<KeyRecord> keyRecordList;
    //check if the server reach the end of all the data stored in the node.
    private final ScanSessionStatus sessionStatus;

    /**
     * The list is kept as passed; its records were already added to the result set when the reply
     * was read.
     */
    public ScanResponse(List<KeyRecord> keyRecordList, ScanSessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
        this.keyRecordList = keyRecordList;
    }

    public List<KeyRecord> getKeyRecordList() {
        return keyRecordList;
    }

    public ScanSessionStatus getSessionStatus() {
        return sessionStatus;
    }

    @Override
    public String toString() {
        return "ScanResponse{" +
                "keyRecordList=" + keyRecordList +
                ", sessionStatus=" + sessionStatus +
                '}';
    }
}
