package com.jalrolix.imdb.core.security;

/**
 * A session token and its lifetime in seconds.
 */
public class LoginResponse {
    private final byte[] token;
    private final long timeout;

    public LoginResponse(byte[] token, long timeout) {
        this.token = token;
        this.timeout = timeout;
    }

    public byte[] getToken() {
        return token;
    }

    public long getTimeout() {
        return timeout;
    }
}
