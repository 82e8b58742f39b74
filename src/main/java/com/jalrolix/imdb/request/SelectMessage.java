/*
 * Reads selected fields of one keyed record and settles replies from several replicas by a version
 * vote. write sends the table name, the key and the field names. read decodes each reply as a
 * versioned document inside a SelectResponse. decideFinalResult then returns the first reply whose
 * version has appeared at least majority times. The vote tally is kept in a per-thread map that
 * all instances share, so votes on different threads do not mix.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import io.netty.util.concurrent.FastThreadLocal;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;
import java.util.Map;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class SelectMessage implements ReplicatedMessage<SelectResponse>, SingleMessage<SelectResponse> {
    private final String tableName;
    private final String key;
    private final List<String> fields;
    /**
     * Holds one reusable map per thread, created on that thread's first get. Clearing it at each
     * vote avoids building a new map for every read.
     */
    private final static FastThreadLocal<Map<Long, Integer>> localVersionMap = new FastThreadLocal<Map<Long, Integer>>() {
        @Override
        protected Map<Long, Integer> initialValue() throws Exception {
            return new Long2IntOpenHashMap();
        }
    };
    /**
     * The number of replies with the same version needed to accept a result. It is set once in the
     * constructor.
     */
    private final int majority;

    public SelectMessage(String tableName, String key, List<String> fieldNameList, int majority) {
        this.tableName = tableName;
        this.key = key;
        this.fields = fieldNameList;
        this.majority = majority;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.SELECT;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, key);
        Serializer.writeStringList(output, fields);
    }

    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }

    @Override
    public SelectResponse read(BytesIn input) throws Exception {
        // The version is taken from the decoded record through SelectResponse's one-argument
        // constructor.
        return new SelectResponse(Deserializer.readDocumentWithVersion(input));
    }

    public SelectResponse decideFinalResult(List<SelectResponse> results) {
        return getSelectFinalResult(results, majority);
    }

    /**
     * Counts versions in list order and stops at the first one that reaches majority. Example with
     * majority 2 and versions 5, 7, 5: version 5 reaches count 1, then 7 reaches 1, and the third
     * reply brings 5 to 2, so that reply is returned. An empty list, or a list where no version
     * reaches majority, returns null. With majority 1 or less, the first reply wins.
     */
    public static SelectResponse getSelectFinalResult(List<SelectResponse> results, int majority) {
        Map<Long, Integer> map = localVersionMap.get();
        // Clears the counts left over from the previous vote on this thread.
        map.clear();
        for (SelectResponse response : results) {
            long version = response.getVersion();
            int count = map.getOrDefault(version, 0);
            if (++count >= majority) {
                return response;
            } else {
                map.put(version, count);
            }
        }

        return null;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SelectMessage{");
        sb.append("key='").append(key).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getNodes(key).get(0);
    }
}
