/*
 * Keeps a client-side cache of tables for one batch of operations. Each select or write first
 * passes an order check per (table name, key), then changes the in-memory Table. Update, upsert
 * and delete-with-fields are split into single-field copies before being handed to the
 * OperationMapper's write map. Write methods do not throw their ClientException: they store it in
 * cacheWriteErrors. verifyWriteOps later throws the first of those, or a server read error, stored
 * by callers through storeServerErrorOfReadOp, that makes the collected writes invalid.
 */
package com.jalrolix.imdb.cache;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.data.Table;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Pair;
import com.jalrolix.imdb.transaction.OperationType;
import com.jalrolix.imdb.transaction.ReadOperation;
import com.jalrolix.imdb.transaction.WriteOperation;
import com.jalrolix.imdb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class LocalCache implements IMDBLocalCache {
  
  /**
   * Searched linearly by name; a table is created when insert, update, upsert or
   * updateSelectedValues meets a new name, but never by select or delete.
   */
  private List<Table> tables;
  private OperationMapper opMapper;
  // client-error (before sending to server)
  private List<ClientException> cacheWriteErrors;
  private List<ReadOperation> serverReadOps;
  /**
   * Last kind of access, READ or WRITE, per (table name, key) pair; a pair with no entry counts as
   * WAITING.
   */
  private Map<Pair<String, String>, OperationState> latestOpStateMap;
  /**
   * Server error per failed read op, filled by storeServerErrorOfReadOp and scanned by
   * verifyWriteOps.
   */
  private Map<ReadOperation, ClientException> readOpToServerErrorMap;
  
  public LocalCache() {
    this.tables = new CopyOnWriteArrayList<>();
    this.latestOpStateMap = new ConcurrentHashMap<>();
    this.opMapper = new OperationMapper(this);
    this.cacheWriteErrors = new ArrayList<>();
    this.serverReadOps = new ArrayList<>();
    this.readOpToServerErrorMap = new HashMap<ReadOperation, ClientException>();
  }
  
  private Table findTable(String tableName) {
    return tables.stream().filter(t -> t.getTableName().equals(tableName)).findAny().orElse(null);
  }
  
  private void addTable(Table t) {
    tables.add(t);
  }
  
  /**
   * The order check runs before the field list is tested, so a select with a null or empty list
   * still marks the row READ. A select after any write to the same table and key throws
   * OPERATION_ORDER_INVALID to the caller instead of being stored in cacheWriteErrors.
   */
  @Override
  public List<Field> select(String tableName, String key, List<String> fieldNameList) throws ClientException  {
    // update latest op state
    updateLatestOpState(tableName, key, OperationType.SELECT);
    
    // select in cache
    if (fieldNameList != null && !fieldNameList.isEmpty()){
      return selectFromCache(tableName, key, fieldNameList);
    } else {
      return null;
    }
  }

  /**
   * The order state becomes WRITE before the cache is touched, so it stays WRITE even when
   * insertToCache fails; then the mapper merge is skipped and the error waits in cacheWriteErrors.
   */
  @Override
  public void insert(WriteOperation insertOp) throws ClientException {
    // put to CACHE, then put to map
    try {
      // update latest op state
      updateLatestOpState(insertOp.getTableName(), insertOp.getKey(), insertOp.getOperationType());
      insertToCache(insertOp);
      opMapper.mergeInsertOpToWriteMap(insertOp);
    } catch (ClientException ex) {
      cacheWriteErrors.add(ex);
    } 
  }

  @Override
  public void update(WriteOperation updateOp) throws ClientException {
    // put to CACHE, then put to map
    try {
      // update latest op state
      updateLatestOpState(updateOp.getTableName(), updateOp.getKey(), updateOp.getOperationType());
      updateToCache(updateOp);
      // Each field becomes its own single-field operation with the original opId, so an update of
      // fields a and b merges two operations that share one opId.
      updateOp.getFields().forEach(f ->
        opMapper.mergeUpdateOpToWriteMap(createNewWriteOp(updateOp, f))
      );
    } catch (ClientException ex) {
      cacheWriteErrors.add(ex);
    } 
  }

  @Override
  public void upsert(WriteOperation upsertOp) throws ClientException {
    // put to CACHE, then put to map
    try {
      // update latest op state
      updateLatestOpState(upsertOp.getTableName(), upsertOp.getKey(), upsertOp.getOperationType());
      upsertToCache(upsertOp);
      upsertOp.getFields().forEach(f ->
        opMapper.mergeUpsertOpToWriteMap(createNewWriteOp(upsertOp, f))
      );
    } catch (ClientException ex) {
      cacheWriteErrors.add(ex);
    }
  }

  @Override
  public void delete(WriteOperation deleteOp) throws ClientException {
    // put to CACHE, then put to map
    try {
      // update latest op state
      updateLatestOpState(deleteOp.getTableName(), deleteOp.getKey(), deleteOp.getOperationType());
      deleteInCache(deleteOp);
      List<Field> fields = deleteOp.getFields();
      // Without fields the operation goes to the mapper whole, as a whole-row delete; with fields
      // it is split per field like update.
      if(fields == null || fields.isEmpty()) {
        opMapper.mergeDeleteOpToWriteMap(deleteOp);
      } else {
        fields.forEach(f ->
            opMapper.mergeDeleteOpToWriteMap(createNewWriteOp(deleteOp, f))
        );
      }
    } catch (ClientException ex) {
      ex.printStackTrace();
      cacheWriteErrors.add(ex);
    }
  }

  /**
   * Writes server-returned values into the cached row without an order check and without adding
   * anything to the write map; the UPSERT op with opId 0 only carries the arguments to
   * updateToCache.
   */
  @Override
  public void updateSelectedValues(String tableName, String key, List<Field> fields)
      throws ClientException {
    if(fields != null) {
      WriteOperation upsertOp = new WriteOperation(0, OperationType.UPSERT, tableName, key, fields);
      updateToCache(upsertOp);
    }
  }


  @Override
  public List<WriteOperation> getWriteOpList() {
    // Builds a new list from the write map's values by ascending opId; split operations share an
    // opId, so their relative order follows the map's iteration order.
    return opMapper.getWriteMap().entrySet().stream()
    .map(Map.Entry::getValue)
    .sorted(Comparator.comparing(WriteOperation::getOpId))
    .collect(Collectors.toList());
  }
  
  @Override
  public List<ReadOperation> getServerReadOps() {
    // Returns the live list, so callers see and can change later additions.
    return this.serverReadOps;
  }
  
  @Override
  public void addServerReadOp(ReadOperation readOp) {
    this.serverReadOps.add(readOp);
  }
  
  @Override
  public void storeServerErrorOfReadOp(ReadOperation readOp, ClientException serverError) {
    this.readOpToServerErrorMap.put(readOp, serverError);
  }
  
  @Override
  public void verifyWriteOps(List<WriteOperation> successfulWriteOps) throws ClientException {
    // Cache errors take precedence over server errors, and only the first recorded one is thrown,
    // in the order the failing calls were made.
    if(this.cacheWriteErrors.size() > 0) {
      throw this.cacheWriteErrors.get(0);
    } else if(successfulWriteOps.size() > 0 && this.readOpToServerErrorMap.size() > 0) {
      // The map is a HashMap, so when several stored errors match, which one is thrown depends on
      // its iteration order.
      for(Map.Entry<ReadOperation, ClientException> readOpToServerErrorItem: readOpToServerErrorMap.entrySet()) {
        // TABLE_NOT_EXIST matches on table name alone for any write type, while KEY_NOT_EXIST also
        // needs the key and an UPDATE or DELETE. With a failed read on table t, key k, an INSERT
        // on (t, k) passes but an UPDATE on (t, k) throws.
        if(readOpToServerErrorItem.getValue().getErrorCode() == ErrorCode.TABLE_NOT_EXIST) {
          // any write op on a table that does not exist in server fails
          if(successfulWriteOps.stream().anyMatch(wop -> wop.getTableName().equals(readOpToServerErrorItem.getKey().getTableName()))) {
            throw readOpToServerErrorItem.getValue();
          }
        } else if (readOpToServerErrorItem.getValue().getErrorCode() == ErrorCode.KEY_NOT_EXIST) {
          // verify if there is any write operation referer to row does not exist in server
          if(successfulWriteOps.stream().anyMatch(wop -> wop.getTableName().equals(readOpToServerErrorItem.getKey().getTableName())
              && wop.getKey().equals(readOpToServerErrorItem.getKey().getKey())
              && (wop.getOperationType() == OperationType.UPDATE || wop.getOperationType() == OperationType.DELETE))) {
            throw readOpToServerErrorItem.getValue();
          }
        } // other server exception is ignored
      }
    }
  }
  
  /**
   * The copy gets a fresh mutable list holding just the one field, so the original operation's
   * field list is left unchanged.
   */
  private WriteOperation createNewWriteOp(WriteOperation oldOp, Field field) {
    return new WriteOperation(oldOp.getOpId(), oldOp.getOperationType(), oldOp.getTableName(),
        oldOp.getKey(), new ArrayList<>(Arrays.asList(field)));
  }
  
  /**
   * Package-private; returns null when the table was never created, otherwise whatever
   * Table.select gives for the key and names.
   */
  List<Field> selectFromCache(String tableName, String key, List<String> fieldNameList) {
    Table table = findTable(tableName);
    if(table != null){
      return table.select(key, fieldNameList);
    }
    
    return null;
  }
  
  
  private void insertToCache(WriteOperation insertOp) throws ClientException {
    String tableName = insertOp.getTableName();
    Table table = findTable(tableName);
    // Tables are created lazily here and in updateToCache, so a row can be inserted into a table
    // not yet cached.
    if(table == null) {
      table = new Table(tableName);
      addTable(table);
    }
    
    table.insert(insertOp.getKey(), insertOp.getFields());
  }
  
  /**
   * Upsert shares updateToCache, so the cache treats it exactly as an update.
   */
  private void upsertToCache(WriteOperation upsertOp) throws ClientException {
    updateToCache(upsertOp);
  }
  
  private void updateToCache(WriteOperation updateOp) throws ClientException {
    String tableName = updateOp.getTableName();
    Table table = findTable(tableName);
    if(table == null) {
      table = new Table(tableName);
      addTable(table);
    }

    table.update(updateOp.getKey(), updateOp.getFields());
  }
  
  
  private void deleteInCache(WriteOperation deleteOp) throws ClientException {
    Table table = findTable(deleteOp.getTableName());
    // With no cached table the cache is left as is, but delete() still merges the operation;
    // fields reach Table.delete as names only.
    if(table != null) {
      table.delete(deleteOp.getKey(), Util.convertToFieldNameList(deleteOp.getFields()));
    }
  }
  
  /**
   * The table must exist, since findTable's result is dereferenced without a null check.
   */
  int countRecords(String tableName) {
    return findTable(tableName).countDataSize();
  }

  enum OperationState {
    // no operation recorded yet for the table and key
    WAITING,
    // after select op, latest op state SHOULD set to READ
    READ,
    // after write op, latest op state SHOULD set to WRITE
    WRITE;
  }
  
  private OperationState getLatestOpState(Pair<String, String> tableNameAndKey) {
    OperationState latestOpState = latestOpStateMap.get(tableNameAndKey);
    // An absent pair counts as WAITING, so the first access to any row is never rejected.
    return (latestOpState == null) ? OperationState.WAITING : latestOpState;
  }
  
  private void setLatestOpState(Pair<String, String> tableNameAndKey, OperationState latestOpState) {
    latestOpStateMap.put(tableNameAndKey, latestOpState);
  }
  
  /**
   * WAITING moves to READ or WRITE, READ moves only to WRITE, and WRITE stays WRITE while a read
   * after it throws. For example, select, update, select on one row passes, passes, then throws.
   */
  private void updateLatestOpState(String tableName, String key, OperationType opType) throws ClientException {
    // init next op state
    Pair<String, String> tableNameAndKey = new Pair<>(tableName, key);
    OperationState nextOpState = 
        (opType == OperationType.SELECT) ? OperationState.READ : OperationState.WRITE;
    
    // check if op sequence is in invalid form, 
    // for example select after write on the same row
    switch (getLatestOpState(tableNameAndKey)) {
      case WAITING: {
        // no need to check, just add next op state to state list
        setLatestOpState(tableNameAndKey, nextOpState);
        break;
      } 
      case READ: {
        // only move to WRITE state on a write op
        if(nextOpState == OperationState.WRITE) {
          setLatestOpState(tableNameAndKey, nextOpState);
        }
        break;
      }
      case WRITE: {
        // if latest op is write and next is read, it's invalid (read what just write), 
        // so throw exception
        if(nextOpState == OperationState.READ) {
          throw new ClientException(ErrorCode.OPERATION_ORDER_INVALID);
        }
        break;
      }
      default : {
        break;
      }
    }
  }
}
