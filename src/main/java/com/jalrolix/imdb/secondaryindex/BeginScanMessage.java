package com.jalrolix.imdb.secondaryindex;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

/**
 * A message for starting a scan session
 * When sent, the server opens a scan session and returns a session id
 * <p>
 * The scan session id can be used to continue the scan
 */
public class BeginScanMessage implements SingleMessage<BeginScanResponse> {

    private final Node node;
    private final Filter filter;
    private final List<String> fieldNameList;
    /**
     * The maximum number of records to send each time a client asks for it
     */
    private final int maxRecord;

    public BeginScanMessage(Node node,
                            Filter filter,
                            List<String> fieldNameList,
                            int maxRecord) {
        this.node = node;
        this.filter = filter;
        this.fieldNameList = fieldNameList;
        this.maxRecord = maxRecord;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.BEGIN_SCAN;
    }

    /**
     * The target is the node fixed at construction; the cluster argument is ignored.
     */
    @Override
    public Node getNode(Cluster cluster) {
        return node;
    }

    /**
     * The wire layout is filter, then field name list, then maxRecord as an int. Reordering these
     * writes changes the request body.
     */
    @Override
    public void write(BytesOut output) {
        filter.write(output);
        Serializer.writeStringList(output, fieldNameList);
        output.writeInt(maxRecord);
    }

    /**
     * The reply body is a single long, the session id that later scan requests carry.
     */
    @Override
    public BeginScanResponse read(BytesIn input) throws Exception {
        return new BeginScanResponse(input.readLong());
    }
}
