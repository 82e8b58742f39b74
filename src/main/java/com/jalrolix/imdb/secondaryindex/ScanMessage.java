/*
 * Builds one scan request to a single node within an already open session. write sends the session
 * id, the command byte and the command id. read decodes the reply, logs its keys and adds every
 * decoded record to the result set shared with the ScanChildSession that built the message.
 * Records therefore reach that set while the reply is read, before the sender's future completes.
 */
package com.jalrolix.imdb.secondaryindex;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;

import java.util.stream.Collectors;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

import org.pmw.tinylog.Logger;

public class ScanMessage implements SingleMessage<ScanResponse> {
    private final Node node;

    private final long sessionId;
    private final ScanCommandName scanCommandName;
    private final int commandId;
    //records received from the server are put here for the Java client
    private final ResultSet<KeyRecord> resultSet;

    /**
     * commandId comes from the child's counter, so successive messages from one child carry 0, 1,
     * 2 and so on.
     */
    ScanMessage(Node node, long sessionId, ScanCommandName scanCommandName, int commandId, ResultSet<KeyRecord> resultSet) {
        this.node = node;
        this.sessionId = sessionId;
        this.scanCommandName = scanCommandName;
        this.commandId = commandId;
        this.resultSet = resultSet;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.SCAN;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return node;
    }

    @Override
    public void write(BytesOut output) {
        // The wire order is a long session id, then one command byte, then an int command id.
        output.writeLong(sessionId);
        output.writeByte(scanCommandName.getValue());
        output.writeInt(commandId);
    }

    @Override
    public ScanResponse read(BytesIn input) throws Exception {
        // The decoded session status is what lets ScanChildSession stop producing at
        // SS_END_OF_SESSION.
        ScanResponse response = Deserializer.readScanResponse(input);

        // Logs at error level on every reply, with the node address and the list of keys received.
        Logger.error("Read from node {} key {}",
                node.getHost().getAddress().toString(),
                response.getKeyRecordList().stream().map(KeyRecord::getKey).collect(Collectors.toList()));

        //Add results into resultSet
        response.getKeyRecordList().forEach(resultSet::add);
        return response;
    }

    private void onRecord(KeyRecord keyRecord) {

    }

}
