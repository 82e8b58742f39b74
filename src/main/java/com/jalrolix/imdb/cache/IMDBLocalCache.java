package com.jalrolix.imdb.cache;

import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.transaction.ReadOperation;
import com.jalrolix.imdb.transaction.WriteOperation;

import java.util.List;

/**
 * Staging area for one batch of client operations. Selects and writes run first against locally
 * cached rows. Each write is then merged into a write op map keyed by table and key.
 * getWriteOpList returns those merged ops ordered by opId, ready to send to the server. Values
 * that must come from the server are requested through the read ops in getServerReadOps, and the
 * returned values are stored with updateSelectedValues. Errors from those server reads are
 * recorded with storeServerErrorOfReadOp. verifyWriteOps then decides whether the collected writes
 * may still be sent, given those read errors and any errors raised while writing to the cache.
 * Insert, update, upsert and delete declare ClientException, but the shown implementation defers
 * write errors to verifyWriteOps instead.
 */
public interface IMDBLocalCache {
  /**
   * select values from cache
   * <p>this operation find row whose key = input key, then return some fields specified by fieldNameList
   * in that row.
   * 
   * @param tableName name of table 
   * @param key key of row
   * @param fieldNameList list of field name
   * @return list of fields if found, null if not found any row or if fieldNameList is null or empty
   * @throws ClientException
   */
  List<Field> select(String tableName, String key, List<String> fieldNameList) throws ClientException;
  
  /**
   * execute insert operation
   * <p>this operation insert a new row to CACHE according to parameters of insert op. 
   * Then the insert op is merged into the write op map
   * 
   * @param insertOp insert operation from client
   * @throws ClientException
   */
  void insert(WriteOperation insertOp) throws ClientException;
  
  /**
   * execute update operation
   * <p>this operation update row according to parameters of update op. 
   * Then the update op is merged into the write op map, one op per field
   * 
   * @param updateOp update operation from client
   * @throws ClientException
   */
  void update(WriteOperation updateOp) throws ClientException;
  
  /**
   * execute upsert operation
   * <p>this operation insert a new row to CACHE if that row does not exist, else it will update 
   * an existing according to parameters of upsert op. 
   * Then the upsert op is merged into the write op map, one op per field
   * 
   * @param upsertOp upsert operation from client
   * @throws ClientException
   */
  void upsert(WriteOperation upsertOp) throws ClientException;
  
  /**
   * execute delete operation
   * <p>this operation find a row already exist by arguments of delete op, then remove that 
   * row from CACHE or remove some fields of that row. 
   * Then the delete op is merged into the write op map, one op per field if fields are given
   * 
   * @param deleteOp delete operation from client
   * @throws ClientException
   */
  void delete(WriteOperation deleteOp) throws ClientException;
  
  /**
   * update value of fields in a row by values from server 
   * 
   * @param tableName name of table
   * @param key key of row
   * @param fields fields to store in the cached row, ignored if null
   * @throws ClientException
   */
  void updateSelectedValues(String tableName, String key, List<Field> fields) throws ClientException;
  
  /**
   * get operation that will be send to server
   * <p>this method will harvest write operation in write op map 
   * and sort them according to opId
   *  
   * @return list of write operation that will be send to server 
   */
  List<WriteOperation> getWriteOpList();
  
  /**
   * get list of operations that contain in-server value(s) for caching
   *  
   * @return list of operations to execute in server to get values and save to client
   */
  List<ReadOperation> getServerReadOps();
  /**
   * add a new read operation to list
   * <p> this read operation SHOULD contain at least one in-server value
   * 
   * @param readOp read operation to execute in server
   */
  void addServerReadOp(ReadOperation readOp);
  
  /**
   * store error of read operation after get response from server
   *  
   * @param readOp the operation that execute error
   * @param serverError error that is returned from server
   */
  void storeServerErrorOfReadOp(ReadOperation readOp, ClientException serverError);
  
  /**
   * verify based on write operations that saved successful in list 
   * and current error read ops (execute from server) if system need to call write operation to server
   * <br>This method will check these following conditions:
   * <p> if any cache error, throw the first one.
   * <p> if no write operation available or no server read operation is errored, pass.
   * <p> if a server read operation failed with TABLE_NOT_EXIST and any write operation
   * uses that table, throw that error
   * <p> if a server read operation failed with KEY_NOT_EXIST and any UPDATE or DELETE
   * write operation uses that table and key, throw that error
   *  
   * @param wopsList The list of write operation that executed in cache
   */
  void verifyWriteOps(List<WriteOperation> successfulWriteOps) throws ClientException;
}
