/*
 * Content tied to a protocol method id; it needs authorization unless overridden.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.protocol.MethodID;

public interface Message<T> extends Content<T> {

    MethodID getMethodID();

    default boolean needAuthorize() {
        return true;
    }
}
