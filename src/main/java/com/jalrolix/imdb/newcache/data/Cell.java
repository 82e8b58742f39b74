package com.jalrolix.imdb.newcache.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.element.Element;
import com.jalrolix.imdb.cache.element.FieldElement;
import com.jalrolix.imdb.cache.element.IndexElement;
import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every cell belongs to the multi-buffer must extend this abstract class
 * Every cell belongs to the multi-buffer has
 *  1. One specialized io, in this case should have one encoder/decoder and use it for life-cycle
 *  2. Raw data is saved in a JsonNode control by AtomicReference to ensure atomic operation
 *
 */
public abstract class Cell {
    /**
     * maintain the logic of encoding and decoding
     */
    IMDBEncodeDecoder encodeDecoder;

    /**
     * Maintain the atomic context of the last updated cell!
     */
    private AtomicReference<JsonNode> originJsonNode;


    /**
     * Must assign encodeDecoder. Both constructors call it before decoding, so it runs before any
     * subclass field is initialised.
     */
    abstract void setEncodeDecoder();

    /**
     * when every cell is constructed cell will use right encoder/decoder object to decode the bytes encoded data
     * into original json format.
     * by using json format we have an advantage on manipulating the data
     *
     * @param data this is a encoded data created by specialized-encoder that construct from factory
     */
    Cell(byte[] data) {
        setEncodeDecoder();
        // The bytes are decoded once and only the tree is kept; getData re-encodes that tree on
        // every call.
        this.originJsonNode = new AtomicReference<>(this.encodeDecoder.decodeJsonNode(data));
    }

    /**
     * @return the byte[] representation of the raw data have been encoded
     */
    public byte[] getData() {
        // Encodes the current tree, so the result includes every in-place update and delete.
        return this.encodeDecoder.encodeJsonNode(this.originJsonNode.get());
    }

    /**
     * @param jsonNode the already decoded data of the cell
     */
    @Deprecated
    public Cell(JsonNode jsonNode) {
        setEncodeDecoder();
        this.originJsonNode = new AtomicReference<>(jsonNode);
    }

    /**
     * Set my data so other objects can share
     * @param data this is a bytes encoded by specialized encoder
     */
    private void setData(byte[] data) {
        this.originJsonNode.set(this.encodeDecoder.decodeJsonNode(data));
    }

    /**
     * Extract the sub-data of cell base on the given @param pathToSelect
     * @param pathToSelect
     * @return byte[] representation that is converted from JsonNode produced by extracting data
     */
    public byte[] select(Path pathToSelect) {
        // A path that does not lead into the tree yields null, which is returned as zero-length
        // bytes rather than an error.
        JsonNode jsonNode = getJsonNodeOfLastElement(pathToSelect.getElements());

        return convertToBinary(jsonNode);
    }


    /**
     * Update the value of cell base on the give @param pathToUpdate by the given @param value
     * @param pathToUpdate, could be point to any part of the data that tree <br>
     *                    this function will try to findAny the last update element with the pre-leading path to it <br>
     *                    and after finding will do these actions below
     *                         1. check the type of the target of the given path<br>
     *                              a. if it is FieldElement<br>
     *                              - cast a object node of the leading path to it<br>
     *                              - replace the data represent for @param field ele in the pre-leading target by the new
     *                              BYTES ARRAY value<br>
     *                              b. if if is IndexElement<br>
     *                              - cast an array node of the leading path to it<br>
     *                              - insert and remove the data at @param index ele in the pre-leading target by the
     *                              new BYTES ARRAY value<br>
     *                    then compose a new byte array of the original form of the Cell<br>
     * @param value, the new value for updating, must be a byte array
     */
    public void update(Path pathToUpdate, byte[] value) throws ClientException {
        // An empty path replaces the whole cell with the decoded value.
        if (pathToUpdate.isEmpty()) {
            setData(value);
        } else {
            // Walks every element except the last. The parent found must be an object for a field
            // or an array for an index; otherwise FIELD_PATH_INVALID is thrown.
            JsonNode jsonNode = getJsonNodeContainLastElement(pathToUpdate.getElements());
            Element lastElement = pathToUpdate.getLast();

            if (isValidFieldElement(jsonNode, lastElement)) {
                String fieldName = ((FieldElement) lastElement).getFieldName();
                ObjectNode object = (ObjectNode) jsonNode;
                // replace adds the field when it is absent, so a field update can create a new
                // key.
                object.replace(fieldName, this.encodeDecoder.decodeJsonNode(value));
            } else if (isValidIndexElement(jsonNode, lastElement)) {
                int index = ((IndexElement) pathToUpdate.getLast()).getIndex();

                ArrayNode array = (ArrayNode) jsonNode;
                // The index must already exist: with size 3, index 3 is rejected. An update never
                // appends.
                if (array.size() < index + 1) {
                    throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
                }

                // Removing and then inserting at the same index replaces the item and keeps later
                // items at their positions.
                array.remove(index);
                array.insert(index, this.encodeDecoder.decodeJsonNode(value));
            } else {
                throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
            }

            // The edits above change the held tree in place; this re-encodes that tree and stores
            // a freshly decoded copy.
            updateOriginData();
        }
    }

    /**
     * Delete the value of cell base on the given @param pathToDelete
     * @param pathToDelete, could be point to any part of the data that tree <br>
     *                    this function will try to findAny the last delete element with the pre-leading path to it <br>
     *                    and after finding will do these actions below
     *                         1. check the type of the target of the given path<br>
     *                              a. if it is FieldElement<br>
     *                              - cast a object node of the leading path to it<br>
     *                              - remove the data represent for @param field ele in the pre-leading target<br>
     *                              b. if if is IndexElement<br>
     *                              - cast an array node of the leading path to it<br>
     *                              - remove the data at @param index ele in the pre-leading target<br>
     *                    then compose a new byte array of the original form of the Cell<br>
     */
    public void delete(Path pathToDelete) throws ClientException {
        JsonNode jsonNode = getJsonNodeContainLastElement(pathToDelete.getElements());
        Element lastElement = pathToDelete.getLast();

        // A missing field or index in the parent makes this branch throw FIELD_PATH_INVALID.
        if (isValidFieldElement(jsonNode, lastElement)) {
            String lastFieldElementName = ((FieldElement) lastElement).getFieldName();
            ObjectNode object = (ObjectNode) jsonNode;
            // Removing a field that is absent changes nothing and throws nothing.
            object.remove(lastFieldElementName);
        } else if (isValidIndexElement(jsonNode, lastElement)) {
            int index = ((IndexElement) pathToDelete.getLast()).getIndex();

            ArrayNode array = (ArrayNode) jsonNode;
            // Same bounds rule as update: with size 3, indexes 0 to 2 are accepted.
            if (array.size() < index + 1) {
                throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
            }

            array.remove(index);
        } else {
            throw new ClientException(ErrorCode.FIELD_PATH_INVALID);
        }

        updateOriginData();
    }

    /**
     * After doing any update in this object, need to update the raw data for refreshing
     */
    private void updateOriginData() {
        // Round-trips the tree through the encoder, so the stored tree always matches its encoded
        // form.
        setData(convertToBinary(this.originJsonNode.get()));
    }

    /**
     * @param elements ... of the given path
     * @return a JsonNode which is a target represention of the last element of the @param element
     */
    private JsonNode getJsonNodeOfLastElement(List<Element> elements) throws ClientException {
        JsonNode jsonNode = this.originJsonNode.get();
        // A kind that does not match the node, or a missing field or index, ends the walk with
        // null. An empty list returns the root.
        for (Element element : elements) {
            if (isValidFieldElement(jsonNode, element)) {
                jsonNode = getJsonNode(jsonNode, (FieldElement) element);
            } else if (isValidIndexElement(jsonNode, element)) {
                jsonNode = getJsonNode(jsonNode, (IndexElement) element);
            } else {
                return null;
            }
        }
        return jsonNode;
    }

    /**
     * @param jsonNode that has field will access by the given @param elementWithin in it
     * @return a JsonNode which is a value of a field in another jsonNode
     */
    private JsonNode getJsonNode(JsonNode jsonNode, FieldElement elementWithin) {
        return jsonNode.get(elementWithin.getFieldName());
    }

    /**
     * @param jsonNode that has item will be access by the given @param elementWithin in it
     * @return a JsonNode has a value  is a value of an array in another jsonNode in specific position
     */
    private JsonNode getJsonNode(JsonNode jsonNode, IndexElement elementWithin) {
        return jsonNode.get(elementWithin.getIndex());
    }

    /**
     * To check whether the element is an FieldElement in entity Field and the containing data is OBJECT
     */
    private boolean isValidFieldElement(JsonNode jsonNode, Element elementWithin) {
        // Jackson get returns null for a missing field or index, so this check ends the walk at
        // that point.
        if (jsonNode == null || elementWithin == null) {
            return false;
        }
        return elementWithin instanceof FieldElement && jsonNode.getNodeType() == JsonNodeType.OBJECT;
    }

    /**
     * To check whether the element is an IndexElement in entity Field and the containing data is ARRAY
     */
    private boolean isValidIndexElement(JsonNode jsonNode, Element elementWithin) {
        if (jsonNode == null || elementWithin == null) {
            return false;
        }
        return elementWithin instanceof IndexElement && jsonNode.getNodeType() == JsonNodeType.ARRAY;
    }

    /**
     * @param elements ... of the given path
     * @return the JsonNode that holds the last element, i.e. the target of all elements but the last one
     */
    private JsonNode getJsonNodeContainLastElement(List<Element> elements) {
        // For a one-element path, the parent is the root node.
        return getJsonNodeOfLastElement(elements.subList(0, elements.size() - 1));
    }

    /**
     * To serialize a JsonNode into bytes with the encoder of this cell
     * @param jsonNode to be serialized
     * @return the encoded bytes of a JsonNode tree, or empty bytes when it is null
     */
    private byte[] convertToBinary(JsonNode jsonNode) throws ClientException {
        // A missing target becomes zero-length bytes instead of null.
        return (jsonNode != null) ? this.encodeDecoder.encodeJsonNode(jsonNode) : "".getBytes();
    }

    @Override
    public String toString() {
        return (originJsonNode != null && originJsonNode.get() != null) ? "Cell{" + "data=" + originJsonNode.get() +
                '}' : "Cell{data=NULL}";
    }
}
