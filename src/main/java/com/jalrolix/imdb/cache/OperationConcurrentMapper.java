/*
 * Gives subclasses one stored WriteOperation per (table name, key) pair, which LocalCache later
 * sorts into its write list. Putting or replacing first swaps the operation's own field list for a
 * CopyOnWriteArrayList copy, empty when it had no fields. The map stores that same object, so
 * later edits to the stored op also change the caller's op.
 */
package com.jalrolix.imdb.cache;

import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Pair;
import com.jalrolix.imdb.transaction.WriteOperation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// keeps write operations keyed by table name and key in a concurrent map
abstract class OperationConcurrentMapper {
  
  private Map<Pair<String, String>, WriteOperation> writeMap = new ConcurrentHashMap<>();
  
  /**
   * Returns the live map, not a copy.
   */
  Map<Pair<String, String>, WriteOperation> getWriteMap() {
    return writeMap;
  }
  
  /**
   * Overwrites any entry already stored for the pair.
   */
  void putToWriteMap(Pair<String, String> tableNameAndKey, WriteOperation writeOp) {
    List<Field> fields = writeOp.getFields();
    if(fields != null && fields.size() > 0) {
      writeOp.setFields(new CopyOnWriteArrayList<>(writeOp.getFields()));
    } else {
      writeOp.setFields(new CopyOnWriteArrayList<>());
    }
    writeMap.put(tableNameAndKey, writeOp);
  }
  
  /**
   * replace stores nothing when the pair is absent, yet the op's field list has still been
   * swapped.
   */
  void replaceInWriteMap(Pair<String, String> tableNameAndKey, WriteOperation writeOp) {
    List<Field> fields = writeOp.getFields();
    if(fields != null && fields.size() > 0) {
      writeOp.setFields(new CopyOnWriteArrayList<>(writeOp.getFields()));
    } else {
      writeOp.setFields(new CopyOnWriteArrayList<>());
    }
    writeMap.replace(tableNameAndKey, writeOp);
  }
  
  void removeOutOfWriteMap(Pair<String, String> tableNameAndKey) {
    writeMap.remove(tableNameAndKey);
  }
  
  @Deprecated
  boolean isContainInWriteMap(Pair<String, String> tableNameAndKey) {
    return writeMap.containsKey(tableNameAndKey);
  }
  
  // getExistedWriteOp can help to get current state of writeOp already in map
  WriteOperation getExistedWriteOp(Pair<String, String> tableNameAndKey) {
    // Null when no operation is stored for the pair.
    return writeMap.get(tableNameAndKey);
  }
}
