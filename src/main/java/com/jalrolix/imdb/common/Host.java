/*
 * Wraps an InetSocketAddress built from a name and port, a packed IPv4 int, or a "name:port"
 * string; equality and hashing both defer to that address.
 */
package com.jalrolix.imdb.common;

import java.net.InetSocketAddress;
import java.security.InvalidParameterException;

public final class Host {
    private InetSocketAddress address;

    public Host(String name, int port) {
        address = new InetSocketAddress(name, port);
    }

    public Host(int ip, int port) {
        this(integerToStringIP(ip), port);
    }

    public Host(String host) {
        // Splits at the first colon, so the text after it must parse as an int. A missing colon
        // throws InvalidParameterException, and a bad port throws NumberFormatException.
        int colon = host.indexOf(":");
        if (colon < 0)
            throw new InvalidParameterException("Host " + host + " is invalid");
        String name = host.substring(0, colon);
        int port = Integer.parseInt(host.substring(colon + 1));
        address = new InetSocketAddress(name, port);
    }

    @Override
    public String toString() {
        return address.toString();
    }

    @Override

    public boolean equals(Object object) {
        if (object == null)
            return false;
        Host other = (Host) object;
        return this.address.equals(other.address);
    }


    public InetSocketAddress getAddress() {
        return address;
    }


    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /**
     * Reads the int as four bytes, most significant first, so 0xC0A80001 becomes 192.168.0.1. The
     * 0xff masks drop the sign bits that the shifts carry into negative values.
     */
    private static String integerToStringIP(int ip) {
        return String.format("%d.%d.%d.%d",
            (ip >> 24) & 0xff,
            (ip >> 16) & 0xff,
            (ip >> 8) & 0xff,
            ip & 0xff
        );
    }
}
