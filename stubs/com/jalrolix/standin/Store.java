/*
 * Stand-in for the record store of one database server node: records with versions, secondary
 * index scans, prepared transactions and the extension's list and arithmetic operations.
 */
package com.jalrolix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.secondaryindex.ScanSessionStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps one node's rows as a table-to-key TreeMap guarded by this object's monitor, and handle
 * dispatches each request by MethodID, passing any other method to Extension. Single writes,
 * selects and transaction reads first wait up to five seconds in awaitFree while a different
 * prepared transaction holds the key, then fail with TRANSACTION_CONFLICTED. A transaction's reads
 * record the row versions they saw. prepare then runs check, which replays the ops on copies of
 * the affected rows and marks an op conflicted if another transaction holds its key or its read
 * version has since moved. The ops are kept and their keys held only when every op gets NO_ERROR.
 * commit applies the kept ops only for a nonzero timestamp, then releases the keys and wakes
 * waiters, while prepareFast checks and applies in one step; each applied write raises the row's
 * version by one from 1 at insert.
 */
final class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());
    /**
     * OperationType codes of transaction ops.
     */
    private static final byte INSERT = 2, UPDATE = 3, DELETE = 4, UPSERT = 5, REPLACE = 6;
    /**
     * Not a code of the client: an upsert that overwrites the whole record.
     */
    private static final byte OVERWRITE = -1;
    private static final long WAIT_MILLIS = 5000;
    private static final AtomicLong CLOCK = new AtomicLong(System.currentTimeMillis());
    private static final AtomicLong SESSIONS = new AtomicLong();

    static final class Rec {
        final LinkedHashMap<String, byte[]> fields;
        long version;

        Rec(Map<String, byte[]> fields, long version) {
            this.fields = new LinkedHashMap<>(fields);
            this.version = version;
        }
    }

    record Match(String key, Map<String, byte[]> fields, long version) {
    }

    record Filter(String table, String field, byte type, long low, long high, String lowText, String highText) {
        static Filter read(ByteBuffer in) {
            String table = Wire.string(in), field = Wire.string(in);
            byte type = in.get();
            if (type == 0) {
                long low = in.getLong();
                in.get();
                return new Filter(table, field, type, low, in.getLong(), null, null);
            }
            String low = Wire.string(in);
            in.get();
            return new Filter(table, field, type, 0, 0, low, Wire.string(in));
        }

        boolean matches(JsonNode node) {
            if (node == null)
                return false;
            if (type == 0)
                return node.isIntegralNumber() && node.asLong() >= low && node.asLong() <= high;
            return node.isTextual() && node.asText().compareTo(lowText) >= 0 && node.asText().compareTo(highText) <= 0;
        }
    }

    private record Op(byte type, String table, String key, LinkedHashMap<String, byte[]> fields) {
    }

    private record ScanSession(List<Match> matches, int maxRecord, int[] position) {
    }

    private final StandInServer server;
    /**
     * Records by table and key, in key order.
     */
    private final Map<String, TreeMap<String, Rec>> records = new HashMap<>();
    private final Map<Long, ScanSession> scans = new HashMap<>();
    /**
     * Prepared transactions, the keys they hold, and the versions each transaction read.
     */
    private final Map<UUID, List<Op>> prepared = new HashMap<>();
    private final Map<String, UUID> held = new HashMap<>();
    private final Map<UUID, Map<String, Long>> reads = new HashMap<>();

    Store(StandInServer server) {
        this.server = server;
    }

    /**
     * A value in the client's encoding: JSON text with --encoder json, else CBOR.
     */
    JsonNode decode(byte[] value) {
        try {
            JsonNode node = (server.json ? JSON : CBOR).readTree(value);
            return node == null || node.isMissingNode() ? null : node;
        } catch (IOException ex) {
            return null;
        }
    }

    byte[] encode(JsonNode node) {
        try {
            return (server.json ? JSON : CBOR).writeValueAsBytes(node);
        } catch (IOException ex) {
            throw new Wire.Fail(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    private static String id(String table, String key) {
        return table + '\0' + key;
    }

    synchronized void dropTable(String table) {
        records.remove(table);
    }

    private Rec get(String table, String key) {
        TreeMap<String, Rec> rows = records.get(table);
        return rows == null ? null : rows.get(key);
    }

    synchronized void handle(MethodID method, ByteBuffer in, Wire.Out out) {
        switch (method) {
            case INSERT, UPDATE, REPLACE, UPSERT -> {
                String table = Wire.string(in), key = Wire.string(in);
                byte type = switch (method) {
                    case INSERT -> INSERT;
                    case UPDATE -> UPDATE;
                    case REPLACE -> REPLACE;
                    default -> UPSERT;
                };
                writeSingle(new Op(type, table, key, Wire.fields(in)));
            }
            case DELETE -> {
                String table = Wire.string(in), key = Wire.string(in);
                LinkedHashMap<String, byte[]> names = new LinkedHashMap<>();
                Wire.strings(in).forEach(name -> names.put(name, null));
                writeSingle(new Op(DELETE, table, key, names));
            }
            case SELECT -> {
                String table = Wire.string(in), key = Wire.string(in);
                awaitFree(table, key, null);
                select(table, key, Wire.strings(in), out);
            }
            case BEGIN_SCAN -> {
                Filter filter = Filter.read(in);
                List<Match> matches = scan(filter, Wire.strings(in));
                long session = SESSIONS.incrementAndGet();
                scans.put(session, new ScanSession(matches, in.getInt(), new int[1]));
                out.i64(session);
            }
            case SCAN -> nextPage(in.getLong(), out);
            case TRANSACTION_READ -> transactionRead(in, out);
            case TRANSACTION_PREPARE -> prepare(in, out);
            case TRANSACTION_COMMIT -> commit(new UUID(in.getLong(), in.getLong()), in.getLong());
            case TRANSACTION_PREPARE_FAST -> prepareFast(in);
            default -> Extension.handle(this, method, in, out);
        }
    }

    private void writeSingle(Op op) {
        awaitFree(op.table(), op.key(), null);
        ErrorCode code = apply(op);
        if (code != ErrorCode.NO_ERROR)
            throw new Wire.Fail(code);
    }

    private void select(String table, String key, List<String> names, Wire.Out out) {
        server.checkTable(table);
        Rec rec = get(table, key);
        if (rec == null)
            throw new Wire.Fail(ErrorCode.KEY_NOT_EXIST);
        out.document(project(rec, names)).i64(rec.version);
    }

    private static Map<String, byte[]> project(Rec rec, List<String> names) {
        if (names.isEmpty())
            return rec.fields;
        Map<String, byte[]> fields = new LinkedHashMap<>();
        names.forEach(name -> {
            if (rec.fields.containsKey(name))
                fields.put(name, rec.fields.get(name));
        });
        return fields;
    }

    /**
     * Records of this node whose indexed field lies in the filter's range, in key order.
     */
    synchronized List<Match> scan(Filter filter, List<String> names) {
        server.checkIndex(filter.table(), filter.field());
        List<Match> matches = new ArrayList<>();
        records.getOrDefault(filter.table(), new TreeMap<>()).forEach((key, rec) -> {
            byte[] value = rec.fields.get(filter.field());
            if (value != null && filter.matches(decode(value)))
                matches.add(new Match(key, new LinkedHashMap<>(project(rec, names)), rec.version));
        });
        return matches;
    }

    private void nextPage(long sessionId, Wire.Out out) {
        ScanSession session = scans.get(sessionId);
        if (session == null)
            throw new Wire.Fail(ErrorCode.KEY_NOT_EXIST);
        int from = session.position()[0];
        int to = Math.min(session.matches().size(), from + session.maxRecord());
        out.i32(to - from);
        for (Match match : session.matches().subList(from, to))
            out.string(match.key()).document(match.fields()).i64(match.version());
        session.position()[0] = to;
        boolean end = to == session.matches().size();
        out.i8((end ? ScanSessionStatus.SS_END_OF_SESSION : ScanSessionStatus.SS_CONTINUE).getValue());
    }

    private ErrorCode apply(Op op) {
        return apply(op, records);
    }

    /**
     * Applies one write to the target records, or returns the error it gets and changes nothing.
     */
    private ErrorCode apply(Op op, Map<String, TreeMap<String, Rec>> target) {
        if (!server.tables.contains(op.table()))
            return ErrorCode.TABLE_NOT_EXIST;
        TreeMap<String, Rec> rows = target.computeIfAbsent(op.table(), t -> new TreeMap<>());
        Rec rec = rows.get(op.key());
        byte type = op.type() == UPSERT ? (rec == null ? INSERT : UPDATE)
                : op.type() == OVERWRITE ? (rec == null ? INSERT : REPLACE) : op.type();
        if (type == INSERT) {
            if (rec != null)
                return ErrorCode.KEY_EXIST;
            rows.put(op.key(), new Rec(op.fields(), 1));
            return ErrorCode.NO_ERROR;
        }
        if (rec == null)
            return ErrorCode.KEY_NOT_EXIST;
        if (type == DELETE && op.fields().isEmpty()) {
            rows.remove(op.key());
            return ErrorCode.NO_ERROR;
        }
        if (type == DELETE)
            op.fields().keySet().forEach(rec.fields::remove);
        else {
            if (type == REPLACE)
                rec.fields.clear();
            // A field sent without a value (a delete merged into a transaction's update) is removed.
            op.fields().forEach((name, value) -> {
                if (value.length == 0)
                    rec.fields.remove(name);
                else
                    rec.fields.put(name, value);
            });
        }
        rec.version++;
        return ErrorCode.NO_ERROR;
    }

    /**
     * Waits while another transaction holds the key prepared.
     */
    private void awaitFree(String table, String key, UUID txn) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        UUID holder;
        while ((holder = held.get(id(table, key))) != null && !holder.equals(txn)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new Wire.Fail(ErrorCode.TRANSACTION_CONFLICTED);
            try {
                wait(left);
            } catch (InterruptedException ex) {
                throw new Wire.Fail(ErrorCode.INTERNAL_ERROR);
            }
        }
    }

    private void transactionRead(ByteBuffer in, Wire.Out out) {
        UUID txn = new UUID(in.getLong(), in.getLong());
        in.getInt();
        String table = Wire.string(in), key = Wire.string(in);
        List<String> names = Wire.strings(in);
        awaitFree(table, key, txn);
        Rec rec = get(table, key);
        reads.computeIfAbsent(txn, t -> new HashMap<>()).put(id(table, key), rec == null ? 0 : rec.version);
        select(table, key, names, out);
    }

    private static List<Op> readOps(ByteBuffer in) {
        int count = in.getInt();
        List<Op> ops = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            in.getInt();
            byte type = in.get();
            String table = Wire.string(in), key = Wire.string(in);
            int fieldCount = in.getInt();
            LinkedHashMap<String, byte[]> fields = new LinkedHashMap<>();
            for (int f = 0; f < fieldCount; f++)
                fields.put(Wire.string(in), type == DELETE ? null : Wire.bytes(in));
            // A delete then an upsert of a key: a leading field "" means the whole record is overwritten.
            if (type == UPSERT && fields.remove("") != null)
                type = OVERWRITE;
            ops.add(new Op(type, table, key, fields));
        }
        return ops;
    }

    /**
     * The code each op gets: a conflict with another transaction or with a version this one read,
     * or the code of the write applied after the ops before it, on copies of the records.
     */
    private List<ErrorCode> check(UUID txn, List<Op> ops) {
        Map<String, Long> readVersions = reads.getOrDefault(txn, Map.of());
        Map<String, TreeMap<String, Rec>> scratch = new HashMap<>();
        for (Op op : ops) {
            Rec rec = get(op.table(), op.key());
            TreeMap<String, Rec> rows = scratch.computeIfAbsent(op.table(), t -> new TreeMap<>());
            if (rec != null && !rows.containsKey(op.key()))
                rows.put(op.key(), new Rec(rec.fields, rec.version));
        }
        List<ErrorCode> codes = new ArrayList<>();
        for (Op op : ops) {
            UUID holder = held.get(id(op.table(), op.key()));
            Long read = readVersions.get(id(op.table(), op.key()));
            Rec rec = get(op.table(), op.key());
            if ((holder != null && !holder.equals(txn)) || (read != null && read != (rec == null ? 0 : rec.version)))
                codes.add(ErrorCode.TRANSACTION_CONFLICTED);
            else
                codes.add(apply(op, scratch));
        }
        return codes;
    }

    private void prepare(ByteBuffer in, Wire.Out out) {
        UUID txn = new UUID(in.getLong(), in.getLong());
        List<Op> ops = readOps(in);
        List<ErrorCode> codes = check(txn, ops);
        if (codes.stream().allMatch(code -> code == ErrorCode.NO_ERROR)) {
            prepared.put(txn, ops);
            ops.forEach(op -> held.put(id(op.table(), op.key()), txn));
        }
        out.i64(CLOCK.incrementAndGet()).i8(0).i32(codes.size());
        codes.forEach(code -> out.i16(code.get()));
    }

    private void commit(UUID txn, long commitTimestamp) {
        List<Op> ops = prepared.remove(txn);
        reads.remove(txn);
        if (ops == null)
            return;
        if (commitTimestamp != 0)
            ops.forEach(this::apply);
        held.values().removeIf(txn::equals);
        notifyAll();
    }

    private void prepareFast(ByteBuffer in) {
        UUID txn = new UUID(in.getLong(), in.getLong());
        List<Op> ops = in.hasRemaining() ? readOps(in) : List.of();
        List<ErrorCode> codes = check(txn, ops);
        reads.remove(txn);
        for (ErrorCode code : codes)
            if (code != ErrorCode.NO_ERROR)
                throw new Wire.Fail(code);
        ops.forEach(this::apply);
    }

    /**
     * The record for an extension operation; missing tables and keys fail as a write would.
     */
    Rec existing(String table, String key) {
        server.checkTable(table);
        Rec rec = get(table, key);
        if (rec == null)
            throw new Wire.Fail(ErrorCode.KEY_NOT_EXIST);
        return rec;
    }

    void insert(String table, String key, Map<String, byte[]> fields) {
        writeSingle(new Op(INSERT, table, key, new LinkedHashMap<>(fields)));
    }

    void awaitFree(String table, String key) {
        awaitFree(table, key, null);
    }

    ObjectNode object(Rec rec) {
        ObjectNode document = JsonNodeFactory.instance.objectNode();
        rec.fields.forEach((name, value) -> {
            JsonNode node = decode(value);
            document.set(name, node == null ? JsonNodeFactory.instance.nullNode() : node);
        });
        return document;
    }
}
