/*
 * Sends a transaction's whole write set in one request to the cluster leader; MultiTransaction
 * uses it when the cluster has a single node. The message writes the transaction UUID, an int
 * count, then each content entry in list order. Its reply carries no value, so the success or
 * failure of the returned future is the only result.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Content;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.core.SingleRequest;
import com.jalrolix.imdb.core.Token;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class FastPrepareCommand extends SingleRequest<Void> {
  static final MethodID methodID = MethodID.TRANSACTION_PREPARE_FAST;

  public FastPrepareCommand(final Token token, final UUID txnID, final List<? extends Content> contents,
                            final long timeout) {
    super(token, new FastMultiMessage(txnID, contents), timeout);
  }


  private static class FastMultiMessage implements SingleMessage<Void> {
    private final List<? extends Content> contents;
    private final UUID txnID;

    FastMultiMessage(final UUID txnID, final List<? extends Content> contents) {
      this.txnID = txnID;
      this.contents = contents;

      // Null entries are rejected up front, so write can call content.write on every element; e.g.
      // [op, null] throws InvalidParameterException here.
      if (contents.stream().anyMatch(Objects::isNull)) {
        throw new InvalidParameterException("Content should not be null");
      }
    }

    @Override
    public void write(final BytesOut output) {
      Serializer.writeUUID(output, txnID);
      if (contents == null) {
        return;
      }

      // The count prefix tells the reader how many entries follow.
      output.writeInt(contents.size());
      contents.forEach(content -> content.write(output));
    }

    @Override
    public Void read(final BytesIn input) throws Exception {
      return null;
    }

    @Override
    public MethodID getMethodID() {
      return methodID;
    }

    @Override
    public Node getNode(final Cluster cluster) {
      // Only the leader receives this message, unlike the replicated commit, which goes to every
      // touched node.
      return cluster.getLeader();
    }

    @Override
    public String toString() {
      final StringBuffer sb = new StringBuffer("FastMultiMessage{");
      sb.append("txnID=").append(txnID);
      sb.append(",contents=").append(contents);
      sb.append('}');
      return sb.toString();
    }
  }
}
