/*
 * Empty class with no members, named for the revoke-all-role reply.
 */
package com.jalrolix.imdb.core.security;

public class RevokeAllRoleResponse {
}
