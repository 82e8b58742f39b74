/*
 * Checks that InputValidator and JsonUtil reject bad input by throwing ClientException with the
 * matching ErrorCode, and that well-formed input passes without throwing. assertCode runs one
 * check and compares the code the exception carries. A check that throws nothing, or throws
 * another type, fails inside assertThrows.
 */
package com.jalrolix.imdb.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.util.JsonUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class InputValidatorTest {

    private static void assertCode(ErrorCode expected, Executable check) {
        assertEquals(expected, assertThrows(ClientException.class, check).getErrorCode());
    }

    @Test
    void badInputGetsItsErrorCode() {
        Field field = new Field("a", new byte[]{1});
        assertCode(ErrorCode.TABLENAME_LENGTH_INVALID, () -> InputValidator.validateCreateOrDropTable(""));
        // A name containing a space is rejected for its content, while an empty name is rejected
        // for its length.
        assertCode(ErrorCode.TABLENAME_INVALID, () -> InputValidator.validateCreateOrDropTable("a b"));
        assertCode(ErrorCode.KEY_LENGTH_INVALID, () -> InputValidator.validateInsert("t",
                "k".repeat(InputValidator.MAX_KEY_LENGTH + 1), Collections.singletonList(field)));
        // The same Field object twice counts as a duplicated field name.
        assertCode(ErrorCode.FIELDNAME_DUPLICATED, () -> InputValidator.validateUpdate("t", "k", Arrays.asList(field, field)));
        // An empty field list must be reported as FIELDNAME_LENGTH_INVALID.
        assertCode(ErrorCode.FIELDNAME_LENGTH_INVALID, () -> InputValidator.validateInsert("t", "k", Collections.emptyList()));
        // An index alone with no name before it is rejected, while "a.b[1]" passes in
        // goodInputPasses.
        assertCode(ErrorCode.FIELDNAME_INVALID, () -> InputValidator.validateSelectOrDelete("t", "k", Collections.singletonList("[0]")));
        // A Field built with a name only and no value.
        assertCode(ErrorCode.FIELD_VALUE_INVALID, () -> InputValidator.validateInsert("t", "k", Collections.singletonList(new Field("a"))));
        // One value of MAX_INPUT_SIZE bytes, with table, key and name on top, must be refused as
        // too large.
        assertCode(ErrorCode.DATA_TOO_LARGE, () -> InputValidator.validateInsert("t", "k",
                Collections.singletonList(new Field("a", new byte[InputValidator.MAX_INPUT_SIZE]))));
        // Both a null node and malformed JSON text give WHOLE_JSON_INVALID.
        assertCode(ErrorCode.WHOLE_JSON_INVALID, () -> InputValidator.validateJsonNode(null));
        assertCode(ErrorCode.WHOLE_JSON_INVALID, () -> JsonUtil.convertJsonDataToFields("{not json"));
        // A range from 10 down to 1 is refused, while the range from 1 to 1 in goodInputPasses is
        // accepted.
        assertCode(ErrorCode.SEC_RANGE_INVALID, () -> InputValidator.validateScanWithLongRange(
                Filter.range("t", "age", 10, 1), null, true, 10));
    }

    @Test
    void goodInputPasses() {
        // An underscore in a table name is allowed, unlike the space rejected above.
        InputValidator.validateInsert("t_1", "k", Collections.singletonList(new Field("a", new byte[]{1})));
        InputValidator.validateSelectOrDelete("t", "k", Arrays.asList("a.b[1]", "c"));
        InputValidator.validateScanWithLongRange(Filter.range("t", "age", 1, 1), null, true, 10);
    }
}
