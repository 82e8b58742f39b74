/*
 * Callback pair receiving either a result of type T or the ClientException that describes a
 * failure.
 */
package com.jalrolix.imdb.util;

import com.jalrolix.imdb.common.ClientException;

public interface Handler<T> {
    public void onSuccess(T t);
    public void onFailure(ClientException cause);
}
