/*
 * Cell that installs the shared IMDBEncodeDecoder instance, which the base constructor then uses
 * to decode its bytes.
 */
package com.jalrolix.imdb.newcache.data;

import com.jalrolix.imdb.util.IMDBEncodeDecoder;

public class CBORCell extends Cell {
    public CBORCell(byte[] data) {
        super(data);
    }

    @Override
    void setEncodeDecoder() {
        encodeDecoder = IMDBEncodeDecoder.getInstance();
    }
}
