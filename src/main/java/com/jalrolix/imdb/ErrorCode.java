/*
 * Maps the numeric error codes used by the database to named constants and back. The constructor
 * stores each code as a short. At class load, a lookup table is filled from all constants, and
 * valueOf(int) uses it to turn a received number into a constant.
 */
package com.jalrolix.imdb;

import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;

import java.util.Map;

public enum ErrorCode {
    NO_ERROR(0),
    INTERNAL_ERROR(1),
    CLOSED_ERROR(2),
    TIMEOUT_ERROR(3),
    //TABLE
    TABLENAME_LENGTH_INVALID(11),
    TABLENAME_INVALID(12),
    TABLE_EXIST(13),
    TABLE_NOT_EXIST(14),
    TABLE_IN_USE(15),
    TABLE_OPERATION_TIMEOUT(16),
    //KEY
    KEY_LENGTH_INVALID(31),
    KEY_INVALID(32),
    KEY_EXIST(33),
    KEY_NOT_EXIST(34),
    //FIELD
    FIELDNAME_LENGTH_INVALID(51),
    FIELDNAME_INVALID(52),
    FIELD_EXIST(53),
    FIELD_NOT_EXIST(54),
    FIELD_PATH_INVALID(55),
    FIELD_VALUE_INVALID(56),
    FIELDNAME_DUPLICATED(57),
    DATA_TOO_LARGE(60),
    OPERATION_TIMEOUT(70),
    GET_CLUSTER_ERROR(94),
    CLUSTER_NOT_READY(201),
    GET_TERM_ERROR(95),
    WHOLE_JSON_INVALID(102),

    OPERATION_ORDER_INVALID(2010),
    CONFLICT_OPERATION_ON_KEY(202),
    CONFLICT_OPERATION_ON_FIELD(203),
    TRANSACTION_CONFLICTED(307),
    TRANSACTION_WAIT_DIE(308),
    //other
    TRANSACTION_STATE_INVALID(310),
    MONEY_NOT_FOUND(404),
    SOMETHING_WENT_WRONG(500),
    FILE_NOT_EXIST(503),

    //SEC_INDEX
    SEC_RANGE_INVALID(600),
    SEC_INDEX_EXIST(601),
    SEC_INDEX_NOT_EXIST(602),
    SEC_INDEX_IN_USE(603),

    CBOR_GENERAL(999),
    UNSUPPORTED(9999),

    PARTITION_NOT_EXIST(17),
    DOCUMENT_VERSION_EXISTED(59),
    LIST_NAME_AND_VALUE_NOT_SAME_SIZE(101),
    CREATE_DEFINITION_JSON_INVALID(103),
    INSERT_FIELDS_NOT_CONTAIN_REQUIRED(104),

    ERR_INSERT_FIELDS_NOT_CONTAIN_REQUIRED(167),
    ERR_UPSERT_BY_FIELD_NOT_SUPPORT_VECTOR(169),
    ERR_NOT_SUPPORTED_YET(170),
    ERR_GENERAL(171),

    ERR_VALUE_NOT_SET(190),
    ERR_DEFAULT_VALUE_EMPTY(181),
    ERR_DEFAULT_VALUE_INVALID(182),
    ERR_REQUIRED_INVALID(183),

    //Cluster
    ERR_CLUSTER_JOIN_FAILED(202),
    ERR_CLUSTER_PREVOTE_DENIED(203),
    ERR_CLUSTER_VOTE_DENIED(204),
    ERR_CLUSTER_HEARTBEAT_REJECTED(205),
    ERR_CLUSTER_UPDATE_CLUSTER_REJECTED(206),
    ERR_CLUSTER_CHANGE_LEADER_REJECTED(207),

    ERR_NEW_CLUSTER_CLUSTERID_MISMATCH(210),
    ERR_NEW_CLUSTER_APPEND_ENTRIES_REJECTED(211),
    ERR_NEW_CLUSTER_NO_TRANSITION(212),
    ERR_NEW_CLUSTER_LEADER_OUTDATED(213),
    ERR_NEW_CLUSTER_PREPARE_ENTRY_FAILED(214),
    ERR_NEW_CLUSTER_LEADER_NOT_EXISTED(215),

    ERR_METHOD_ID_INVALID(310),
    ERR_TRANSACTION_NOT_EXIST(311),
    ERR_IR_STATE_INVALID(312),
    ERR_TRANSACTION_STATE_INVALID(313),
    TXN_PART_NOT_EXIST(314),
    ERR_OPERATION_NOT_EXIST(315),
    ERR_HASH_INVALID(316),
    ERR_LEADER_NOT_EXIST(317),
    INVOKE_INVALID_CORE(318),

    ERR_ROUND_TOO_OLD(406),

    SYNCHRONIZATION_STOPPED(501),
    MASTER_NODE_INVALID(502),

    //Security
    ERR_WRONG_VERSION(604),
    ERR_USER_AUTHENTICATION(605),
    ERR_ACCESS_DENIED(606),
    ERR_TOKEN_EXPIRED(607),
    ERR_WRONG_ROLE(608),
    ROLE_NOT_EXIST(609);

    private final short value;
    /**
     * This field is declared before the static block, so it is already created when the loop below
     * fills it.
     */
    private static Map<Short, ErrorCode> map = new Short2ObjectOpenHashMap<>();

    static {
        // Constants are put in declaration order, so when two share a number the later one wins:
        // 202 resolves to ERR_CLUSTER_JOIN_FAILED, 203 to ERR_CLUSTER_PREVOTE_DENIED, and 310 to
        // ERR_METHOD_ID_INVALID.
        for (ErrorCode errorCode : ErrorCode.values()) {
            map.put(errorCode.value, errorCode);
        }
    }

    ErrorCode(int value) {
        // Every declared code fits in a short; the largest is 9999.
        this.value = (short) value;
    }

    @Deprecated
    public short get() {
        return this.value;
    }

    /**
     * The int is narrowed to a short before lookup, so for example 65537 becomes 1 and yields
     * INTERNAL_ERROR. A number with no constant returns the map's default value (null), not
     * INTERNAL_ERROR; the catch only handles exceptions thrown during the lookup.
     */
    public static ErrorCode valueOf(int value) {
        try {
            return map.get((short) value);
        } catch (Exception e) {
            return ErrorCode.INTERNAL_ERROR;
        }
    }
}
