/*
 * Scan sent to every node of the cluster. It writes a filter followed by the requested field
 * names, and reads back a stream of key and document pairs. Each decoded pair goes straight to the
 * caller's record handler on the reading thread and is also kept in a single result set that this
 * message owns.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.common.RecordSet;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;
import java.util.function.BiConsumer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class ScanMessage implements MultiMessage<RecordSet> {
    private final Filter filter;
    private final RecordSet recordSet;
    private final BiConsumer<String, Record> recordHandler;
    private final List<String> fields;

    public ScanMessage(Filter filter, List<String> fieldNameList, BiConsumer<String, Record> recordHandler) {
        this.filter = filter;
        this.recordSet = new RecordSet();
        this.recordHandler = recordHandler;
        this.fields = fieldNameList;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.SCAN;
    }

    @Override
    public List<Node> getNodes(Cluster cluster) {
        // Every node the cluster currently lists receives the scan.
        return cluster.getAllNodes();
    }

    @Override
    public void write(BytesOut output) {
        // The field list follows the filter; ScanChildMessage writes this exact layout by
        // delegating here.
        filter.write(output);
        Serializer.writeStringList(output, fields);
    }

    @Override
    public RecordSet read(BytesIn input) throws Exception {
        // The handler runs before the pair is stored, and every call returns the same set, so
        // repeated reads add to it.
        while (input.readRemaining() > 0) {
            KeyRecord keyRecord = new KeyRecord(Deserializer.readString(input), Deserializer.readDocument(input));
            onRecord(keyRecord);
            recordSet.add(keyRecord);
        }
        return recordSet;
    }

    @Override
    public BiConsumer<String, Record> getRecordHandler() {
        return recordHandler;
    }

    void onRecord(KeyRecord keyRecord) {
        recordHandler.accept(keyRecord.getKey(), keyRecord.getRecord());
    }
}
