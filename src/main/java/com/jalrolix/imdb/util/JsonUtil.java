/*
 * Turns JSON text into a list of Field values, one for each top-level key, each value re-encoded
 * by the encoder from IMDBEncodeDecoder.getInstance().
 */
package com.jalrolix.imdb.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.validator.InputValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {

    /**
     * Uses default parser settings, so text after the first value is ignored; that is why "a":1
     * parses as the single string a. Any parse failure returns null instead of throwing.
     */
    private static JsonNode getJsonNode(String jsonData) throws ClientException {
        try {
            return new ObjectMapper().readTree(jsonData);
        } catch (Exception ex) {
            return null;
        }
    }

    public static List<Field> convertJsonDataToFields(String jsonData) throws ClientException {
        JsonNode jsonNode = getJsonNode(jsonData);

        InputValidator.validateJsonNode(jsonNode);

        List<Field> fields = new ArrayList<>();

        // Only an object or a top-level string gives a list; arrays, numbers and every other node
        // type return null.
        switch (jsonNode.getNodeType()) {
            case OBJECT:
                Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();

                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> nodeEntry = it.next();
                    fields.add(new Field(nodeEntry.getKey(),
                            IMDBEncodeDecoder.getInstance().encodeJsonNode(nodeEntry.getValue())));
                }
                break;
            case STRING:
                // Text without braces, such as "a":1,"b":"x", is read as the object it lists.
                return convertJsonDataToFields("{" + jsonData + "}");
            default:
                return null;
        }

        return fields;
    }
}
