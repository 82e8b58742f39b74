/*
 * Cell with a package-private constructor that installs the shared IMDBEncodeDecoder instance
 * before the base constructor decodes the bytes.
 */
package com.jalrolix.imdb.newcache.data;

import com.jalrolix.imdb.util.IMDBEncodeDecoder;

public class JsonCell extends Cell {
    JsonCell(byte[] data) {
        super(data);
    }

    @Override
    void setEncodeDecoder() {
        encodeDecoder = IMDBEncodeDecoder.getInstance();
    }
}
