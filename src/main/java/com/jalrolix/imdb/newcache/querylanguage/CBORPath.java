/*
 * Marks a Path as CBOR-typed; both constructors pass their argument straight to Path.
 */
package com.jalrolix.imdb.newcache.querylanguage;

import com.jalrolix.imdb.cache.element.Path;

public class CBORPath extends Path {

    public CBORPath(Path path) {
        super(path);
    }

    public CBORPath(String path) {
        super(path);
    }
}
