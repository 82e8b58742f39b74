/*
 * Public entry points combine the protected checks, and every failure goes through verify. Checks
 * run in a fixed order: table name, key, fields, then total size. The ErrorCode thrown is
 * therefore that of the earliest rule broken. Write checks also add up name lengths in chars and
 * value lengths in bytes to enforce the combined size limit.
 */
package com.jalrolix.imdb.validator;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cache.element.Element;
import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.ValueType;
import com.jalrolix.imdb.transaction.OperationType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks of client input before anything is sent. Each failed check throws a ClientException with
 * its ErrorCode.
 */
public class InputValidator {
    public static final int MAX_TABLENAME_LENGTH = 64;
    public static final int MAX_KEY_LENGTH = 256;
    public static final int MAX_FIELDNAME_LENGTH = 256;
    /**
     * Table name, key, field names and values of one write together.
     */
    public static final int MAX_INPUT_SIZE = 8 * 1024 * 1024;

    protected InputValidator() {
    }

    /**
     * Throws when failed is true.
     */
    protected static void verify(boolean failed, ErrorCode errorCode) {
        if (failed)
            throwClientException(errorCode);
    }

    protected static void throwClientException(ErrorCode errorCode) {
        throw new ClientException(errorCode);
    }

    /**
     * Letters, digits and '_' only.
     */
    protected static void validateTableName(String tableName) {
        verify(tableName == null || tableName.isEmpty() || tableName.length() > MAX_TABLENAME_LENGTH,
                ErrorCode.TABLENAME_LENGTH_INVALID);
        // The length check runs first, so a null name throws there before matches is called.
        // Without flags, \w means ASCII letters, digits and underscore, so a name holding an
        // accented letter fails with TABLENAME_INVALID.
        verify(!tableName.matches("\\w+"), ErrorCode.TABLENAME_INVALID);
    }

    public static void validateKey(String key) {
        // Length counts UTF-16 chars: 256 passes, 257 fails.
        verify(key == null || key.isEmpty() || key.length() > MAX_KEY_LENGTH, ErrorCode.KEY_LENGTH_INVALID);
    }

    /**
     * A name is a field or a path into one, such as "a.b[1]"; it must start with a field.
     */
    protected static void validateFieldName(String fieldName, OperationType operationType) {
        verify(fieldName == null || fieldName.isEmpty() || fieldName.length() > MAX_FIELDNAME_LENGTH,
                ErrorCode.FIELDNAME_LENGTH_INVALID);
        // The name fails when its parsed path is empty or starts with anything other than a field
        // element.
        Path path = Path.unsafeConstructFrom(fieldName);
        verify(path.isEmpty() || path.getFirst().getType() != Element.ElementType.FIELD, ErrorCode.FIELDNAME_INVALID);
    }

    /**
     * Returns the byte size of the names and values. Values are checked unless the fields are
     * deleted.
     */
    protected static int validateFieldList(List<Field> fieldList, OperationType operationType) {
        // A null or empty list, a null field and a bad name length all report
        // FIELDNAME_LENGTH_INVALID.
        verify(fieldList == null || fieldList.isEmpty(), ErrorCode.FIELDNAME_LENGTH_INVALID);
        Set<String> names = new HashSet<>();
        int size = 0;
        for (Field field : fieldList) {
            verify(field == null, ErrorCode.FIELDNAME_LENGTH_INVALID);
            validateFieldName(field.getFieldName(), operationType);
            // Set.add returns false for a name already seen, so a list holding "a" twice fails on
            // the second entry.
            verify(!names.add(field.getFieldName()), ErrorCode.FIELDNAME_DUPLICATED);
            size += field.getFieldName().length();
            // Deletes carry only names. For fields a with 3 bytes and bc with 5 bytes, an insert
            // counts 1+3+2+5 = 11, but a delete counts only 3.
            if (operationType != OperationType.DELETE) {
                validateFieldValue(field.getFieldValue());
                size += field.getFieldValue().length;
            }
        }
        return size;
    }

    protected static void validateFieldValue(byte[] fieldValue) {
        verify(fieldValue == null, ErrorCode.FIELD_VALUE_INVALID);
    }

    protected static void validateInputSize(int tableNameSize, int keySize, int fieldsSize) {
        // Summing in long stops three large ints from overflowing past the check. Table 10, key 20
        // and fields 8,388,600 give 8,388,630, which exceeds 8,388,608 and fails.
        verify((long) tableNameSize + keySize + fieldsSize > MAX_INPUT_SIZE, ErrorCode.DATA_TOO_LARGE);
    }

    public static void validateJsonNode(JsonNode jsonNode) {
        // isMissingNode catches Jackson's placeholder for an absent path, so that counts as no
        // JSON.
        verify(jsonNode == null || jsonNode.isMissingNode(), ErrorCode.WHOLE_JSON_INVALID);
    }

    public static void validateCreateOrDropTable(String tableName) {
        validateTableName(tableName);
    }

    public static void validateCreateOrDropIndex(String tableName, String fieldName) {
        validateTableName(tableName);
        validateFieldName(fieldName, OperationType.SELECT);
    }

    public static void validateInsert(String tableName, String key, List<Field> fieldList) {
        validateWrite(tableName, key, fieldList, OperationType.INSERT);
    }

    public static void validateUpdate(String tableName, String key, List<Field> fieldList) {
        validateWrite(tableName, key, fieldList, OperationType.UPDATE);
    }

    private static void validateWrite(String tableName, String key, List<Field> fieldList, OperationType operationType) {
        validateTableName(tableName);
        validateKey(key);
        int fieldListSize = validateFieldList(fieldList, operationType);
        validateInputSize(tableName.length(), key.length(), fieldListSize);
    }

    /**
     * A null name list means the whole record.
     */
    public static void validateSelectOrDelete(String tableName, String key, List<String> fieldNameList) {
        validateTableName(tableName);
        validateKey(key);
        validateFieldNames(fieldNameList);
    }

    private static void validateFieldNames(List<String> fieldNameList) {
        // Unlike validateFieldList, this accepts a null list, but a null name inside the list
        // fails the length check.
        if (fieldNameList == null)
            return;
        Set<String> names = new HashSet<>();
        for (String fieldName : fieldNameList) {
            validateFieldName(fieldName, OperationType.SELECT);
            verify(!names.add(fieldName), ErrorCode.FIELDNAME_DUPLICATED);
        }
    }

    /**
     * A numeric range whose begin is not above its end, on a table and an indexed field name.
     */
    public static void validateScanWithLongRange(Filter filter, List<String> fieldNameList, boolean accumulate, int maxRecord) {
        // A null filter fails here, before any of its getters are called.
        verify(filter == null, ErrorCode.SEC_RANGE_INVALID);
        validateTableName(filter.getTableName());
        validateFieldName(filter.getFieldName(), OperationType.SELECT);
        // One verify covers three rules: the filter must be numeric, begin must not exceed end,
        // and maxRecord must be positive. Begin 5 with end 5 passes; begin 6 with end 5 fails.
        verify(filter.getValueType() != ValueType.NUMERIC || filter.getBeginInLong() > filter.getEndInLong()
                || maxRecord <= 0, ErrorCode.SEC_RANGE_INVALID);
        validateFieldNames(fieldNameList);
    }
}
