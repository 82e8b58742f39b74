/*
 * Empty result type for creating a role; it declares no members.
 */
package com.jalrolix.imdb.core.security;

public class CreateRoleResponse {
}
