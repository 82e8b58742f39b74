/*
 * Wraps a Path so that its string form gains a "$." prefix in front of the Path text; construction
 * defers entirely to Path.
 */
package com.jalrolix.imdb.newcache.querylanguage;

import com.jalrolix.imdb.cache.element.Path;

public class JsonPath extends Path {

    public JsonPath(Path path) {
        super(path);
    }

    public JsonPath(String path) {
        super(path);
    }

    @Override
    public String toString() {
        return "$." + super.toString();
    }

}
