/*
 * Per-node part of a scan: it sends the parent's request unchanged to one fixed node and parses
 * that node's reply. Each decoded record is passed to the parent's record handler on the manager's
 * event executor, so handler calls leave the reading thread and their timing depends on that
 * executor. The records are also collected into this message's own set.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.RecordSet;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class ScanChildMessage implements SingleMessage<RecordSet> {
    private final Node node;
    private final MultiMessage<RecordSet> parentMessage;
    private final RecordSet recordSet;
    private final ReactorManager reactors;

    public ScanChildMessage(ReactorManager reactors, Node node, MultiMessage<RecordSet> parentMessage) {
        this.node = node;
        this.parentMessage = parentMessage;
        this.recordSet = new RecordSet();
        this.reactors = reactors;
    }

    @Override
    public MethodID getMethodID() {
        return parentMessage.getMethodID();
    }

    @Override
    public Node getNode(Cluster cluster) {
        return node;
    }

    @Override
    public void write(BytesOut output) {
        // Writes the same bytes as the parent, so every node gets the identical filter and field
        // list.
        parentMessage.write(output);
    }

    @Override
    public RecordSet read(BytesIn input) throws Exception {
        // Reads key and document pairs until the input is exhausted; every call returns the same
        // set, which grows across reads.
        while (input.readRemaining() > 0) {
            KeyRecord keyRecord = new KeyRecord(Deserializer.readString(input), Deserializer.readDocument(input));
            reactors.isolate(()->parentMessage.getRecordHandler().accept(keyRecord.getKey(), keyRecord.getRecord()));
            recordSet.add(keyRecord);
        }
        return recordSet;
    }
}
