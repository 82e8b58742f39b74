/*
 * Holds one document as fragments, in a concurrent map from each path to the cell that stores the
 * data under it. Reads and writes find a stored key that is a prefix of the requested path, strip
 * that prefix with getRemainingPath and pass the rest to the cell. A write at or above a stored
 * key instead replaces or drops that fragment. Results are rebuilt through PathFactory and
 * CellFactory as the configured path and cell classes.
 */
package com.jalrolix.imdb.newcache.data;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.newcache.querylanguage.PathFactory;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiBufferDocument<PathType extends Path, CellType extends Cell> {
    private Class<PathType> pathTypeClass;
    private Class<CellType> cellTypeClass;

    /**
     * Reads both type arguments from the runtime class's generic superclass, so it only succeeds
     * for a subclass that names them, as CBORMultiBufferDocument does. For a direct instance that
     * superclass is Object, so the cast fails and IllegalStateException is thrown.
     */
    private void getGenericTypeClass() {
        try {
            String pathClassName = ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0].getTypeName();

            String cellClassName = ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[1].getTypeName();

            pathTypeClass = (Class<PathType>) Class.forName(pathClassName);
            cellTypeClass = (Class<CellType>) Class.forName(cellClassName);
        } catch (Exception e) {
            throw new IllegalStateException("Class is not parametrized with generic type!!! Please use extends <> ");
        }
    }

    private final Map<Path, Cell> pathToCellMap;

    public MultiBufferDocument(Class<PathType> pathTypeClass, Class<CellType> cellTypeClass) {
        // Reflection runs first and can abort construction. The explicit arguments assigned
        // afterwards overwrite whatever it resolved.
        getGenericTypeClass();
        pathToCellMap = new ConcurrentHashMap<>();
        this.pathTypeClass = pathTypeClass;
        this.cellTypeClass = cellTypeClass;
    }

    private Path constructPath(String pathStr) {
        return PathFactory.construct(pathTypeClass, pathStr);
    }

    private Path constructPath(Path path) {
        return PathFactory.construct(pathTypeClass, path);
    }

    private Cell constructCell(byte[] data) {
        return CellFactory.construct(cellTypeClass, data);
    }

    public Map<Path, Cell> select(List<Path> pathList) {
        Map<Path, Cell> results = new HashMap<>();
        pathList.forEach(
                pathToSelect -> {
                    // Picks a stored key that pathToSelect begins with. If several fragments
                    // qualify, findAny may return any one of them.
                    Path pathHasData = pathToCellMap.keySet().stream()
                            .filter(pathToSelect::startWith)
                            .findAny()
                            .orElse(null);
                    if (pathHasData != null) {
                        Path remainingPath = getRemainingPath(pathToSelect, pathHasData);
                        byte[] selectResult = pathToCellMap.get(pathHasData).select(remainingPath);
                        results.put(constructPath(pathToSelect), constructCell(selectResult));
                    } else {
                        // A path that no fragment covers still appears in the result, mapped to
                        // null.
                        results.put(constructPath(pathToSelect), null);
                    }
                }
        );
        return results;
    }

    public void insert(Map<Path, Cell> pathCellMap) throws ClientException {
        pathCellMap.keySet().forEach(
                pathToInsert -> {
                    // A key that is already present throws ClientException out of forEach. Keys
                    // handled before it stay inserted, because nothing is rolled back.
                    if (pathToCellMap.containsKey(pathToInsert)) {
                        throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_FIELD);
                    }
                    pathToCellMap.put(pathToInsert, pathCellMap.get(pathToInsert));
                }
        );
    }

    /**
     * Handles one path. If a stored key prefixes pathToUpdate, the cell's encoded bytes are
     * written into that fragment at the remaining path. If pathToUpdate prefixes a stored key,
     * that fragment is removed and the new cell is stored under pathToUpdate. With no related key,
     * the cell becomes a new fragment. The loop stops at the first related key it meets.
     */
    private void update(Path pathToUpdate, Cell cellToUpdate) {
        byte[] valueToUpdate = cellToUpdate.getData();
        Iterator<Map.Entry<Path, Cell>> it = pathToCellMap.entrySet().iterator();
        boolean isUpdated = false;
        boolean needToPut = false;
        while (it.hasNext()) {
            Map.Entry<Path, Cell> pair = it.next();
            Path pathHasData = pair.getKey();

            if (pathToUpdate.startWith(pathHasData)) {
                Path remainingPath = getRemainingPath(pathToUpdate, pathHasData);
                pathToCellMap.get(pathHasData).update(remainingPath, valueToUpdate);
                isUpdated = true;
                break;
            } else if (pathHasData.startWith(pathToUpdate)) {
                it.remove();
                needToPut = true;
                break;
            }
        }

        if (needToPut) {
            pathToCellMap.put(pathToUpdate, cellToUpdate);
            isUpdated = true;
        }

        if (!isUpdated) {
            pathToCellMap.put(pathToUpdate, cellToUpdate);
        }
    }

    public void update(Map<Path, Cell> dataToUpdate) throws ClientException {
        dataToUpdate.forEach(this::update);
    }

    public void delete(List<Path> pathList) throws ClientException {
        pathList.forEach(
                pathToDelete -> {
                    // Fragments at or below pathToDelete are dropped whole, while a fragment above
                    // it deletes the remainder inside its cell. ConcurrentHashMap's weakly
                    // consistent key view allows keys to be removed during this iteration.
                    pathToCellMap.keySet().forEach(pathHasData -> {
                        if (pathHasData.startWith(pathToDelete)) {
                            pathToCellMap.remove(pathHasData);
                        } else if (pathToDelete.startWith(pathHasData)) {
                            Path remainingPath = getRemainingPath(pathToDelete, pathHasData);
                            pathToCellMap.get(pathHasData).delete(remainingPath);
                        }
                    });
                }
        );
    }

    // Copy of pathToExecute with the leading elements covered by pathHasData dropped
    private Path getRemainingPath(Path pathToExecute, Path pathHasData) {
        // Example: a three-element pathToExecute under a one-element pathHasData pops once,
        // leaving its last two elements for the cell.
        Path newPathToExecute = Path.unsafeConstructFrom(pathToExecute.toString());
        for (int i = 0; i < pathHasData.size(); i++) {
            newPathToExecute.popFirst();
        }
        return newPathToExecute;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultiBufferDocument {\n");
        for (Path key : this.pathToCellMap.keySet()) {
            // Each fragment prints on its own tab-indented line as key ---> cell.
            sb.append("\t").append(key).append(" ")
                    .append("---").append(">").append(" ")
                    .append(this.pathToCellMap.get(key).toString())
                    .append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}
