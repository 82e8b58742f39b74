/*
 * Captures a type argument by reflection. The constructor reads it from the generic superclass two
 * inheritance levels above the runtime class.
 */
package com.jalrolix.imdb.newcache.data;

import java.lang.reflect.ParameterizedType;

public class OneParameterTemplate<T> {
    protected Class<T> clazz;

    public OneParameterTemplate() {
        this.clazz = (Class<T>) ((ParameterizedType) getClass().getSuperclass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Class<T> getClazz() {
        return clazz;
    }
}
