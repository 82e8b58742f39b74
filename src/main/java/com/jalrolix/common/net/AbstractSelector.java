/*
 * create() always returns a NioSelector and ignores useNative. register() stores the SelectionKey
 * in the session and attaches the session to that key. listen() and unregister() then act through
 * the stored key, so listen needs a prior register. select() pulls each session back out of its
 * ready key, records the key's ready ops on it and passes it to the handler.
 */
package com.jalrolix.common.net;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Readiness selector over {@link Session}s. The native library is not shipped, so every selector
 * is a java.nio Selector.
 */
public abstract class AbstractSelector {

    /**
     * useNative is not read; maxEventsPerPoll caps how many ready keys one select call hands out.
     */
    public static AbstractSelector create(int maxEventsPerPoll, boolean useNative) throws IOException {
        return new NioSelector(Selector.open(), maxEventsPerPoll);
    }

    public abstract void register(Session session, int ops) throws IOException;

    /**
     * Replaces the interest ops of a registered session.
     */
    public abstract void listen(Session session, int ops) throws IOException;

    public abstract void unregister(Session session);

    /**
     * Waits up to timeoutMillis for ready sessions and hands each to the handler, at most
     * maxEventsPerPoll of them a call.
     */
    public abstract <T extends Session> void select(int timeoutMillis, Consumer<T> handler);

    public abstract void wakeUp();

    public abstract void close() throws IOException;

    static final class NioSelector extends AbstractSelector {
        private final Selector selector;
        private final int maxEventsPerPoll;

        NioSelector(Selector selector, int maxEventsPerPoll) {
            this.selector = selector;
            this.maxEventsPerPoll = maxEventsPerPoll;
        }

        @Override
        public void register(Session session, int ops) throws IOException {
            AbstractSocket.NioSocket socket = (AbstractSocket.NioSocket) session.getSocket();
            // Attaching the session lets select() recover it straight from the key, with no lookup
            // table.
            session.key = socket.channel.register(selector, ops, session);
        }

        @Override
        public void listen(Session session, int ops) throws IOException {
            // A key cancelled by unregister or by a closed channel surfaces as an IOException, so
            // callers handle a single exception type.
            try {
                session.key.interestOps(ops);
            } catch (CancelledKeyException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public void unregister(Session session) {
            // The null check covers a session that was never registered; cancelling an already
            // cancelled key has no effect.
            if (session.key != null)
                session.key.cancel();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Session> void select(int timeoutMillis, Consumer<T> handler) {
            try {
                // A timeout of zero or below polls without blocking, instead of blocking
                // indefinitely as Selector.select(0) would.
                if (timeoutMillis > 0)
                    selector.select(timeoutMillis);
                else
                    selector.selectNow();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                int handled = 0;
                // handled++ is compared before it increments. With maxEventsPerPoll 2 and five
                // ready keys, two are handled and three stay in the selected set for the next
                // call.
                while (keys.hasNext() && handled++ < maxEventsPerPoll) {
                    SelectionKey key = keys.next();
                    // The selector never clears its selected set by itself, so a key left in it
                    // would be handed out again.
                    keys.remove();
                    // A key cancelled between select and this point is skipped.
                    if (!key.isValid())
                        continue;
                    Session session = (Session) key.attachment();
                    session.readyOps = key.readyOps();
                    handler.accept((T) session);
                }
            } catch (ClosedSelectorException | IOException ignore) {
                // closed while selecting: the owner's loop ends on its own flag
            }
        }

        @Override
        public void wakeUp() {
            selector.wakeup();
        }

        @Override
        public void close() throws IOException {
            selector.close();
        }
    }
}
