/*
 * Holds a new token byte array that is set once at construction.
 */
package com.jalrolix.imdb.core.security;

public class RefreshTokenResponse {
    private final byte[] newToken;

    public RefreshTokenResponse(byte[] newToken) {
        this.newToken = newToken;
    }

    public byte[] getNewToken() {
        return newToken;
    }
}
