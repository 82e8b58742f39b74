/*
 * Empty result type for deleting a user; it declares no members.
 */
package com.jalrolix.imdb.core.security;

public class DeleteUserResponse {
}
