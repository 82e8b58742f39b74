/*
 * Defines the codec contract for turning booleans, numbers, strings, typed lists and JSON trees
 * into bytes and back, and hands out one shared implementation chosen from configuration. Each
 * encode method has a matching decode method that reads the same byte form. decodeMap and
 * decodeList are built on decodeJsonNode, so they accept whatever the chosen implementation
 * decodes as a tree and then convert it into plain Java collections.
 */
package com.jalrolix.imdb.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;

import java.util.List;
import java.util.Map;

public abstract class IMDBEncodeDecoder {

    /**
     * Cached codec, created on the first getInstance call and returned by every later call.
     */
    private static IMDBEncodeDecoder instance = null;

    public abstract byte[] encodeBoolean(boolean value) throws ClientException;

    public abstract byte[] encodeByte(byte value) throws ClientException;

    public abstract byte[] encodeShort(short value) throws ClientException;

    public abstract byte[] encodeInt(int value) throws ClientException;

    public abstract byte[] encodeLong(long value) throws ClientException;

    public abstract byte[] encodeFloat(float value) throws ClientException;

    public abstract byte[] encodeDouble(double value) throws ClientException;

    public abstract byte[] encodeString(String value) throws ClientException;

    public abstract boolean decodeBoolean(byte[] value) throws ClientException;

    public abstract byte decodeByte(byte[] value) throws ClientException;

    public abstract short decodeShort(byte[] value) throws ClientException;

    public abstract int decodeInt(byte[] value) throws ClientException;

    public abstract long decodeLong(byte[] value) throws ClientException;

    public abstract float decodeFloat(byte[] value) throws ClientException;

    public abstract double decodeDouble(byte[] value) throws ClientException;

    public abstract String decodeString(byte[] value) throws ClientException;

    public  abstract byte[] encodeBooleanList (List<Boolean> value) throws ClientException;

    public abstract byte[] encodeByteList (List<Byte> value) throws ClientException;

    public abstract byte[] encodeShortList (List<Short> value) throws ClientException;

    public abstract byte[] encodeIntList (List<Integer> value) throws ClientException;

    public abstract byte[] encodeLongList (List<Long> value) throws ClientException;

    public abstract byte[] encodeFloatList (List<Float> value) throws ClientException;

    public abstract byte[] encodeDoubleList (List<Double> value) throws ClientException;

    public abstract byte[] encodeStringList (List<String> value) throws ClientException;

    public abstract List<Boolean> decodeBooleanList(byte[] value) throws ClientException;

    public abstract List<Byte> decodeByteList(byte[] value) throws ClientException;

    public abstract List<Short> decodeShortList(byte[] value) throws ClientException;

    public abstract List<Integer> decodeIntList(byte[] value) throws ClientException;

    public abstract List<Long> decodeLongList(byte[] value) throws ClientException;

    public abstract List<Float> decodeFloatList(byte[] value) throws ClientException;

    public abstract List<Double> decodeDoubleList(byte[] value) throws ClientException;

    public abstract List<String> decodeStringList(byte[] value) throws ClientException;

    public abstract byte[] encodeJsonString(String value) throws ClientException ;

    public abstract byte[] encodeJsonNode(JsonNode jsonNode) throws ClientException;

    public abstract String decodeJsonString(byte[] cbor) throws ClientException ;

    /**
     * decodeMap and decodeList below depend on this method returning the decoded tree.
     */
    public abstract JsonNode decodeJsonNode(byte[] cbor) throws ClientException ;

    /**
     * Converts the decoded tree into a Map with convertValue; a root that is not an object cannot
     * become a Map, so convertValue throws IllegalArgumentException. A ClientException from
     * decodeJsonNode passes through unchanged.
     */
    public Map decodeMap(byte[] value) { ObjectMapper mapper = new ObjectMapper(new CBORFactory());
        return mapper.convertValue(decodeJsonNode(value), java.util.Map.class); }

    /**
     * Same as decodeMap but targets List, so the decoded root should be an array; objects nested
     * inside it come back as maps within the list.
     */
    public List decodeList(byte[] value) { ObjectMapper mapper = new ObjectMapper(new CBORFactory());
        return mapper.convertValue(decodeJsonNode(value), java.util.List.class); }

    /**
     * Picks the implementation once: JSONSTRING in Configuration.ENCODER gives
     * JsonStringEncodeDecoder, and any other value, CBOR included, gives CBOREncodeDecoderNew.
     * Changing Configuration.ENCODER after the first call does not replace the cached instance.
     */
    public static IMDBEncodeDecoder getInstance() {
        if (instance == null) {
            switch (Configuration.ENCODER){
                case JSONSTRING:
                    instance = new JsonStringEncodeDecoder();
                    break;
                default:
                    instance = new CBOREncodeDecoderNew();
                    break;
            }
        }
        return instance;
    }
}
