/*
 * A type with only an empty constructor and no state.
 */
package com.jalrolix.imdb.secondaryindex;

public class QuerySession {
    public QuerySession() {
    }
}
