/*
 * Declares an empty class with no fields or methods beyond Object's.
 */
package com.jalrolix.imdb.core.security;

public class UpdateUserResponse {

}
