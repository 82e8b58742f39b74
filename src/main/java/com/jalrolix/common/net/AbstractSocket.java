/*
 * The NioSocket's package-private channel field is what NioSelector casts to and registers, so
 * only sockets from create() can go into a selector. create() always opens a new SocketChannel and
 * ignores useNative. Each method forwards to the channel or to its java.net.Socket. The raw-memory
 * read and write methods throw UnsupportedOperationException here.
 */
package com.jalrolix.common.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A client TCP socket. The native library is not shipped, so every socket is a java.nio
 * SocketChannel.
 */
public abstract class AbstractSocket {

    /**
     * The channel opens in blocking mode; it must get setBlocking(false) before registering,
     * because java.nio refuses to register blocking channels.
     */
    public static AbstractSocket create(boolean useNative) throws IOException {
        return new NioSocket(SocketChannel.open());
    }

    public abstract void setBlocking(boolean blocking) throws IOException;

    public abstract void setNoDelay(boolean on) throws IOException;

    public abstract void setKeepAlive(boolean on) throws IOException;

    public abstract void setReuseAddress(boolean on) throws IOException;

    public abstract boolean connect(InetAddress address, int port) throws IOException;

    public abstract boolean finishConnect() throws IOException;

    public abstract SocketAddress getLocalAddress();

    public abstract SocketAddress getRemoteAddress();

    public abstract boolean isOpen();

    public abstract void close();

    public abstract int read(ByteBuffer buffer) throws IOException;

    public abstract int write(ByteBuffer buffer) throws IOException;

    /**
     * Reads into native memory at address, between the offsets from and to.
     */
    public abstract int readRaw(long address, int from, int to) throws IOException;

    /**
     * Writes native memory at address, between the offsets from and to.
     */
    public abstract int writeRaw(long address, int from, int to) throws IOException;

    static final class NioSocket extends AbstractSocket {
        final SocketChannel channel;

        NioSocket(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void setBlocking(boolean blocking) throws IOException {
            channel.configureBlocking(blocking);
        }

        @Override
        public void setNoDelay(boolean on) throws IOException {
            channel.setOption(StandardSocketOptions.TCP_NODELAY, on);
        }

        @Override
        public void setKeepAlive(boolean on) throws IOException {
            channel.setOption(StandardSocketOptions.SO_KEEPALIVE, on);
        }

        @Override
        public void setReuseAddress(boolean on) throws IOException {
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, on);
        }

        @Override
        public boolean connect(InetAddress address, int port) throws IOException {
            // In non-blocking mode this can return false while the connection is still pending;
            // finishConnect() then completes it.
            return channel.connect(new InetSocketAddress(address, port));
        }

        @Override
        public boolean finishConnect() throws IOException {
            // Returns true once connected, false while still pending, and throws if the connection
            // attempt failed.
            return channel.finishConnect();
        }

        @Override
        public SocketAddress getLocalAddress() {
            // Returns null until the socket is bound; the remote address below is null until it is
            // connected.
            return channel.socket().getLocalSocketAddress();
        }

        @Override
        public SocketAddress getRemoteAddress() {
            return channel.socket().getRemoteSocketAddress();
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() {
            // A failing close is swallowed, so callers never get an exception from it.
            try {
                channel.close();
            } catch (IOException ignore) {
            }
        }

        @Override
        public int read(ByteBuffer buffer) throws IOException {
            // Returns the count of bytes read, 0 when nothing is available in non-blocking mode,
            // or -1 at end of stream.
            return channel.read(buffer);
        }

        @Override
        public int write(ByteBuffer buffer) throws IOException {
            // May write fewer bytes than the buffer holds, so callers loop or wait for write
            // readiness.
            return channel.write(buffer);
        }

        @Override
        public int readRaw(long address, int from, int to) {
            throw new UnsupportedOperationException("Raw memory I/O needs the native socket library");
        }

        @Override
        public int writeRaw(long address, int from, int to) {
            throw new UnsupportedOperationException("Raw memory I/O needs the native socket library");
        }
    }
}
