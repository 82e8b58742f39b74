/*
 * Carries the session id that BeginScanMessage reads from the reply; execute copies it onto the
 * child session.
 */
package com.jalrolix.imdb.secondaryindex;

public class BeginScanResponse {
    private long sessionId;

    public BeginScanResponse(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }
}
