/*
 * Empty result type for an authentication request, with no fields or methods.
 */
package com.jalrolix.imdb.core.security;

public class AuthenticateResponse {

}
