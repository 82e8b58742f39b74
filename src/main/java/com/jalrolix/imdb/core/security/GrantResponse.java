/*
 * Empty type named as the result of a grant; it has no members.
 */
package com.jalrolix.imdb.core.security;

public class GrantResponse {
}
