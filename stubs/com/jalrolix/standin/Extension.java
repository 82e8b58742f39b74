/*
 * Stand-in for the database server's extension operations: increment, versatile operations on
 * JSONPath fields, alternative write, and adding to or removing from a list of longs. The
 * record's JSON view takes the operations through Jayway JsonPath.
 */
package com.jalrolix.standin;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.protocol.MethodID;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

final class Extension {
    /**
     * VersatileOperationType codes.
     */
    private static final byte UPDATE = 1, ADD = 2, ADD_DISTINCT = 3, REMOVE = 4, REMOVE_IN_LIST = 5,
            INCREMENT = 6, DIV = 8, MULTIPLE = 9;

    private record Op(byte type, String path, Object value) {
    }

    private Extension() {
    }

    static void handle(Store store, MethodID method, ByteBuffer in, Wire.Out out) {
        String table = Wire.string(in), key = Wire.string(in);
        store.awaitFree(table, key);
        switch (method) {
            case INCREMENT -> {
                String field = Wire.string(in);
                long delta = in.getLong();
                Store.Rec rec = store.existing(table, key);
                Object current = plain(store, rec.fields.get(field));
                if (current != null && !(current instanceof Number))
                    throw new Wire.Fail(ErrorCode.FIELD_VALUE_INVALID);
                long value = (current == null ? 0 : ((Number) current).longValue()) + delta;
                rec.fields.put(field, store.encode(Store.JSON.valueToTree(value)));
                rec.version++;
                out.i64(value);
            }
            case VERSATILE_OPERATION -> apply(store, store.existing(table, key), readOps(store, in));
            case ALTERNATIVE_WRITE -> {
                long version = in.getLong();
                List<Op> ops = readOps(store, in);
                LinkedHashMap<String, byte[]> defaults = Wire.fields(in);
                Store.Rec rec;
                try {
                    rec = store.existing(table, key);
                } catch (Wire.Fail missing) {
                    if (missing.code != ErrorCode.KEY_NOT_EXIST)
                        throw missing;
                    store.insert(table, key, defaults);
                    return;
                }
                if (rec.version != version)
                    throw new Wire.Fail(ErrorCode.DOCUMENT_VERSION_EXISTED);
                apply(store, rec, ops);
            }
            case ADD_TO_LIST, REMOVE_IN_LIST -> {
                String path = "$." + Wire.string(in);
                int count = in.getInt();
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    values.add(in.getLong());
                apply(store, store.existing(table, key), List.of(new Op(method == MethodID.ADD_TO_LIST ? ADD : REMOVE_IN_LIST, path, values)));
            }
            default -> throw new Wire.Fail(ErrorCode.ERR_METHOD_ID_INVALID);
        }
    }

    private static List<Op> readOps(Store store, ByteBuffer in) {
        int count = in.getInt();
        List<Op> ops = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            ops.add(new Op(in.get(), Wire.string(in), plain(store, Wire.bytes(in))));
        return ops;
    }

    /**
     * A value as plain Java: Map, List, String, Number, Boolean or null.
     */
    private static Object plain(Store store, byte[] value) {
        return value == null ? null : Store.JSON.convertValue(store.decode(value), Object.class);
    }

    /**
     * Applies the ops to the record's JSON view, then stores its top-level fields back.
     */
    @SuppressWarnings("unchecked")
    private static void apply(Store store, Store.Rec rec, List<Op> ops) {
        DocumentContext document = JsonPath.parse(Store.JSON.convertValue(store.object(rec), LinkedHashMap.class));
        try {
            for (Op op : ops)
                document = apply(document, op);
        } catch (InvalidPathException | ClassCastException | ArithmeticException ex) {
            throw new Wire.Fail(ErrorCode.FIELD_VALUE_INVALID);
        }
        rec.fields.clear();
        ((Map<String, Object>) document.json()).forEach((name, value) ->
                rec.fields.put(name, store.encode(Store.JSON.valueToTree(value))));
        rec.version++;
    }

    private static DocumentContext apply(DocumentContext document, Op op) {
        return switch (op.type()) {
            case UPDATE -> map(document, op.path(), current -> op.value());
            case ADD, ADD_DISTINCT -> map(document, op.path(), current -> {
                List<Object> list = current == null ? new ArrayList<>() : new ArrayList<>((List<Object>) current);
                for (Object value : values(op.value()))
                    if (op.type() == ADD || list.stream().noneMatch(item -> same(item, value)))
                        list.add(value);
                return list;
            });
            case REMOVE, REMOVE_IN_LIST -> map(document, op.path(), current -> {
                if (current == null)
                    throw new Wire.Fail(ErrorCode.FIELD_NOT_EXIST);
                List<Object> list = new ArrayList<>((List<Object>) current);
                List<Object> values = op.type() == REMOVE ? List.of(op.value()) : values(op.value());
                list.removeIf(item -> values.stream().anyMatch(value -> same(item, value)));
                return list;
            });
            case INCREMENT, DIV, MULTIPLE -> map(document, op.path(), current -> arithmetic(op.type(),
                    current == null ? 0L : (Number) current, (Number) op.value()));
            default -> throw new Wire.Fail(ErrorCode.ERR_NOT_SUPPORTED_YET);
        };
    }

    /**
     * Replaces each value at the path with fn of it; a missing field is created from fn(null).
     */
    private static DocumentContext map(DocumentContext document, String path, UnaryOperator<Object> fn) {
        try {
            document.read(path);
        } catch (PathNotFoundException missing) {
            int dot = path.lastIndexOf('.');
            return document.put(path.substring(0, dot), path.substring(dot + 1), fn.apply(null));
        }
        return document.map(path, (current, configuration) -> fn.apply(current));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> values(Object value) {
        return value instanceof List ? (List<Object>) value : List.of(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y)
            return x.doubleValue() == y.doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    private static Number arithmetic(byte type, Number current, Number operand) {
        boolean integral = !(current instanceof Double || current instanceof Float || operand instanceof Double
                || operand instanceof Float);
        if (integral) {
            long a = current.longValue(), b = operand.longValue();
            if (type == INCREMENT)
                return a + b;
            if (type == MULTIPLE)
                return a * b;
            if (a % b == 0)
                return a / b;
        }
        double a = current.doubleValue(), b = operand.doubleValue();
        return type == INCREMENT ? a + b : type == MULTIPLE ? a * b : a / b;
    }
}
