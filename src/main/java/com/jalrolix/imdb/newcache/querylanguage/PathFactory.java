package com.jalrolix.imdb.newcache.querylanguage;

import com.jalrolix.imdb.cache.element.Path;

/**
 * Picks the concrete Path subclass from a requested class. Only CBORPath.class yields a CBORPath;
 * any other class, including Path.class or JsonPath.class, yields a JsonPath.
 */
public class PathFactory {

    /**
     * Same result as the String overload of construct.
     */
    public static <T extends Path> Path constructJsonPath(Class<T> classType, String str) {
        if (classType == CBORPath.class) {
            return new CBORPath(str);
        } else {
            return new JsonPath(str);
        }
    }

    public static <T extends Path> Path construct(Class<T> classType, String str) {
        if (classType == CBORPath.class) {
            return new CBORPath(str);
        } else {
            return new JsonPath(str);
        }
    }

    public static <T extends Path> Path construct(Class<T> classType, Path source) {
        if (classType == CBORPath.class) {
            return new CBORPath(source);
        } else {
            return new JsonPath(source);
        }
    }
}
