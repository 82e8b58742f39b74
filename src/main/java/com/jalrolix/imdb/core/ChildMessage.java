/*
 * Stands for the share of a MultiMessage sent to one node. The method ID and the encoded body come
 * straight from the parent, so all children of one parent write identical bytes. getNode returns
 * the node fixed at construction and ignores the cluster passed in.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.protocol.MethodID;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class ChildMessage<T> implements SingleMessage {
    private final Node            node;
    private final MultiMessage<T> parentMessage;

    public ChildMessage(Node node, MultiMessage<T> parentMessage) {
        this.node = node;
        this.parentMessage = parentMessage;
    }
    @Override
    public MethodID getMethodID() {
        return parentMessage.getMethodID();
    }
    @Override
    public Node getNode(Cluster cluster) {
        return node;
    }
    @Override
    public void write(BytesOut output) {
        parentMessage.write(output);
    }
    @Override
    public T read(BytesIn input) throws Exception {
        return null;
    }
}
