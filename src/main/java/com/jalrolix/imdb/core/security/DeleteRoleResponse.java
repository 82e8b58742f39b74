/*
 * Empty result type for deleting a role; it declares no members.
 */
package com.jalrolix.imdb.core.security;

public class DeleteRoleResponse {
}
