/*
 * Converts booleans, numbers, strings, lists of these and JSON trees to CBOR bytes and back
 * through Jackson's CBOR support, as the IMDBEncodeDecoder implementation. Scalar encoders write
 * one value through a CBORGenerator into a byte buffer, and scalar decoders read only the first
 * token and insist on the matching token type. List encoders build an ArrayNode and pass it to
 * encodeJsonNode; list decoders parse with decodeJsonNode and convert each element with Jackson's
 * lenient as* methods. Failures surface as ClientException, mostly with FIELD_VALUE_INVALID, while
 * JSON text that fails to parse in encodeJsonString gets WHOLE_JSON_INVALID.
 */
package com.jalrolix.imdb.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.validator.InputValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.fasterxml.jackson.core.JsonToken.VALUE_FALSE;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_FLOAT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_STRING;
import static com.fasterxml.jackson.core.JsonToken.VALUE_TRUE;
import static com.jalrolix.imdb.ErrorCode.FIELD_VALUE_INVALID;
import static com.jalrolix.imdb.ErrorCode.WHOLE_JSON_INVALID;

class CBOREncodeDecoderNew extends IMDBEncodeDecoder {

    /**
     * Shared CBOR factory behind the generators, parsers and ObjectMappers that read or write CBOR
     * in this class.
     */
    public static final CBORFactory f = new CBORFactory();
    /**
     * Node factory for the arrays built by the list encoders; the false flag only matters for
     * BigDecimal values, which those methods never add.
     */
    final public static JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);

    /**
     * Writes one CBOR boolean; by the CBOR standard true comes out as the single byte 0xF5 and
     * false as 0xF4.
     */
    @Override
    public byte[] encodeBoolean(boolean value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeBoolean(value);
            // Closing flushes the generator's buffer into bos, so the bytes must be taken after
            // close or the array could come back empty or partial; every scalar encoder keeps this
            // order.
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] encodeByte(byte value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            // The byte is written as a CBOR integer, so -5 becomes the integer -5, which
            // decodeByte later accepts because it demands an integer token.
            cg.writeNumber((short) value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] encodeShort(short value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeNumber(value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] encodeInt(int value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeNumber(value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] encodeLong(long value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeNumber(value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    /**
     * Written as a CBOR floating-point value, which is why decodeFloat accepts only a float token
     * and not an integer one.
     */
    @Override
    public byte[] encodeFloat(float value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeNumber(value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] encodeDouble(double value) throws ClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeNumber(value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    @Override
    public byte[] encodeString(String value) throws ClientException {
        // Null is rejected before any generator is created, with FIELD_VALUE_INVALID and no cause
        // attached.
        if (value == null) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            CBORGenerator cg = f.createGenerator(bos);
            cg.writeString(value);
            cg.close();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
        return bos.toByteArray();
    }

    /**
     * Accepts only a leading true or false token; empty input yields a null token and fails the
     * check, and bytes after the first value are never read.
     */
    @Override
    public boolean decodeBoolean(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            JsonToken nextToken = cp.nextToken();
            if (nextToken == VALUE_TRUE || nextToken == VALUE_FALSE) {
                return cp.getBooleanValue();
            } else {
                throw new IOException("Not a boolean");
            }
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * The first token must be an integer; an integer too large for getByteValue makes the parser
     * throw, and that IOException also becomes FIELD_VALUE_INVALID.
     */
    @Override
    public byte decodeByte(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            JsonToken token = cp.nextToken();
            System.out.println("cborToByte - token = " + token);
           if (token != VALUE_NUMBER_INT) {
                throw new IOException("Not an Int number");
            }
            return cp.getByteValue();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public short decodeShort(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            if (cp.nextToken() != VALUE_NUMBER_INT) {
                throw new IOException("Not an Int number");
            }
            return cp.getShortValue();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Same pattern as decodeByte with a wider target: bytes from encodeLong(5000000000L) decode in
     * decodeLong but fail here because the value exceeds the int range.
     */
    @Override
    public int decodeInt(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            if (cp.nextToken() != VALUE_NUMBER_INT) {
                throw new IOException("Not an Int number");
            }
            return cp.getIntValue();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public long decodeLong(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            if (cp.nextToken() != VALUE_NUMBER_INT) {
                throw new IOException("Not an Int number");
            }
            return cp.getLongValue();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Requires a float token, so bytes from encodeInt(3) are rejected even though 3 fits in a
     * float.
     */
    @Override
    public float decodeFloat(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            if (cp.nextToken() != VALUE_NUMBER_FLOAT) {
                throw new IOException("Not a Float number");
            }
            return cp.getFloatValue();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Also requires a float token; a value written by encodeFloat decodes here as well, widened to
     * double.
     */
    @Override
    public double decodeDouble(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            if (cp.nextToken() != VALUE_NUMBER_FLOAT) {
                throw new IOException("Not a Float number");
            }
            return cp.getDoubleValue();
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * getValueAsString runs only after the token is confirmed to be a string, so numbers and
     * booleans are never turned into text here.
     */
    @Override
    public String decodeString(byte[] bytes) throws ClientException {
        try {
            CBORParser cp = f.createParser(bytes);
            if (cp.nextToken() != VALUE_STRING) {
                throw new IOException("Not a String");
            } else {
                return cp.getValueAsString();
            }
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Copies the list in order into an ArrayNode and encodes it as one CBOR array; a null list
     * throws NullPointerException in forEach, which the broad catch turns into
     * FIELD_VALUE_INVALID.
     */
    @Override
    public byte[] encodeBooleanList(List<Boolean> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public byte[] encodeByteList(List<Byte> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public byte[] encodeShortList(List<Short> value) throws ClientException {
        try {
                ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
                value.forEach(arrayNode::add);
                return encodeJsonNode(arrayNode);
            } catch (Exception ex) {
                throw new ClientException(FIELD_VALUE_INVALID, ex);
            }
    }

    @Override
    public byte[] encodeIntList(List<Integer> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public byte[] encodeLongList(List<Long> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Each Float becomes a float node in the array; decodeFloatList later reads elements through
     * asDouble and narrows them back to float.
     */
    @Override
    public byte[] encodeFloatList(List<Float> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public byte[] encodeDoubleList(List<Double> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    @Override
    public byte[] encodeStringList(List<String> value) throws ClientException {
        try {
            ArrayNode arrayNode = new ArrayNode(jsonNodeFactory);
            value.forEach(arrayNode::add);
            return encodeJsonNode(arrayNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Decodes a tree and converts each element with asBoolean, which is lenient: a number counts
     * as true when non-zero, so [0, 2] yields [false, true]. Any exception is rethrown without its
     * cause.
     */
    @Override
    public List<Boolean> decodeBooleanList(byte[] bytes) throws ClientException {
        try {
            List<Boolean> returnValue = new ArrayList<Boolean>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asBoolean());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    /**
     * asInt plus a narrowing cast keeps only the low 8 bits with no range check: 300 becomes 44
     * (300 - 256), and a text element that is not a number becomes 0.
     */
    @Override
    public List<Byte> decodeByteList(byte[] bytes) throws ClientException {
        try {
            List<Byte> returnValue = new ArrayList<Byte>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add((byte) listNode.get(i).asInt());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    /**
     * Same narrowing as decodeByteList but to 16 bits: 70000 becomes 4464 (70000 - 65536).
     */
    @Override
    public List<Short> decodeShortList(byte[] bytes) throws ClientException {
        try {
            List<Short> returnValue = new ArrayList<Short>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add((short) listNode.get(i).asInt());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    /**
     * The loop runs listNode.size() times and reads by index, so the result keeps the encoded
     * array's element order.
     */
    @Override
    public List<Integer> decodeIntList(byte[] bytes) throws ClientException {
        try {
            List<Integer> returnValue = new ArrayList<Integer>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asInt());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Long> decodeLongList(byte[] bytes) throws ClientException {

        try {
            List<Long> returnValue = new ArrayList<Long>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asLong());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    /**
     * Floating elements arrive as decimal nodes because decodeJsonNode enables
     * USE_BIG_DECIMAL_FOR_FLOATS; asDouble converts them and the cast narrows to float.
     */
    @Override
    public List<Float> decodeFloatList(byte[] bytes) throws ClientException {
        try {
            List<Float> returnValue = new ArrayList<Float>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add((float) listNode.get(i).asDouble());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<Double> decodeDoubleList(byte[] bytes) throws ClientException {
        try {
            List<Double> returnValue = new ArrayList<Double>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                returnValue.add(listNode.get(i).asDouble());
            }
            return returnValue;
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    @Override
    public List<String> decodeStringList(byte[] bytes) throws ClientException {
        try
        {
            List<String> returnValue = new ArrayList<String>();
            JsonNode listNode = decodeJsonNode(bytes);
            for (int i = 0; i < listNode.size(); i++) {
                // asText turns non-text elements into text: the number 5 becomes "5", and a nested
                // array or object becomes "". A null element stays null.
                returnValue.add(listNode.get(i).isNull() ? null : listNode.get(i).asText());
            }
            return returnValue;
        } catch (Exception ex) {
            // Any failure, including bytes that are not CBOR at all, is reported as
            // FIELD_VALUE_INVALID with the cause dropped.
            throw new ClientException(FIELD_VALUE_INVALID);
        }
    }

    /**
     * Parses the text as strict JSON and runs the input validator, then stores the resulting tree
     * as CBOR through encodeJsonNode.
     */
    @Override
    public byte[] encodeJsonString(String value) throws ClientException {
        JsonNode jsonNode = jsonToJsonNode(value);
        return encodeJsonNode(jsonNode);
    }

    /**
     * Builds a fresh ObjectMapper over the shared CBOR factory on each call; writeValueAsBytes
     * serializes the whole tree into a new byte array.
     */
    @Override
    public byte[] encodeJsonNode(JsonNode jsonNode) throws ClientException {
        try {
            ObjectMapper mapper = new ObjectMapper(f);
            ObjectWriter writer = mapper.writer().with(SerializationFeature.CLOSE_CLOSEABLE);
            return writer.writeValueAsBytes(jsonNode);
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Another route from tree to CBOR: the node is printed as JSON text, re-parsed by a plain JSON
     * parser and streamed token by token into a CBOR generator.
     */
    private byte[] jsonNodeToCBORDefault(JsonNode jsonNode) throws ClientException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            JsonParser jsonParser = new JsonFactory().createParser(jsonNode.toString());
            // copyCurrentStructure copies starting from the parser's current token, so the parser
            // has to be advanced onto the root token first.
            jsonParser.nextToken();
            CBORGenerator cg = f.createGenerator(bos);
            cg.copyCurrentStructure(jsonParser);
            // Flushing pushes the generator's buffered output into bos before its bytes are taken.
            cg.flush();

            return bos.toByteArray();
        } catch (Exception ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }

    /**
     * Goes through cborToJsonNode, which does not enable decimal floats, so floating values stay
     * binary floating-point nodes when printed as text.
     */
    @Override
    public String decodeJsonString(byte[] bytes) throws ClientException {
        return cborToJsonNode(bytes).toString();
    }

    @Override
    public JsonNode decodeJsonNode(byte[] bytes) throws ClientException {
        try {
            // USE_BIG_DECIMAL_FOR_FLOATS turns floating values into decimal nodes, so the tree
            // holds each decoded value's exact decimal expansion.
            ObjectMapper mapper = new ObjectMapper(f).enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
            JsonNode root = mapper.readTree(bytes);
            // A root that decodes to CBOR null is refused, so the list decoders and decodeMap or
            // decodeList never receive a bare null tree.
            if (root == NullNode.instance) {
                throw new ClientException(FIELD_VALUE_INVALID);
            }
            return root;
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }

    }

    /**
     * Parses strictly: a repeated key such as {"a":1,"a":2}, or extra content after the first
     * value such as "1 2", fails with WHOLE_JSON_INVALID.
     */
    private JsonNode jsonToJsonNode(String json) throws ClientException {
        JsonNode jsonNode = null;
        try {
            jsonNode = new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(json);
        } catch (Exception ioex) {
            throw new ClientException(WHOLE_JSON_INVALID, ioex);
        }
        // Validation runs only on text that parsed; its rules are those of
        // InputValidator.validateJsonNode.
        InputValidator.validateJsonNode(jsonNode);
        return jsonNode;
    }

    /**
     * Same as decodeJsonNode except that floats are not read as decimals; decodeJsonString uses it
     * to produce text.
     */
    private JsonNode cborToJsonNode(byte[] data) throws ClientException {
        try {
            ObjectMapper mapper = new ObjectMapper(f);
            JsonNode root = mapper.readTree(data);
            if (root == NullNode.instance) {
                throw new ClientException(FIELD_VALUE_INVALID);
            }
            return root;
        } catch (IOException ex) {
            throw new ClientException(FIELD_VALUE_INVALID, ex);
        }
    }
}
