/*
 * Converts booleans, numbers, strings, lists of these and JSON documents to and from bytes holding
 * their JSON text, with decoding via new String(bytes), so both directions use the platform
 * default charset. Scalars are written with String.valueOf and strings are wrapped in double
 * quotes, while lists and JSON trees are serialized by Jackson. The list decoders and
 * decodeJsonString all parse through decodeJsonNode, which rejects duplicate keys and trailing
 * text and keeps decimals as BigDecimal. Incoming JSON to be stored goes through jsonToJsonNode,
 * which parses with the same checks and then runs InputValidator. Parse and conversion failures
 * surface as ClientException with FIELD_VALUE_INVALID or WHOLE_JSON_INVALID.
 */
package com.jalrolix.imdb.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.validator.InputValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class extends {@link IMDBEncodeDecoder} to encode/decode data to/from json format.
 */
class JsonStringEncodeDecoder extends IMDBEncodeDecoder {

    public static final JsonFactory f = new JsonFactory();
    /**
     * Shared factory for the ArrayNode that each list encoder builds.
     */
    public static final JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);

    /**
     * String.valueOf already gives valid JSON literals for these scalars, so encodeBoolean(true)
     * yields the four bytes of true and encodeInt(-7) the two bytes of -7; the matching decode
     * method parses that same text back.
     */
    @Override
    public byte[] encodeBoolean(boolean value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    @Override
    public byte[] encodeByte(byte value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    @Override
    public byte[] encodeShort(short value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    @Override
    public byte[] encodeInt(int value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    @Override
    public byte[] encodeLong(long value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    @Override
    public byte[] encodeFloat(float value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    @Override
    public byte[] encodeDouble(double value) throws ClientException {
        return String.valueOf(value).getBytes();
    }

    /**
     * Wraps the text in double quotes so it reads as a JSON string literal; decodeString drops
     * exactly the first and last character, so abc is stored as "abc" and read back as abc.
     */
    @Override
    public byte[] encodeString(String value) throws ClientException {
        return ("\"" + value + "\"").getBytes();
    }

    /**
     * Parses incoming JSON with duplicate-key and trailing-token checks, then hands the tree to
     * InputValidator before returning it; any parse failure becomes WHOLE_JSON_INVALID with the
     * cause attached. Unlike decodeJsonNode it does not enable BigDecimal for decimals, so 0.1 is
     * held as a double here.
     */
    public static JsonNode jsonToJsonNode(String json) throws ClientException {
        JsonNode jsonNode;
        try {
            //STRICT_DUPLICATE_DETECTION: Throw exception if duplicated key in json string
            //FAIL_ON_TRAILING_TOKEN: Throw exception if json record has invalid format "{"id" : 123},{some random text}"
            ObjectMapper mapper = new ObjectMapper()
                    .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
            jsonNode = mapper.readTree(json);
        } catch (Exception ioex) {
            throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ioex);
        }

        InputValidator.validateJsonNode(jsonNode);

        return jsonNode;
    }


    /**
     * Round-trips the text through a parsed tree, so what is stored is Jackson's compact output: {
     * "a" : 1 } becomes {"a":1}, and input that fails parsing or validation is rejected before
     * anything is encoded.
     */
    @Override
    public byte[] encodeJsonString(String value) throws ClientException {
        return encodeJsonNode(jsonToJsonNode(value));
    }

    @Override
    public byte[] encodeJsonNode(JsonNode jsonNode) throws ClientException {
        return jsonNode.toString().getBytes();
    }

    @Override
    public boolean decodeBoolean(byte[] bytes) throws ClientException {
        try {
            // parseBoolean does not fail on text: true in any letter case gives true and every
            // other string gives false.
            return Boolean.parseBoolean(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public byte decodeByte(byte[] bytes) throws ClientException {
        try {
            // Out-of-range text such as 200 fails parseByte and is reported as FIELD_VALUE_INVALID
            // instead of wrapping around.
            return Byte.parseByte(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public short decodeShort(byte[] bytes) throws ClientException {
        try {
            return Short.parseShort(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public int decodeInt(byte[] bytes) throws ClientException {
        try {
            return Integer.parseInt(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public long decodeLong(byte[] bytes) throws ClientException {
        try {
            return Long.parseLong(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public float decodeFloat(byte[] bytes) throws ClientException {
        try {
            // Accepts every form String.valueOf writes for a float, including NaN and Infinity, so
            // encodeFloat output parses back.
            return Float.parseFloat(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public double decodeDouble(byte[] bytes) throws ClientException {
        try {
            return Double.parseDouble(new String(bytes));
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public String decodeString(byte[] bytes) throws ClientException {
        // Input shorter than two characters makes substring throw, which is reported as
        // FIELD_VALUE_INVALID.
        try {
            //decode byte to string
            String bytesStr = new String(bytes);
            //return substring without first/last character to remove surrounding double quotes
            return bytesStr.substring(1,bytesStr.length() - 1);
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    /**
     * ArrayNode.add is resolved to an overload for each element type, so each element is written
     * as its own JSON value: a list of 1 and 2 becomes [1,2]. The same pattern repeats for every
     * list encoder below.
     */
    @Override
    public byte[] encodeBooleanList(List<Boolean> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    @Override
    public byte[] encodeByteList(List<Byte> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    @Override
    public byte[] encodeShortList(List<Short> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    @Override
    public byte[] encodeIntList(List<Integer> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    @Override
    public byte[] encodeLongList(List<Long> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    @Override
    public byte[] encodeFloatList(List<Float> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    @Override
    public byte[] encodeDoubleList(List<Double> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    /**
     * Jackson writes each element as a quoted JSON string and escapes characters such as a double
     * quote inside it.
     */
    @Override
    public byte[] encodeStringList(List<String> value) throws ClientException {
        ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
        value.forEach(arrayNode::add);
        return arrayNode.toString().getBytes();
    }

    /**
     * Every list decoder parses the bytes with decodeJsonNode and then converts the elements by
     * index with Jackson's lenient as-methods, so an element of the wrong kind becomes a default
     * value instead of an error: the text yes becomes false here and abc becomes 0 in the integer
     * decoders.
     */
    @Override
    public List<Boolean> decodeBooleanList(byte[] bytes) throws ClientException {
        try {
            List<Boolean> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            // For an array, size and get walk its elements; a scalar has size 0, so the list comes
            // back empty; for an object get(i) is null, the call throws and the decode fails with
            // FIELD_VALUE_INVALID.
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asBoolean());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Byte> decodeByteList(byte[] bytes) throws ClientException {
        try {
            List<Byte> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                // The value is read as an int and narrowed with no range check, so 300 becomes 44
                // and 128 becomes -128.
                returnValue.add((byte)listNode.get(i).asInt());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Short> decodeShortList(byte[] bytes) throws ClientException {
        try {
            List<Short> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                // Narrowed the same way: 70000 becomes 4464.
                returnValue.add((short)listNode.get(i).asInt());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Integer> decodeIntList(byte[] bytes) throws ClientException {
        try {
            List<Integer> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asInt());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Long> decodeLongList(byte[] bytes) throws ClientException {
        try {
            List<Long> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asLong());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Float> decodeFloatList(byte[] bytes) throws ClientException {
        try {
            List<Float> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                // Decimal elements arrive as BigDecimal because decodeJsonNode enables
                // USE_BIG_DECIMAL_FOR_FLOATS; each is read as a double and then rounded to the
                // nearest float.
                returnValue.add((float)listNode.get(i).asDouble());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Double> decodeDoubleList(byte[] bytes) throws ClientException {
        try {
            List<Double> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asDouble());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<String> decodeStringList(byte[] bytes) throws ClientException {
        try {
            List<String> returnValue = new ArrayList<>();

            JsonNode listNode = decodeJsonNode(bytes);

            for (int i = 0; i < listNode.size(); i++) {
                // A number element gives its text form, so 5 becomes "5"; an object or array
                // element gives "". A null element stays null.
                returnValue.add(listNode.get(i).isNull() ? null : listNode.get(i).asText());
            }

            return returnValue;
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    /**
     * Parses and re-serializes, so the returned text is the compact form of the stored JSON.
     */
    @Override
    public String decodeJsonString(byte[] bytes) throws ClientException {
        try {
            return decodeJsonNode(bytes).toString();
        } catch (Exception e) {
            throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }

    /**
     * Every parse problem, including a duplicate key or text after the first value, raises
     * WHOLE_JSON_INVALID with the cause. USE_BIG_DECIMAL_FOR_FLOATS keeps decimals exact, so 0.1
     * is held as a BigDecimal rather than a binary double.
     */
    @Override
    public JsonNode decodeJsonNode(byte[] bytes) throws ClientException {
        String json = new String(bytes);
        try {
            //STRICT_DUPLICATE_DETECTION: Throw exception if duplicated key in json string
            //FAIL_ON_TRAILING_TOKEN: Throw exception if json record has invalid format "{"id" : 123},{some random text}"
            ObjectMapper mapper = new ObjectMapper()
                    .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
            return mapper.readTree(json);
        } catch (Exception ioex) {
            throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ioex);
        }
    }
}
