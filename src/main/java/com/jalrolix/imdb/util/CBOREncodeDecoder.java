package com.jalrolix.imdb.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.validator.InputValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static helpers that turn single Java values, JSON text and Jackson trees into CBOR bytes and
 * back, all built on the shared factory below. Every read or write failure is rethrown as a
 * ClientException carrying an ErrorCode, so callers only handle one exception type.
 */
@Deprecated
class CBOREncodeDecoder {
	/**
	 * Every method makes its parsers, generators and mappers from this one factory. It is public
	 * and non-final, so reassigning it changes the behaviour of every method here.
	 */
	public static CBORFactory f = new CBORFactory();

	/**
	 * Each xToCBOR method follows the same pattern: a generator over a fresh in-memory stream
	 * writes exactly one value, and any IOException becomes FIELD_VALUE_INVALID.
	 */
	public static byte[] booleanToCBOR(boolean val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeBoolean(val);
			// The generator is closed before toByteArray so that its buffered bytes reach the
			// stream; reading the stream earlier could return an empty or truncated array.
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] byteToCBOR(byte val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			// The byte is widened to short without changing its value, so byte -1 is written as
			// the integer -1.
			cg.writeNumber((short) val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] shortToCBOR(short val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeNumber(val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] intToCBOR(int val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeNumber(val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] longToCBOR(long val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeNumber(val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] floatToCBOR(float val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeNumber(val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] doubleToCBOR(double val) throws ClientException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeNumber(val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	public static byte[] stringToCBOR(String val) throws ClientException {
		// A null string is rejected before any generator is made, with FIELD_VALUE_INVALID and no
		// cause attached.
		if (val == null) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			CBORGenerator cg = f.createGenerator(bos);
			cg.writeString(val);
			cg.close();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
		return bos.toByteArray();
	}

	/**
	 * Each cborToX method reads only the first token and checks its kind. Bytes after that first
	 * value are never examined.
	 */
	public static boolean cborToBoolean(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			JsonToken nextToken = cp.nextToken();
			if (nextToken == JsonToken.VALUE_TRUE || nextToken == JsonToken.VALUE_FALSE) {
				return cp.getBooleanValue();
			} else {
				// The type mismatch is thrown as an IOException on purpose, so the catch below
				// wraps it the same way as a parse error.
				throw new IOException("Not a boolean");
			}

		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	/**
	 * The narrowing to byte is left to the parser's getter, which raises a parser exception for
	 * values it cannot represent; that exception is wrapped like any other read failure.
	 */
	public static byte cborToByte(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			JsonToken token = cp.nextToken();
			System.out.println("cborToByte - token = " + token);
			if (token == JsonToken.VALUE_NUMBER_INT) {
				return cp.getByteValue();
			} else {
				throw new IOException("Not an Int number");
			}

		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	public static short cborToShort(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			if (cp.nextToken() == JsonToken.VALUE_NUMBER_INT) {
				return cp.getShortValue();
			} else {
				throw new IOException("Not an Int number");
			}

		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	/**
	 * Only integer tokens are accepted, so a value encoded as the float 3.0 is rejected here even
	 * though it is whole.
	 */
	public static int cborToInt(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			if (cp.nextToken() == JsonToken.VALUE_NUMBER_INT) {
				return cp.getIntValue();
			} else {
				throw new IOException("Not an Int number");
			}

		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	public static long cborToLong(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			if (cp.nextToken() == JsonToken.VALUE_NUMBER_INT) {
				return cp.getLongValue();
			} else {
				throw new IOException("Not an Int number");
			}

		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	/**
	 * Only float tokens are accepted, so an integer-encoded 3 fails here. A double written by
	 * doubleToCBOR is accepted and narrowed to float.
	 */
	public static float cborToFloat(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			if (cp.nextToken() == JsonToken.VALUE_NUMBER_FLOAT) {
				return cp.getFloatValue();
			} else {
				throw new IOException("Not a Float number");
			}
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	public static double cborToDouble(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			if (cp.nextToken() == JsonToken.VALUE_NUMBER_FLOAT) {
				return cp.getDoubleValue();
			} else {
				throw new IOException("Not a Float number");
			}
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	public static String cborToString(byte[] data) throws ClientException {
		try {
			CBORParser cp = f.createParser(data);
			// Only text-string tokens pass; any other first token, such as a number or an array
			// start, is rejected.
			if (cp.nextToken() == JsonToken.VALUE_STRING) {
				return cp.getValueAsString();
			} else {
				throw new IOException("Not a String");
			}
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	/**
	 * Converts CBOR data to its JSON text form.
	 *
	 * @param data CBOR already formated by imdb rule
	 * @throws ClientException FIELD_VALUE_INVALID if the data cannot be read
	 */
	public static String cborToJSON(byte[] data) throws ClientException {
		try {
			// A new mapper over the CBOR factory builds a tree from the bytes, and the tree's
			// toString gives its JSON text.
			ObjectMapper mapper = new ObjectMapper(f);
			return mapper.readTree(data).toString();
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	/**
	 * Validate input json string. Return JsonNode if input json valid
	 *
	 * @param json formated by imdb rule
	 * @throws ClientException WHOLE_JSON_INVALID if the json cannot be parsed
	 */
	public static JsonNode jsonToJsonNode(String json) throws ClientException {
		JsonNode jsonNode;
		try {
			// Strict duplicate detection rejects input such as {"a":1,"a":2}.
			// FAIL_ON_TRAILING_TOKENS rejects input such as "{} {}". Any exception from parsing,
			// not only an IOException, becomes WHOLE_JSON_INVALID.
			jsonNode = new ObjectMapper()
					.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
					.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
					.readTree(json);
		} catch (Exception ioex) {
			throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ioex);
		}
		// Validation runs outside the try, so a ClientException thrown by the validator reaches
		// the caller with its own error code instead of WHOLE_JSON_INVALID.
		InputValidator.validateJsonNode(jsonNode);

		return jsonNode;
	}

	public static byte[] jsonToCBOR(String json) throws ClientException {

		// The text is parsed, checked for duplicates and trailing tokens, and validated before any
		// CBOR is written, so rejected JSON produces no bytes.
		JsonNode jsonNode = jsonToJsonNode(json);

		try {
			ObjectMapper mapper = new ObjectMapper(f);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			CBORGenerator cg = f.createGenerator(bos);
			mapper.writeTree(cg, jsonNode);
			return bos.toByteArray();
		} catch (Exception ex) {
			throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ex);
		}
	}

	/**
	 * Tokens are streamed straight from the JSON parser to the CBOR generator with no tree, no
	 * duplicate or trailing-token checks and no InputValidator call. Its only caller is the length
	 * comparison below.
	 */
	private static byte[] jsonToCBORDefault(String json) throws ClientException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			JsonParser jsonParser = new JsonFactory().createParser(json);
			// copyCurrentStructure copies from the parser's current token, so the parser must
			// first be moved onto the opening token. Only that first value is copied, and anything
			// after it is ignored.
			jsonParser.nextToken();
			CBORGenerator cg = f.createGenerator(bos);
			cg.copyCurrentStructure(jsonParser);
			// Flushing pushes the generator's buffered bytes into the stream before it is read.
			cg.flush();
			return bos.toByteArray();
		} catch (Exception ex) {
			throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ex);
		}
	}

	/**
	 * The tree is serialized by a mapper bound to the CBOR factory, and the writer returns the
	 * bytes directly. No validation is applied to the node.
	 */
	public static byte[] jsonNodeToCBOR(JsonNode jsonNode) throws ClientException {
		try {
			ObjectMapper mapper = new ObjectMapper(f);
			ObjectWriter writer = mapper.writer().with(SerializationFeature.CLOSE_CLOSEABLE);
			return writer.writeValueAsBytes(jsonNode);
		} catch (Exception ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	/**
	 * This follows the same streaming path as jsonToCBORDefault, but the source is the node's JSON
	 * text rather than caller input.
	 */
	private static byte[] jsonNodeToCBORDefault(JsonNode jsonNode) throws ClientException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			JsonParser jsonParser = new JsonFactory().createParser(jsonNode.toString());
			jsonParser.nextToken();
			CBORGenerator cg = f.createGenerator(bos);
			cg.copyCurrentStructure(jsonParser);
			cg.flush();
			return bos.toByteArray();
		} catch (Exception ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

	// binaryUndefinedLength.lengthDiff(binaryDefinedLength)
	public static int lengthDifferenceOfUndefinedLengthVsDefinedLengthBinary(String json) {
		try {
			byte[] undefinedLengthBinary = jsonToCBOR(json);
			byte[] definedLengthBinary = jsonToCBORDefault(json);
			return undefinedLengthBinary.length - definedLengthBinary.length;

		} catch (Exception ex) {
			throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ex);
		}
	}

	// cborDirect.lengthDiff(cborThroughJsonNode)
	public static int lengthDifferentOfCBORDirectVsThroughJsonNode(String json) {
		try {
			byte[] cborDirect = jsonToCBOR(json);
			byte[] cborThroughJsonNode = jsonNodeToCBOR(jsonToJsonNode(json));
			return cborDirect.length - cborThroughJsonNode.length;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ClientException(ErrorCode.WHOLE_JSON_INVALID, ex);
		}
	}

	public static JsonNode cborToJsonNode(byte[] data) throws ClientException {
		try {
			ObjectMapper mapper = new ObjectMapper(f);
			JsonNode root = mapper.readTree(data);
			// A CBOR null decodes to the NullNode singleton, so an identity comparison is enough
			// to detect it. The ClientException thrown here is unchecked, so it is not caught by
			// the IOException handler below.
			if (root == NullNode.instance) {
				throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
			} else {
				return root;
			}
		} catch (IOException ex) {
			throw new ClientException(ErrorCode.FIELD_VALUE_INVALID, ex);
		}
	}

}
