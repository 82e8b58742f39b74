/*
 * Request that adds delta to a numeric field of one key on every replica the cluster lists for
 * that key. The write method encodes table, key, field name and delta. Each replica's reply is
 * read back as one long. decideFinalResult then reduces the collected replies to the single value
 * that enough of them agree on.
 */
package com.jalrolix.extension.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class IncrementMessage implements ReplicatedMessage<Long> {
    private final String tableName;
    private final String key;
    private final String fieldName;
    private final long delta;
    /**
     * Minimum number of identical replies needed to accept a result. The caller sets it; it is not
     * derived from the node count here.
     */
    private final int majority;

    public IncrementMessage(String tableName, String key, String fieldName, long delta, int majority) {
        this.tableName = tableName;
        this.key = key;
        this.fieldName = fieldName;
        this.delta = delta;
        this.majority = majority;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.INCREMENT;
    }

    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }

    @Override
    public void write(BytesOut out) {
        Serializer.writeString(out, tableName);
        Serializer.writeString(out, key);
        Serializer.writeString(out, fieldName);
        Serializer.writeLong(out, delta);
    }

    @Override
    public Long read(BytesIn in) throws Exception {
        return Deserializer.readLong(in);
    }

    // Picks the most frequent replica result; null unless it was returned by at least a majority
    public Long decideFinalResult(List<Long> results) {
        // Counts each distinct result and takes the entry with the highest count. On a tie, the
        // map's iteration order decides which value wins. For example, with majority 2, results
        // [5, 5, 6] give 5 (count 2), while [5, 6, 7] reach only count 1 and give null. An empty
        // result list also gives null.
        Optional<Map.Entry<Long, Long>> optional
                = results.stream()
                .collect(Collectors.groupingBy(o -> o, Collectors.counting()))
                .entrySet().stream()
                .max(Comparator.comparing(Map.Entry::getValue));
        if (optional.isPresent()) {
            long delta = optional.get().getKey();
            long occurrence = optional.get().getValue();
            return occurrence >= majority ? delta : null;
        } else {
            return null;
        }
    }
}
