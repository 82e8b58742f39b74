/*
 * Adds validation for increment, FieldExt write and alternative write requests on top of the base
 * input checks. Each public entry checks the table name and key, then the field lists, and finally
 * passes the summed sizes to validateInputSize. Failures are raised through verify or
 * throwClientException with an ErrorCode. FieldExt checks run per entry (op type, JSON path name,
 * value) and then reject duplicate names.
 */
package com.jalrolix.extension.imdb.validator;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.transaction.OperationType;
import com.jalrolix.imdb.validator.InputValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class InputValidatorExt extends InputValidator{

    public static void validateIncreaseAPI(String tableName, String key, String fieldName) {
        validateTableName(tableName);
        validateKey(key);
        // The field name is checked with SELECT rules, not with the JSON path rules applied to
        // FieldExt writes.
        validateFieldName(fieldName, OperationType.SELECT);
    }
    
    public static void validateWrite(String tableName, String key, List<FieldExt> fieldExtList) {
        validateTableName(tableName);
        validateKey(key);
        int fieldExtListByteSize = validateFieldExtList(fieldExtList);
        validateInputSize(tableName.length(), key.length(), fieldExtListByteSize);
    }

    public static void validateAlternativeWrite(String tableName, String key, List<FieldExt> fieldExtList,
            List<Field> fieldList) {
        validateTableName(tableName);
        validateKey(key);
        int fieldExtListByteSize = 0;
        int fieldListByteSize = 0;
        // Both lists must be non-null and at least one must be non-empty. For example, two empty
        // lists fail with FIELDNAME_LENGTH_INVALID, while a single empty list is allowed.
        if (fieldList == null || fieldExtList == null || fieldList.isEmpty() && fieldExtList.isEmpty()) {
            throwClientException(ErrorCode.FIELDNAME_LENGTH_INVALID);
        }
        // An empty list is skipped because validateFieldExtList rejects empty input, and it adds 0
        // to the size total.
        if (!fieldExtList.isEmpty()) {
            fieldExtListByteSize = validateFieldExtList(fieldExtList);
        }
        if (!fieldList.isEmpty()) {
            fieldListByteSize = validateFieldList(fieldList, OperationType.UPDATE);
        }
        validateInputSize(tableName.length(), key.length(), fieldExtListByteSize + fieldListByteSize);
    }

    private static int validateFieldExtList(List<FieldExt> fieldExtList) {
        verify((fieldExtList == null || fieldExtList.isEmpty()), ErrorCode.FIELDNAME_LENGTH_INVALID);
        int size = 0;
        for (FieldExt field : fieldExtList) {
            size += validateFieldExt(field);
        }
        List<String> fieldNameList = fieldExtList.stream().map(FieldExt::getFieldName).collect(Collectors.toList());
        Set<String> fieldNameSet = new HashSet<>(fieldNameList);
        // Duplicate names collapse in the set, so a smaller set means a repeat. For example, the
        // names $.a, $.b, $.a give 3 against 2 and fail.
        verify(fieldNameList.size() != fieldNameSet.size(), ErrorCode.FIELDNAME_DUPLICATED);
        return size;
    }
    
    private static int validateFieldExt(FieldExt fieldExt) {
        // Every entry must carry its versatile op type, which is written first on the wire.
        verify(fieldExt.getVersatileOpType() == null, ErrorCode.FIELD_VALUE_INVALID);
        String fieldName = fieldExt.getFieldName();
        byte[] fieldValue = fieldExt.getFieldValue();
        validateJsonPathForWriteAPI(fieldName);
        validateFieldValue(fieldValue);
        // Size counts name characters plus value bytes. For example, "$.ab" with a 10-byte value
        // adds 14.
        return fieldName.length() + fieldValue.length;
    }
    
    private static void validateJsonPathForWriteAPI(String jsonPathStr) {
        verify(jsonPathStr == null, ErrorCode.FIELDNAME_LENGTH_INVALID);
        verify(jsonPathStr.isEmpty(), ErrorCode.FIELDNAME_LENGTH_INVALID);
        // Only paths beginning with "$." pass this check, and compiling the path then catches
        // malformed syntax.
        verify(!jsonPathStr.startsWith("$."), ErrorCode.FIELDNAME_INVALID);
        try {
            JsonPath.compile(jsonPathStr);
        } catch (InvalidPathException ex) {
            throwClientException(ErrorCode.FIELDNAME_INVALID);
        }
    }
}
