/*
 * Holds a role's privilege names and returns the very list it was given.
 */
package com.jalrolix.imdb.core.security;

import java.util.List;

public class ReadRoleResponse {
    private final List<String> privileges;

    public ReadRoleResponse(List<String> privileges) {
        this.privileges = privileges;
    }

    public List<String> getPrivileges() {
        return privileges;
    }
}
