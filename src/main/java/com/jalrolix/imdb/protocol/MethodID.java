/*
 * Maps each request kind to a short wire code, in bands of tens by area: 0-3 echo and cluster,
 * 10-13 tables and indexes, 20-25 records, 30-31 scans, 40-43 transactions, 50-63 security, 70-74
 * field operations.
 */
package com.jalrolix.imdb.protocol;

/**
 * The method a request asks for; get() is its code on the wire.
 */
public enum MethodID {
    ECHO(0),
    CLUSTER_INFO(1),
    CLUSTER_TERM(2),
    XDR_INFO(3),
    CREATE(10),
    DROP(11),
    CREATE_INDEX(12),
    DROP_INDEX(13),
    INSERT(20),
    UPDATE(21),
    REPLACE(22),
    UPSERT(23),
    DELETE(24),
    SELECT(25),
    BEGIN_SCAN(30),
    SCAN(31),
    TRANSACTION_READ(40),
    TRANSACTION_PREPARE(41),
    TRANSACTION_COMMIT(42),
    TRANSACTION_PREPARE_FAST(43),
    SECURITY_LOGIN(50),
    SECURITY_REFRESH_TOKEN(51),
    SECURITY_CREATE_USER(52),
    SECURITY_READ_USER(53),
    SECURITY_UPDATE_USER(54),
    SECURITY_DELETE_USER(55),
    SECURITY_CHANGE_PASSWORD(56),
    SECURITY_CREATE_ROLE(57),
    SECURITY_READ_ROLE(58),
    SECURITY_UPDATE_ROLE(59),
    SECURITY_DELETE_ROLE(60),
    SECURITY_GRANT(61),
    SECURITY_REVOKE(62),
    SECURITY_REVOKE_ALL_ROLE(63),
    INCREMENT(70),
    VERSATILE_OPERATION(71),
    ALTERNATIVE_WRITE(72),
    ADD_TO_LIST(73),
    REMOVE_IN_LIST(74);

    private final short value;

    MethodID(int value) {
        // The int is narrowed to short; every code here is below 100, so none is truncated.
        this.value = (short) value;
    }

    public short get() {
        return value;
    }
}
