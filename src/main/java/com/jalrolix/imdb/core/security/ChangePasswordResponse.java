/*
 * Empty result type for a password change; it holds no data.
 */
package com.jalrolix.imdb.core.security;

public class ChangePasswordResponse {
}
