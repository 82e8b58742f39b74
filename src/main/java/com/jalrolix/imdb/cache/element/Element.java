/*
 * Abstract step of a path that reports whether it is an array index or a named field.
 */
package com.jalrolix.imdb.cache.element;

public abstract class Element {

  public abstract ElementType getType();

  public enum ElementType {
    INDEX,
    FIELD
  }

}
