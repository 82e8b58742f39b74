/*
 * Captures both type arguments of a subclass's parameterized superclass at construction and
 * exposes them through two getters.
 */
package com.jalrolix.imdb.newcache.data;

import java.lang.reflect.ParameterizedType;

public class TwoParameterTemplate<T, U> {
    protected Class<T> clazz1;
    protected Class<U> clazz2;

    public TwoParameterTemplate() {
        // Only works through a subclass that names both arguments. For a direct instance the
        // generic superclass is Object, so the cast fails.
        this.clazz1 = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        this.clazz2 = (Class<U>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    }

    public Class<T> getClazz1() {
        return clazz1;
    }

    public Class<U> getClazz2() {
        return clazz2;
    }
}
