/*
 * Empty result type for the revoke message, holding no fields or behavior.
 */
package com.jalrolix.imdb.core.security;

public class RevokeResponse {

}
