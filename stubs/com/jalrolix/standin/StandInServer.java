/*
 * Stand-in for the database server, which cannot be had here: one process serving the nodes of a
 * small cluster on consecutive ports of 127.0.0.1. It keeps records per node and the catalog
 * (tables, indexes), users, roles and tokens per cluster, and does the real work on what it is
 * sent. There is no replication between nodes: a node stores only what the client sends to it.
 */
package com.jalrolix.standin;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.util.EncodeDecoderType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer implements AutoCloseable {
    final int replication;
    final boolean security;
    /**
     * Field values are JSON text (the client's encoder=json), else CBOR.
     */
    final boolean json;
    final Security users;
    /**
     * Secondary host groups that XDR_INFO reports, as lists of ports.
     */
    final List<List<Integer>> secondaryGroups;
    final Set<String> tables = ConcurrentHashMap.newKeySet();
    /**
     * Table name to indexed field name to its ValueType code.
     */
    final Map<String, Map<String, Byte>> indexes = new ConcurrentHashMap<>();
    private final List<StandInNode> nodes = new ArrayList<>();
    private volatile long term = 1;
    private volatile long index = 1;

    public StandInServer(int port, int nodeCount, int replication, boolean security, int tokenSeconds,
                         List<List<Integer>> secondaryGroups, boolean json) throws IOException {
        this.replication = replication;
        this.security = security;
        this.json = json;
        this.users = new Security(tokenSeconds);
        this.secondaryGroups = secondaryGroups;
        try {
            for (int i = 0; i < nodeCount; i++)
                nodes.add(new StandInNode(this, port == 0 ? 0 : port + i));
        } catch (IOException ex) {
            close();
            throw ex;
        }
        nodes.forEach(StandInNode::start);
    }

    /**
     * Starts the nodes on free ports, for tests, in the encoding of the client in this JVM.
     */
    public static StandInServer start(int nodeCount, int replication, boolean security, int tokenSeconds) throws IOException {
        return new StandInServer(0, nodeCount, replication, security, tokenSeconds, List.of(),
                Configuration.ENCODER == EncodeDecoderType.JSONSTRING);
    }

    public int port(int node) {
        return nodes.get(node).port;
    }

    /**
     * Stops one node; the others then report a higher term and a host list without it.
     */
    public synchronized void stopNode(int node) {
        nodes.get(node).close();
        term++;
        index++;
    }

    /**
     * The next count requests of method on one node fail with code, as a node in trouble would
     * answer them.
     */
    public void failNext(int node, MethodID method, ErrorCode code, int count) {
        nodes.get(node).failNext(method, code, count);
    }

    public int liveNodeCount() {
        return liveNodes().size();
    }

    synchronized List<StandInNode> liveNodes() {
        return nodes.stream().filter(StandInNode::isAlive).toList();
    }

    synchronized long term() {
        return term;
    }

    synchronized long index() {
        return index;
    }

    void createTable(String table) {
        if (!tables.add(table))
            throw new Wire.Fail(ErrorCode.TABLE_EXIST);
    }

    void dropTable(String table) {
        if (!tables.remove(table))
            throw new Wire.Fail(ErrorCode.TABLE_NOT_EXIST);
        indexes.remove(table);
        nodes.forEach(node -> node.store.dropTable(table));
    }

    void checkTable(String table) {
        if (!tables.contains(table))
            throw new Wire.Fail(ErrorCode.TABLE_NOT_EXIST);
    }

    void createIndex(String table, String field, byte valueType) {
        checkTable(table);
        if (indexes.computeIfAbsent(table, t -> new ConcurrentHashMap<>()).putIfAbsent(field, valueType) != null)
            throw new Wire.Fail(ErrorCode.SEC_INDEX_EXIST);
    }

    void dropIndex(String table, String field) {
        checkTable(table);
        Map<String, Byte> fields = indexes.get(table);
        if (fields == null || fields.remove(field) == null)
            throw new Wire.Fail(ErrorCode.SEC_INDEX_NOT_EXIST);
    }

    void checkIndex(String table, String field) {
        checkTable(table);
        Map<String, Byte> fields = indexes.get(table);
        if (fields == null || !fields.containsKey(field))
            throw new Wire.Fail(ErrorCode.SEC_INDEX_NOT_EXIST);
    }

    @Override
    public void close() {
        nodes.forEach(StandInNode::close);
    }

    /**
     * --port P --nodes N --replication R --security --token-seconds S --secondary P1,P2[;P3...]
     * --encoder json|cbor
     */
    public static void main(String[] args) throws IOException {
        int port = 9876, nodeCount = 1, replication = 1, tokenSeconds = 3600;
        boolean security = false, json = false;
        List<List<Integer>> secondary = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--nodes" -> nodeCount = Integer.parseInt(args[++i]);
                case "--replication" -> replication = Integer.parseInt(args[++i]);
                case "--security" -> security = true;
                case "--token-seconds" -> tokenSeconds = Integer.parseInt(args[++i]);
                case "--encoder" -> json = args[++i].equals("json");
                case "--secondary" -> {
                    for (String group : args[++i].split(";"))
                        secondary.add(java.util.Arrays.stream(group.split(",")).map(Integer::valueOf).toList());
                }
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(port, nodeCount, replication, security, tokenSeconds, secondary, json);
        System.out.println("Stand-in server: " + nodeCount + " node(s) on 127.0.0.1:" + server.port(0)
                + (nodeCount > 1 ? ".." + server.port(nodeCount - 1) : "") + ", replication " + replication
                + (security ? ", security on (user admin/admin)" : ""));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ex) {
            server.close();
        }
    }
}
