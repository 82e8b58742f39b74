/*
 * Writes a FieldExt list as an int count followed by each entry's own encoding. A null list is
 * written as count 0, the same as an empty list.
 */
package com.jalrolix.extension.imdb.protocol;

import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesOut;

public class SerializerEx {

    public static void writeFieldExtList(BytesOut out, List<FieldExt> fieldExtList) {
        if (fieldExtList == null) {
            Serializer.writeInt(out, 0);
        } else {
            Serializer.writeInt(out, fieldExtList.size());
            fieldExtList.forEach((f) -> f.write(out));
        }
    }
}
