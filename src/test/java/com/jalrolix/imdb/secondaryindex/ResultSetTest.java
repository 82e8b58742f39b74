/*
 * Checks that a ResultSet follows its ScanPolicy's maxResultSetSize. With a limit of 2, it is not
 * full after two added items and is full after the third.
 */
package com.jalrolix.imdb.secondaryindex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResultSetTest {

    @Test
    void fullnessFollowsTheSessionsPolicy() {
        ScanPolicy policy = new ScanPolicy();
        policy.setMaxResultSetSize(2);
        ResultSet<String> resultSet = new ResultSet<>(policy);
        resultSet.add("a");
        resultSet.add("b");
        assertFalse(resultSet.isFull());
        resultSet.add("c");
        assertTrue(resultSet.isFull());
    }
}
