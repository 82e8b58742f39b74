/*
 * Builds a CBORCell from encoded bytes when asked for exactly that class, and a JsonCell for any
 * other class.
 */
package com.jalrolix.imdb.newcache.data;

public class CellFactory {
    public static <T extends Cell> Cell construct(Class<T> cellTypeClass, byte[] data) {
        if (cellTypeClass == CBORCell.class) {
            return new CBORCell(data);
        }
        return new JsonCell(data);
    }
}
