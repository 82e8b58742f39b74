package com.jalrolix.imdb.cache.data;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An implementation of Document in a database.
 * This class contains a map of path and data.
 */
public class MultiBufferDocument {

    /**
     * Each stored field path owns its own CBOR cell. Requests are routed by prefix relations
     * between the requested path and the stored paths.
     */
    private final Map<Path, CBORCell> pathToCBORCellMap;

    public MultiBufferDocument() {
        pathToCBORCellMap = new ConcurrentHashMap<>();
    }

    /**
     * Selection execution
     *
     * @param fieldNames the list of field name to execute
     * @return the list of Field, each Field contains a path to select and its result
     * @throws ClientException if can't execute selection
     */
    public List<Field> select(List<String> fieldNames) {
        List<Field> results = new ArrayList<>();
        fieldNames.forEach(fieldName -> {
            Path pathToSelect = Path.unsafeConstructFrom(fieldName);
            // get path which in this document
            // if path to select starts with it
            Path pathHasData = pathToCBORCellMap.keySet().stream()
                    .filter(pathToSelect::startWith)
                    .findAny()
                    .orElse(null);
            // if has path have to find
            if (pathHasData != null) {
                // With a stored path of one element and a requested path of three, the last two
                // elements remain and are resolved inside the cell.
                Path remainingPath = getRemainingPath(pathToSelect, pathHasData);
                byte[] selectResult = pathToCBORCellMap.get(pathHasData).select(remainingPath);
                results.add(new Field(fieldName, selectResult));
            } else {
                // A field with no value means no stored path is a prefix of the requested one.
                results.add(new Field(fieldName));
            }
        });
        return results;
    }

    /**
     * Insert execution
     *
     * @param fields the list of Field to execute
     * @throws ClientException if can't execute insert
     */
    public void insert(List<Field> fields) throws ClientException {
        // Only an exact duplicate path is rejected. Fields before the conflicting one stay
        // inserted, because the exception stops the loop midway.
        fields.forEach(field -> {
            Path pathToInsert = Path.unsafeConstructFrom(field.getFieldName());
            if (pathToCBORCellMap.containsKey(pathToInsert)) {
                throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_FIELD);
            }
            pathToCBORCellMap.put(pathToInsert, new CBORCell(field.getFieldValue()));
        });
    }

    // when pathToUpdate equals pathHasData, the first branch matches with an empty
    // remaining path, so the whole cell of pathHasData is updated
    private void update(Field field) {
        Path pathToUpdate = Path.unsafeConstructFrom(field.getFieldName());
        byte[] valueToUpdate = field.getFieldValue();
        Iterator<Map.Entry<Path, CBORCell>> it = pathToCBORCellMap.entrySet().iterator();
        boolean isUpdated = false; // flag to check this pair is updated in hash map or not
        boolean needToPut = false; // flag to check that update must be delayed until finish loop
        while (it.hasNext()) {
            Map.Entry<Path, CBORCell> pair = it.next();
            Path pathHasData = pair.getKey();
            // if pathToUpdate startWith pathHasData then update pathHasData
            // with remaining path from pathToUpdate
            if (pathToUpdate.startWith(pathHasData)) {
                Path remainingPath = getRemainingPath(pathToUpdate, pathHasData);
                pathToCBORCellMap.get(pathHasData).update(remainingPath, valueToUpdate);
                isUpdated = true;
                break;
            } else if (pathHasData.startWith(pathToUpdate)) {
                // remove every nested cell, put the new one after the loop
                it.remove();
                needToPut = true;
            }
        }
        if (needToPut) {
            // The new cell is put only after the iteration has finished.
            pathToCBORCellMap.put(pathToUpdate, new CBORCell(valueToUpdate));
            isUpdated = true;
        }
        if (!isUpdated) {
            // When no stored path is related, the field is added as a new cell.
            pathToCBORCellMap.put(pathToUpdate, new CBORCell(field.getFieldValue()));
        }
    }

    /**
     * Update execution
     *
     * @param fields the list of Field to execute
     * @throws ClientException if can't execute update
     */
    public void update(List<Field> fields) throws ClientException {
        // Fields are applied in list order, so a later field can overwrite an earlier one.
        fields.forEach(this::update);
    }

    /**
     * Delete execution
     *
     * @param fieldNames the list of field name to execute
     * @throws ClientException if can't execute deletion
     */
    public void delete(List<String> fieldNames) throws ClientException {
        fieldNames.forEach(fieldName -> {
            // convert field name into path
            Path pathToDelete = Path.unsafeConstructFrom(fieldName);
            // Keys of a ConcurrentHashMap can be removed while this iteration runs without a
            // ConcurrentModificationException.
            pathToCBORCellMap.keySet().forEach(pathHasData -> {
                // An equal path also matches here, so the whole cell is removed and
                // CBORCell.delete never gets an empty path.
                if (pathHasData.startWith(pathToDelete)) {
                    pathToCBORCellMap.remove(pathHasData);
                } else if (pathToDelete.startWith(pathHasData)) {
                    // getRemainingPath shortens the path it is given, so it gets a fresh one.
                    Path remainingPath = getRemainingPath(Path.unsafeConstructFrom(fieldName), pathHasData);
                    pathToCBORCellMap.get(pathHasData).delete(remainingPath);
                }
            });
        });
    }

    /**
     * Pops elements from the front of pathToExecute and returns that same object, so the caller's
     * path is shortened. The caller must already have checked startWith.
     */
    private Path getRemainingPath(Path pathToExecute, Path pathHasData) {
        for (int i = 0; i < pathHasData.size(); i++) {
            pathToExecute.popFirst();
        }
        return pathToExecute;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultiBufferDocument {\n");
        for (Path key : pathToCBORCellMap.keySet()) {
            sb.append("\t").append(key).append(" ---> ").append(pathToCBORCellMap.get(key).toString()).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}
