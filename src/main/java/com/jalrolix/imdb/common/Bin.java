package com.jalrolix.imdb.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.List;
import java.util.Map;

/**
 * 
 *         Bin class is a implementation of field of the object structure of IMDB
 *         database to store primitive types, strings, lists and maps in encoded
 *         form.
 */

public class Bin extends Field {

	/**
	 * Shared by all bins; Configuration.ENCODER chooses the encoding type it applies.
	 */
	private static final IMDBEncodeDecoder encoder = IMDBEncodeDecoder.getInstance();

	/**
	 * @param fieldName
	 *            - the bin name
	 * @param fieldValue
	 *            - the field value of the given field/bin name
	 */
	public Bin(String fieldName, byte[] fieldValue) {
		super(fieldName, fieldValue);
	}

	/**
	 * @param fieldName
	 *            - the bin name
	 */
	public Bin(String fieldName) {
		super(fieldName);
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support primitive java data type
	 */
	public Bin(String binName, byte value) {
		this(binName, encoder.encodeByte(value));
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support primitive java data type
	 */
	public Bin(String binName, short value) {
		this(binName, encoder.encodeShort(value));
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support primitive java data type
	 */
	public Bin(String binName, int value) {
		this(binName, encoder.encodeInt(value));
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support primitive java data type
	 */
	public Bin(String binName, long value) {
		this(binName, encoder.encodeLong(value));
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support primitive java data type
	 */
	public Bin(String binName, float value) {
		this(binName, encoder.encodeFloat(value));
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support primitive java data type
	 */
	public Bin(String binName, double value) {
		this(binName, encoder.encodeDouble(value));
	}

	/**
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            - string
	 */
	public Bin(String binName, String value) {
		// Calls super directly; the effect is the same as this(binName, ...).
		super(binName, encoder.encodeString(value));
	}

	/**
	 * To store list as json node with encode type equal to json
	 * or cbor format.
	 * 
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support Java collections
	 * 
	 * @see com.jalrolix.imdb.util.EncodeDecoderType
	 */
	public Bin(String binName, List<?> value) {
		this(binName);
		if (value == null) {
			// A null list is stored as an empty JSON array, so asList on it yields an empty list.
			setFieldValue(encoder.encodeJsonString("[]"));
		} else {
			ObjectMapper mapper = new ObjectMapper();
			// Jackson turns a List into an ArrayNode, which is what this assignment requires.
			ArrayNode arrayNode = mapper.valueToTree(value);
			setFieldValue(encoder.encodeJsonNode(arrayNode));
		}
	}

	/**
	 * To store map as json node with encode type equal to json
	 * or cbor format.
	 * 
	 * @param binName
	 *            - the bin name
	 * @param value
	 *            -support Java collections
	 * 
	 * @see com.jalrolix.imdb.util.EncodeDecoderType
	 */
	public Bin(String binName, Map<?, ?> value) {
		this(binName);
		if (value == null) {
			// A null map is stored as an empty JSON object, so asMap on it yields an empty map.
			setFieldValue(encoder.encodeJsonString("{}"));
		} else {
			ObjectMapper mapper = new ObjectMapper();
			// A Map becomes an ObjectNode, so passing one through the List constructor would fail
			// here.
			ObjectNode objectNode = mapper.valueToTree(value);
			setFieldValue(encoder.encodeJsonNode(objectNode));
		}
	}

	/**
	 * @return Map representation
	 */
	@SuppressWarnings("rawtypes")
	public Map asMap() {
		// convertValue works on the decoded tree, not on raw bytes, so the CBOR factory does not
		// limit which stored encoding can be read.
		ObjectMapper mapper = new ObjectMapper(new CBORFactory());
		return mapper.convertValue(encoder.decodeJsonNode(getFieldValue()),
				Map.class);
	}
	/**
	 * @return an list
	 */
	@SuppressWarnings("rawtypes")
	public List asList() {
		ObjectMapper mapper = new ObjectMapper(new CBORFactory());
		// Only a stored array gives a List here; a stored object does not.
		return mapper.convertValue(encoder.decodeJsonNode(getFieldValue()),
				List.class);
	}
}
