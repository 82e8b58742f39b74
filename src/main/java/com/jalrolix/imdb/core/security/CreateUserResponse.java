/*
 * Empty result type for creating a user; it declares no members.
 */
package com.jalrolix.imdb.core.security;

public class CreateUserResponse {
}
