/*
 * Folds an incoming insert, update, upsert or delete into the write operation already pending for
 * the same table name and key, so a later write on that key changes the op found for it instead of
 * being stored beside it. Each mergeXxxOpToWriteMap entry point looks up the pending op through
 * getExistedWriteOp and stores the new op when there is none. Otherwise it dispatches on the
 * pending op's type to a pair-specific merge. Field names are compared as Path objects with
 * startWith to find fields nested in one another, and both ops' field lists are edited in place. A
 * merge may also relabel, replace or remove the pending op, or throw ClientException with a key-
 * or field-conflict code; covering fields get their value re-read from the local cache.
 */
package com.jalrolix.imdb.cache;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Pair;
import com.jalrolix.imdb.transaction.OperationType;
import com.jalrolix.imdb.transaction.WriteOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Storage of pending ops is inherited, keyed by a Pair of table name and key; every method here
 * builds that Pair from the incoming op.
 */
class OperationMapper extends OperationConcurrentMapper {
    /**
     * Read only by selectNewestValue, to fetch the current value of a whole field after a nested
     * write was absorbed into it.
     */
    private LocalCache localCache;

    OperationMapper(LocalCache localCache) {
        this.localCache = localCache;
    }

    /**
     * An insert is accepted only when nothing is pending or a DELETE is pending; any pending
     * INSERT, UPDATE, UPSERT or REPLACE on the key throws CONFLICT_OPERATION_ON_KEY.
     */
    void mergeInsertOpToWriteMap(WriteOperation insertOp) throws ClientException {
        Pair<String, String> tableNameAndKey = new Pair<>(insertOp.getTableName(), insertOp.getKey());
        WriteOperation existedWriteOp = getExistedWriteOp(tableNameAndKey);

        if (existedWriteOp != null) {
            switch (existedWriteOp.getOperationType()) {
                case INSERT:
                case UPDATE:
                case UPSERT:
                case REPLACE:
                    throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_KEY);
                case DELETE:
                    // No break here, so control falls into default's break and nothing further
                    // runs.
                    mergeInsertOpToExistedDeleteOp(insertOp, existedWriteOp);
                default:
                    break;
            }
        } else {
            putToWriteMap(tableNameAndKey, insertOp);
        }
    }

    /**
     * Only a whole-record delete, meaning a null or empty field list, can be followed by an
     * insert; it becomes a REPLACE carrying the insert's fields, and the insert op takes the
     * delete's place. A delete of named fields throws CONFLICT_OPERATION_ON_KEY.
     */
    private void mergeInsertOpToExistedDeleteOp(WriteOperation insertOp, WriteOperation existedDeleteOp) throws ClientException {
        List<Field> toInsertFields = insertOp.getFields();
        List<Field> deletedFields = existedDeleteOp.getFields();

        //check if previous delete is whole record
        if (deletedFields == null || deletedFields.isEmpty()) {
            // The stored REPLACE gets a new list holding the same Field objects, not the caller's
            // list object.
            List<Field> fields = new ArrayList<>();

            //DELETE + INSERT -> REPLACE
            fields.addAll(toInsertFields);
            insertOp.setOperationType(OperationType.REPLACE);
            insertOp.setFields(fields);

            //put into map
            replaceInWriteMap(new Pair<>(insertOp.getTableName(), insertOp.getKey()), insertOp);
        } else {
            //error
            throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_KEY);
        }
    }

    /**
     * When an op is pending, the update is always folded into that op and updateOp itself is not
     * stored; only the DELETE branch can throw.
     */
    void mergeUpdateOpToWriteMap(WriteOperation updateOp) throws ClientException {
        Pair<String, String> pairTableNameKey = new Pair<>(updateOp.getTableName(), updateOp.getKey());
        WriteOperation existedOp = getExistedWriteOp(pairTableNameKey);

        if (existedOp != null) {
            switch (existedOp.getOperationType()) {
                case INSERT:
                    mergeUpdateOpToExistedInsertOp(updateOp, existedOp);
                    break;
                case DELETE:
                    mergeUpdateOpToExistedDeleteOp(updateOp, existedOp);
                    break;
                case UPDATE:
                    mergeUpdateOpToExistedUpdateOp(updateOp, existedOp);
                    break;
                case UPSERT:
                    mergeUpdateOpToExistedUpsertOp(updateOp, existedOp);
                    break;
                case REPLACE:
                    mergeUpdateOpToExistedReplaceOp(updateOp, existedOp);
                    break;
                default:
                    break;
            }
        } else {
            //not exist old op on this tableName and key
            // just put new update op into map
            putToWriteMap(pairTableNameKey, updateOp);
        }
    }

    /**
     * Absorbs update fields into a pending INSERT, which stays an INSERT. An update field at or
     * under an inserted path makes the inserted field's value be re-read whole from the cache, and
     * the update field is dropped; the other update fields are appended. Example: INSERT(a) +
     * UPDATE(a.b, c) gives a refreshed, a.b dropped, c appended, so INSERT(a, c). Upserts on a
     * pending INSERT also come here.
     */
    private void mergeUpdateOpToExistedInsertOp(WriteOperation updateOp, WriteOperation existedInsertOp) {
        List<Field> toUpdateFields = updateOp.getFields();
        List<Field> insertedFields = existedInsertOp.getFields();

        List<String> toRemoveOutToUpdateField = new ArrayList<>();

        for (Field toUpdateField : toUpdateFields) {
            for (Field insertedField : insertedFields) {
                // Both Paths are rebuilt for every pair, so the work grows as update fields times
                // inserted fields.
                Path insertedPath = Path.unsafeConstructFrom(insertedField.getFieldName());
                Path toUpdatePath = Path.unsafeConstructFrom(toUpdateField.getFieldName());
                if (toUpdatePath.startWith(insertedPath)) {
                    //INSERT(field1) + UPDATE(field1.p1) => INSERT(field1)
                    insertedField.setFieldValue(selectNewestValue(updateOp.getTableName(), updateOp.getKey(), insertedField.getFieldName()));

                    //mark this update field to remove to prevent double deal
                    toRemoveOutToUpdateField.add(toUpdateField.getFieldName());
                }
            }
        }

        //remove all update fields marked above, already merged into insert
        toUpdateFields.removeIf((field -> toRemoveOutToUpdateField.contains(field.getFieldName())));

        //merge remaining fields into insert
        insertedFields.addAll(toUpdateFields);
    }

    /**
     * Two-way merge that leaves the pending op's type unchanged, which is why pending UPSERT and
     * REPLACE reuse it. A pending field under an incoming path is dropped, since the incoming one
     * covers it. An incoming field under a pending path is dropped after the pending field is
     * refreshed from the cache. Example: UPDATE(a.b, c) + UPDATE(a, c.d) drops a.b, refreshes c,
     * drops c.d and appends a, giving UPDATE(c, a).
     */
    private void mergeUpdateOpToExistedUpdateOp(WriteOperation updateOp, WriteOperation existedUpdateOp) {
        List<Field> updatedFields = existedUpdateOp.getFields();
        List<Field> toUpdateFields = updateOp.getFields();

        List<String> toRemoveOutUpdatedField = new ArrayList<>();
        List<String> toRemoveOutToUpdateField = new ArrayList<>();

        for (Field updatedField : updatedFields) {
            for (Field toUpdateField : toUpdateFields) {
                Path updatedPath = Path.unsafeConstructFrom(updatedField.getFieldName());
                Path toUpdatePath = Path.unsafeConstructFrom(toUpdateField.getFieldName());

                // This test runs first, so a pair for which both tests would hold is resolved by
                // dropping the pending field and keeping the incoming one.
                if (updatedPath.startWith(toUpdatePath)) {
                    toRemoveOutUpdatedField.add(updatedField.getFieldName());
                } else if (toUpdatePath.startWith(updatedPath)) {
                    //UPDATE(field1) + UPDATE(field1.p1) => UPDATE(field1) <=> UPDATE(field1.p1)
                    toRemoveOutToUpdateField.add(toUpdateField.getFieldName());
                    // The whole pending field is re-read from the cache rather than patched with
                    // the incoming sub-field's value.
                    updatedField.setFieldValue(selectNewestValue(updateOp.getTableName(), updateOp.getKey(), updatedField.getFieldName()));
                }
            }
        }

        //remove all field marked in above, have been put into update op;
        updatedFields.removeIf((field -> toRemoveOutUpdatedField.contains(field.getFieldName())));
        // This edits updateOp's own list too; what survives is appended to the pending op.
        toUpdateFields.removeIf((field -> toRemoveOutToUpdateField.contains(field.getFieldName())));

        //merge remaining fields into existing update
        updatedFields.addAll(toUpdateFields);
    }

    /**
     * A pending UPSERT keeps its type and takes the update-on-update field merge.
     */
    private void mergeUpdateOpToExistedUpsertOp(WriteOperation updateOp, WriteOperation existedUpsertOp) {
        mergeUpdateOpToExistedUpdateOp(updateOp, existedUpsertOp);
    }

    /**
     * A pending REPLACE keeps its type and takes the update-on-update field merge.
     */
    private void mergeUpdateOpToExistedReplaceOp(WriteOperation updateOp, WriteOperation existedReplaceOp) {
        mergeUpdateOpToExistedUpdateOp(updateOp, existedReplaceOp);
    }

    /**
     * Only a delete of named fields can absorb an update; a whole-record delete throws
     * CONFLICT_OPERATION_ON_KEY. A deleted field under an update path is dropped, and an update
     * path under a deleted field throws CONFLICT_OPERATION_ON_FIELD. The pending op becomes an
     * UPDATE holding the remaining deleted fields plus all update fields. Example: DELETE(a.b, x)
     * + UPDATE(a) gives UPDATE(x, a).
     */
    private void mergeUpdateOpToExistedDeleteOp(WriteOperation updateOp, WriteOperation existedDeleteOp) throws ClientException {
        List<Field> deletedFields = existedDeleteOp.getFields();

        //check if previous delete is whole record
        if (deletedFields != null && !deletedFields.isEmpty()) {
            List<Field> toUpdateFields = updateOp.getFields();

            List<String> toRemoveOutDeletedField = new ArrayList<>();

            // Every pair is checked before either list changes, so a field conflict leaves the
            // pending delete as it was.
            for (Field deletedField : deletedFields) {
                for (Field toUpdateField : toUpdateFields) {
                    Path deletedPath = Path.unsafeConstructFrom(deletedField.getFieldName());
                    Path toUpdatePath = Path.unsafeConstructFrom(toUpdateField.getFieldName());
                    if (deletedPath.startWith(toUpdatePath)) {
                        toRemoveOutDeletedField.add(deletedField.getFieldName());
                    } else if (toUpdatePath.startWith(deletedPath)) {
                        throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_FIELD);
                    }
                }
            }

            //list field not conflict on deleted field, put into deleted op;
            deletedFields.removeIf((field -> toRemoveOutDeletedField.contains(field.getFieldName())));

            //Merge two field, DELETE + UPDATE -> UPDATE
            deletedFields.addAll(toUpdateFields);
            // The pending op object is relabelled in place rather than being replaced in the map.
            existedDeleteOp.setOperationType(OperationType.UPDATE);
        } else {
            throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_KEY);
        }
    }


    /**
     * Upserts fold into any pending op. A pending INSERT keeps its type and uses the
     * update-into-insert merge, a pending UPDATE, UPSERT or REPLACE keeps its type and uses
     * update-on-update, and a pending DELETE has its own handling.
     */
    void mergeUpsertOpToWriteMap(WriteOperation upsertOp) throws ClientException {
        Pair<String, String> tableNameAndKey = new Pair<>(upsertOp.getTableName(), upsertOp.getKey());
        WriteOperation existedOp = getExistedWriteOp(tableNameAndKey);

        if (existedOp != null) {
            switch (existedOp.getOperationType()) {
                case INSERT:
                    mergeUpsertOpToExistedInsertOp(upsertOp, existedOp);
                    break;
                case DELETE:
                    mergeUpsertOpToExistedDeleteOp(upsertOp, existedOp);
                    break;
                case UPDATE:
                    mergeUpsertOpToExistedUpdateOp(upsertOp, existedOp);
                    mergeUpsertOpToExistedReplaceOp(upsertOp, existedOp);
                    break;
                case UPSERT:
                    mergeUpsertOpToExistedUpsertOp(upsertOp, existedOp);
                    break;
                case REPLACE:
                    mergeUpsertOpToExistedReplaceOp(upsertOp, existedOp);
                    break;
                default:
                    break;
            }
        } else {
            //not exist old op on this tableName and key
            // just put new upsert op into map
            putToWriteMap(tableNameAndKey, upsertOp);
        }
    }

    /**
     * The upsert's fields are treated exactly as an update's, and the op stays an INSERT.
     */
    private void mergeUpsertOpToExistedInsertOp(WriteOperation upsertOp, WriteOperation existedInsertOp) {
        mergeUpdateOpToExistedInsertOp(upsertOp, existedInsertOp);
    }

    /**
     * Unlike an update, an upsert under a deleted field is no conflict; only deleted fields under
     * an upsert path are dropped. Example: DELETE(a.b, x) + UPSERT(a, x.y) gives UPDATE(x, a,
     * x.y). After a whole-record delete the pending op becomes an UPSERT whose list is the
     * upsert's own list, with an extra leading field.
     */
    private void mergeUpsertOpToExistedDeleteOp(WriteOperation upsertOp, WriteOperation existedDeleteOp) {
        List<Field> toUpsertFields = upsertOp.getFields();
        List<Field> deletedFields = existedDeleteOp.getFields();

        //check if previous delete is whole record
        if (deletedFields != null && !deletedFields.isEmpty()) {
            List<String> toRemoveOutDeletedFields = new ArrayList<>();

            for (Field deletedField : deletedFields) {
                for (Field toUpsertField : toUpsertFields) {
                    Path deletedPath = Path.unsafeConstructFrom(deletedField.getFieldName());
                    Path toUpsertPath = Path.unsafeConstructFrom(toUpsertField.getFieldName());
                    if (deletedPath.startWith(toUpsertPath)) {
                        toRemoveOutDeletedFields.add(deletedField.getFieldName());
                    }
                }
            }

            deletedFields.removeIf((field -> toRemoveOutDeletedFields.contains(field.getFieldName())));
            deletedFields.addAll(toUpsertFields);

            //Merge two field, DELETE + UPSERT -> UPDATE
            existedDeleteOp.setOperationType(OperationType.UPDATE);
        } else {
            //DELETE + UPSERT => UPSERT

            //add field "" to represent "will overwrite whole record"
            toUpsertFields.add(0, new Field("", null));

            existedDeleteOp.setOperationType(OperationType.UPSERT);
            existedDeleteOp.setFields(toUpsertFields);
        }

    }

    /**
     * The pending op keeps its type; fields merge as update-on-update.
     */
    private void mergeUpsertOpToExistedUpdateOp(WriteOperation upsertOp, WriteOperation existedUpdateOp) {
        mergeUpdateOpToExistedUpdateOp(upsertOp, existedUpdateOp);
    }

    /**
     * The pending op keeps its type; fields merge as update-on-update.
     */
    private void mergeUpsertOpToExistedReplaceOp(WriteOperation upsertOp, WriteOperation existedReplaceOp) {
        mergeUpdateOpToExistedUpdateOp(upsertOp, existedReplaceOp);
    }

    /**
     * A pending UPSERT absorbs another upsert as update-on-update and stays an UPSERT.
     */
    private void mergeUpsertOpToExistedUpsertOp(WriteOperation upsertOp, WriteOperation existedUpsertOp) {
        mergeUpsertOpToExistedUpdateOp(upsertOp, existedUpsertOp);
    }

    /**
     * Every pending type is handled. An INSERT may be trimmed or removed, UPDATE, UPSERT and
     * REPLACE may be replaced by a whole-record delete, and two deletes combine into one.
     */
    void mergeDeleteOpToWriteMap(WriteOperation deleteOp) throws ClientException {
        Pair<String, String> tableNameAndKey = new Pair<>(deleteOp.getTableName(), deleteOp.getKey());
        WriteOperation existedOp = getExistedWriteOp(tableNameAndKey);

        if (existedOp != null) {
            switch (existedOp.getOperationType()) {
                case INSERT:
                    mergeDeleteOpToExistedInsertOp(deleteOp, existedOp);
                    break;
                case DELETE:
                    mergeDeleteOpToExistedDeleteOp(deleteOp, existedOp);
                    break;
                case UPDATE:
                    mergeDeleteOpToExistedUpdateOp(deleteOp, existedOp);
                    break;
                case UPSERT:
                    mergeDeleteOpToExistedUpsertOp(deleteOp, existedOp);
                    break;
                case REPLACE:
                    mergeDeleteOpToExistedReplaceOp(deleteOp, existedOp);
                    break;
                default:
                    break;
            }
        } else {
            //this is the first op to key
            putToWriteMap(tableNameAndKey, deleteOp);
        }
    }

    /**
     * Each delete field must hit a pending inserted field. An equal path removes that inserted
     * field, and a path under one refreshes it from the cache; break keeps the first hit. A delete
     * field that hits none throws CONFLICT_OPERATION_ON_FIELD. A whole-record delete, or one that
     * removes every inserted field, removes the pending entry. Example: INSERT(a, b) + DELETE(a)
     * gives INSERT(b); a further DELETE(b) removes the entry.
     */
    private void mergeDeleteOpToExistedInsertOp(WriteOperation deleteOp, WriteOperation existedInsertOp) throws ClientException {
        List<Field> toDeleteFields = deleteOp.getFields();
        List<Field> insertedFields = existedInsertOp.getFields();
        Pair<String, String> tableNameAndKey = new Pair<>(deleteOp.getTableName(), deleteOp.getKey());

        if (toDeleteFields != null && !toDeleteFields.isEmpty()) {
            List<String> toRemoveOutInsertedField = new ArrayList<>();
            for (Field toDeleteField : toDeleteFields) {
                boolean isValidDelete = false;
                for (Field insertedField : insertedFields) {
                    Path toDeletePath = Path.unsafeConstructFrom(toDeleteField.getFieldName());
                    Path insertedPath = Path.unsafeConstructFrom(insertedField.getFieldName());

                    if (insertedPath.equals(toDeletePath)) {
                        //INSERT(field1.p1) + DELETE(field1.p1) => field1.p1 dropped from INSERT
                        toRemoveOutInsertedField.add(insertedField.getFieldName());
                        isValidDelete = true;
                        break;
                    } else if (toDeletePath.startWith(insertedPath)) {
                        //INSERT(field1.p1) + DELETE(field1.p1.p2) => INSERT(field1.p1) with newest value
                        insertedField.setFieldValue(selectNewestValue(deleteOp.getTableName(), deleteOp.getKey(), insertedField.getFieldName()));
                        isValidDelete = true;
                        break;
                    }
                }

                if (!isValidDelete) {
                    throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_FIELD);
                }
            }


            //remove all inserted fields marked above as deleted
            insertedFields.removeIf(field -> (toRemoveOutInsertedField.contains(field.getFieldName())));

            // An INSERT with no fields left is removed from the map rather than kept empty.
            if (insertedFields.size() == 0) {
                //INSERT + DELETE(all field have been inserted would be removed) => remove insert operation
                removeOutOfWriteMap(tableNameAndKey);
            }
        } else {
            //INSERT + DELETE => remove from map
            removeOutOfWriteMap(tableNameAndKey);
        }


    }

    /**
     * Merges two deletes of named fields into one list. A new path under a pending one throws
     * CONFLICT_OPERATION_ON_FIELD, and a pending path under a new one is dropped as redundant.
     * Example: DELETE(a.b, c) + DELETE(a, d) gives DELETE(c, a, d). A pending whole-record delete
     * throws CONFLICT_OPERATION_ON_KEY.
     */
    private void mergeDeleteOpToExistedDeleteOp(WriteOperation deleteOp, WriteOperation existedDeleteOp) throws ClientException {
        List<Field> deletedFields = existedDeleteOp.getFields();

        //check if previous delete is whole record
        if (deletedFields != null && !deletedFields.isEmpty()) {
            List<Field> toDeleteFields = deleteOp.getFields();

            //new delete targets specific fields
            if (toDeleteFields != null && !toDeleteFields.isEmpty()) {
                List<String> toRemoveOutDeletedField = new ArrayList<>();
                for (Field deletedField : deletedFields) {
                    for (Field toDeleteField : toDeleteFields) {
                        Path deletedPath = Path.unsafeConstructFrom(deletedField.getFieldName());
                        Path toDeletePath = Path.unsafeConstructFrom(toDeleteField.getFieldName());

                        //DELETE(field1)+DELETE(field1.p1) => conflict
                        if (toDeletePath.startWith(deletedPath)) {
                            throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_FIELD);
                        } else if (deletedPath.startWith(toDeletePath)) {
                            //DELETE(field1.p1)+DELETE(field1); KEEP DELETE(field1)
                            toRemoveOutDeletedField.add(deletedField.getFieldName());
                        }
                    }
                }

                //remove redundant fields out of deleted fields list
                deletedFields.removeIf(field -> (toRemoveOutDeletedField.contains(field.getFieldName())));

                //merge delete field... eg DELETE(field1) + DELETE(field2) => DELETE(field1, field2)
                deletedFields.addAll(toDeleteFields);
            } else {
                // The new delete names no fields, so its null or empty list replaces the pending
                // one, widening the pending delete to the whole record.
                existedDeleteOp.setFields(toDeleteFields);
            }
        } else {
            throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_KEY);
        }
    }

    /**
     * Also serves a pending UPSERT, whose type is kept. Updated fields under a delete path are
     * dropped, and delete paths under an updated field refresh that field and are dropped; the
     * remaining delete fields are appended to the update's list. Example: UPDATE(a, b.c) +
     * DELETE(b, a.x) gives UPDATE(a, b) with a refreshed. A whole-record delete replaces the
     * pending op.
     */
    private void mergeDeleteOpToExistedUpdateOp(WriteOperation deleteOp, WriteOperation existedUpdateOp) {
        List<Field> toDeleteFields = deleteOp.getFields();
        Pair<String, String> tableNameAndKey = new Pair<>(deleteOp.getTableName(), deleteOp.getKey());

        if (toDeleteFields != null && !toDeleteFields.isEmpty()) {
            List<Field> updatedFields = existedUpdateOp.getFields();
            List<String> toRemoveOutUpdatedField = new ArrayList<>();
            List<String> toRemoveOutToDeleteField = new ArrayList<>();
            for (Field updatedField : updatedFields) {
                for (Field toDeleteField : toDeleteFields) {
                    Path updatedPath = Path.unsafeConstructFrom(updatedField.getFieldName());
                    Path toDeletePath = Path.unsafeConstructFrom(toDeleteField.getFieldName());
                    if (updatedPath.startWith(toDeletePath)) {
                        toRemoveOutUpdatedField.add(updatedField.getFieldName());
                    } else if (toDeletePath.startWith(updatedPath)) {
                        updatedField.setFieldValue(selectNewestValue(existedUpdateOp.getTableName(), existedUpdateOp.getKey(), updatedField.getFieldName()));
                        toRemoveOutToDeleteField.add(toDeleteField.getFieldName());
                    }
                }
            }

            //merge all field not over lap to updated field
            updatedFields.removeIf((field) -> toRemoveOutUpdatedField.contains(field.getFieldName()));
            toDeleteFields.removeIf((field) -> toRemoveOutToDeleteField.contains(field.getFieldName()));
            // The appended fields come from the delete op but now sit in the pending op's list
            // under its existing type.
            updatedFields.addAll(toDeleteFields);

        } else {
            //UPDATE((field1,field1.p1) +DELETE() => DELETE()
            replaceInWriteMap(tableNameAndKey, deleteOp);
        }
    }

    /**
     * Replaced fields under a delete path are removed, and that delete field counts as handled; a
     * delete path under a replaced field refreshes it from the cache. Example: REPLACE(a, b.c) +
     * DELETE(b, a.x) gives REPLACE(a) with a refreshed, while DELETE(d) throws. A whole-record
     * delete replaces the pending op.
     */
    private void mergeDeleteOpToExistedReplaceOp(WriteOperation deleteOp, WriteOperation existedReplaceOp) {
        List<Field> toDeleteFields = deleteOp.getFields();
        Pair<String, String> tableNameAndKey = new Pair<>(deleteOp.getTableName(), deleteOp.getKey());

        if (toDeleteFields != null && !toDeleteFields.isEmpty()) {
            List<Field> replacedFields = existedReplaceOp.getFields();
            List<String> toRemoveOutReplacedField = new ArrayList<>();
            List<String> toRemoveOutToDeleteField = new ArrayList<>();
            for (Field replacedField : replacedFields) {
                for (Field toDeleteField : toDeleteFields) {
                    Path replacedPath = Path.unsafeConstructFrom(replacedField.getFieldName());
                    Path toDeletePath = Path.unsafeConstructFrom(toDeleteField.getFieldName());
                    //REPLACED((field1.p1 = 123) + DELETED(field1.p1) => REPLACED()
                    if (replacedPath.startWith(toDeletePath)) {
                        toRemoveOutReplacedField.add(replacedField.getFieldName());
                        toRemoveOutToDeleteField.add(toDeleteField.getFieldName());
                    }
                    //REPLACED((field1 = 123) + DELETED(field1.p1) => REPLACED(field1) with newest value
                    else if (toDeletePath.startWith(replacedPath)) {
                        replacedField.setFieldValue(selectNewestValue(existedReplaceOp.getTableName(), existedReplaceOp.getKey(), replacedField.getFieldName()));
                        toRemoveOutToDeleteField.add(toDeleteField.getFieldName());
                    }
                }
            }

            replacedFields.removeIf((field) -> toRemoveOutReplacedField.contains(field.getFieldName()));
            toDeleteFields.removeIf((field) -> toRemoveOutToDeleteField.contains(field.getFieldName()));

            // A delete field is left here only when no replaced path lies above or below it.
            if (toDeleteFields.size() > 0) {
                //DELETE(field3) conflict with REPLACE((field1,field2)
                throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_FIELD);
            }
        } else {
            //REPLACE((field1.p1 = 123) + DELETE() => DELETE()
            replaceInWriteMap(tableNameAndKey, deleteOp);
        }
    }

    /**
     * A pending UPSERT gets the same treatment as an UPDATE and keeps its type unless a
     * whole-record delete replaces it.
     */
    private void mergeDeleteOpToExistedUpsertOp(WriteOperation deleteOp, WriteOperation existedUpsertOp) {
        mergeDeleteOpToExistedUpdateOp(deleteOp, existedUpsertOp);
    }

    /**
     * Asks the cache for this one field and returns the value of the first Field returned. get(0)
     * throws IndexOutOfBoundsException if the cache returns an empty list.
     */
    private byte[] selectNewestValue(String tableName, String key, String fieldName) {
        return (localCache.selectFromCache(tableName, key, Collections.singletonList(fieldName)).get(0)).getFieldValue();
    }
}
