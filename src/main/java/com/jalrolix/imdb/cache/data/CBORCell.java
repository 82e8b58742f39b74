package com.jalrolix.imdb.cache.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.element.Element;
import com.jalrolix.imdb.cache.element.FieldElement;
import com.jalrolix.imdb.cache.element.IndexElement;
import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An implementation of Cell in a database.
 * This class stores input JSON's object node in CBOR format.
 */

public class CBORCell {

    /**
     * Encoded CBOR bytes of the cell. Update and delete change originJsonNode in place and then
     * re-encode it, so these bytes and the decoded tree match after each successful call.
     */
    private AtomicReference<byte[]> data;
    private AtomicReference<JsonNode> originJsonNode;

    /**
     * @param data Input of selection, creation and update document
     */
    CBORCell(byte[] data) {
        this.data = new AtomicReference<>(data);
        // The document is decoded once here, and every read walks the decoded tree rather than the
        // bytes.
        originJsonNode = new AtomicReference<>(IMDBEncodeDecoder.getInstance().decodeJsonNode(this.data.get()));
    }

    /**
     * Both references are replaced together, so a whole-document update swaps in a freshly decoded
     * tree for the new value.
     */
    private void setData(byte[] data) {
        this.data.set(data);
        this.originJsonNode.set(IMDBEncodeDecoder.getInstance().decodeJsonNode(this.data.get()));
    }

    /**
     * Selection execution
     *
     * @param pathToSelect the path have to select
     * @return the result data
     * @throws ClientException if can't execute selection
     */
    public byte[] select(Path pathToSelect) {
        // An empty path selects the whole document. A missing last field or an out-of-range last
        // index gives null, and null is returned as the bytes. A mismatch earlier in the path
        // throws FIELD_PATH_INVALID.
        JsonNode jsonNode = getJsonNodeOfLastElement(pathToSelect.getElements());
        return convertToBinary(jsonNode);
    }

    /**
     * Update execution
     *
     * @param pathToUpdate the path have to update
     * @param value        the value to update
     * @throws ClientException if can't execute update
     */
    public void update(Path pathToUpdate, byte[] value) throws ClientException {
        // update whole document
        if (pathToUpdate.isEmpty()) {
            // set origin json node's value to
            // the decoded JsonNode of input value
            setData(value);
        } else {
            // get JsonNode to process
            JsonNode jsonNode = getJsonNodeContainLastElement(pathToUpdate.getElements());
            Element lastElement = pathToUpdate.getLast();
            // if cannot process, throw ex
            if (isValidFieldElement(jsonNode, lastElement)) {
                String fieldName = ((FieldElement) lastElement).getFieldName();
                ObjectNode objectNode = (ObjectNode) jsonNode;
                // replace also adds the field when it is absent, so an update can create a new
                // field in an existing object.
                objectNode.replace(fieldName, IMDBEncodeDecoder.getInstance().decodeJsonNode(value));
            } else if (isValidIndexElement(jsonNode, lastElement)) {
                int index = ((IndexElement) pathToUpdate.getLast()).getIndex();
                ArrayNode arrayNode = (ArrayNode) jsonNode;
                // Only existing positions can be updated. For example, with size 3, index 2 is
                // accepted and index 3 is rejected, so an update never appends.
                if (arrayNode.size() < index + 1) {
                    throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
                }
                // Removing and then inserting at the same index keeps the new value in the old
                // position.
                arrayNode.remove(index);
                arrayNode.insert(index, IMDBEncodeDecoder.getInstance().decodeJsonNode(value));
            } else {
                throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
            }
            // This is the last step of update
            // When updating successfully, the document have to sync with input data
            updateOriginData();
        }
    }

    /**
     * Delete execution
     *
     * @param pathToDelete the path have to delete
     * @throws ClientException if can't execute delete
     */
    public void delete(Path pathToDelete) throws ClientException {
        // get JsonNode to process
        JsonNode jsonNode = getJsonNodeContainLastElement(pathToDelete.getElements());
        Element lastElement = pathToDelete.getLast();
        // if cannot process, throw ex
        if (isValidFieldElement(jsonNode, lastElement)) {
            String lastFieldElementName = ((FieldElement) lastElement).getFieldName();
            ObjectNode objectNode = (ObjectNode) jsonNode;
            // Removing a field that does not exist changes nothing and raises no error.
            objectNode.remove(lastFieldElementName);
        } else if (isValidIndexElement(jsonNode, lastElement)) {
            int index = ((IndexElement) pathToDelete.getLast()).getIndex();
            ArrayNode arrayNode = (ArrayNode) jsonNode;
            if (arrayNode.size() < index + 1) {
                throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
            }
            // Later elements shift down by one.
            arrayNode.remove(index);
        } else {
            throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
        }
        // This is the last step of delete
        // When deleting successfully, the document have to sync with input data
        updateOriginData();
    }

    private void updateOriginData() {
        // The mutated tree is encoded and then decoded again through setData, so originJsonNode
        // becomes a new tree built from the stored bytes.
        setData(convertToBinary(originJsonNode.get()));
    }

    /**
     * Each element must match its container: a field needs an object and an index needs an array.
     * A null reached before the last element also fails, because both checks reject null.
     */
    private JsonNode getJsonNodeOfLastElement(List<Element> elements) throws ClientException {
        JsonNode jsonNode = originJsonNode.get();
        for (Element element : elements) {
            if (isValidFieldElement(jsonNode, element)) {
                jsonNode = getJsonNode(jsonNode, (FieldElement) element);
                continue;
            }
            if (isValidIndexElement(jsonNode, element)) {
                jsonNode = getJsonNode(jsonNode, (IndexElement) element);
                continue;
            }
            throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
        }
        return jsonNode;
    }

    private JsonNode getJsonNode(JsonNode jsonNode, FieldElement elementWithin) {
        return jsonNode.get(elementWithin.getFieldName());
    }

    private JsonNode getJsonNode(JsonNode jsonNode, IndexElement elementWithin) {
        return jsonNode.get(elementWithin.getIndex());
    }

    private boolean isValidFieldElement(JsonNode jsonNode, Element elementWithin) {
        if (jsonNode == null || elementWithin == null) {
            return false;
        }
        return elementWithin instanceof FieldElement && jsonNode.getNodeType() == JsonNodeType.OBJECT;
    }

    private boolean isValidIndexElement(JsonNode jsonNode, Element elementWithin) {
        if (jsonNode == null || elementWithin == null) {
            return false;
        }
        return elementWithin instanceof IndexElement && jsonNode.getNodeType() == JsonNodeType.ARRAY;
    }

    private JsonNode getJsonNodeContainLastElement(List<Element> elements) {
        // Drops the last element to reach its container. The path must not be empty, so delete
        // cannot be called with an empty path.
        return getJsonNodeOfLastElement(elements.subList(0, elements.size() - 1));
    }

    private byte[] convertToBinary(JsonNode jsonNode) throws ClientException {
        // Passes null through so that selecting a missing last element yields no data instead of
        // an error.
        if (jsonNode == null) {
            return null;
        }
        CBORFactory f = new CBORFactory();
        ObjectMapper om = new ObjectMapper(f);
        ObjectWriter writer = om.writer();
        try {
            return writer.writeValueAsBytes(jsonNode);
        } catch (JsonProcessingException e) {
            throw new ClientException(ErrorCode.CBOR_GENERAL);
        }
    }

    @Override
    public String toString() {
        if (data == null) {
            return "CBORCell{data=NULL}";
        }
        return "CBORCell{data=" + Arrays.toString(data.get()) + "}";
    }
}
