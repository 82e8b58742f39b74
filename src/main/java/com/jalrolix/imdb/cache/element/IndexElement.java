/*
 * A path element holding an integer position; equality and hashing compare only that int, so equal
 * indexes match as set or map keys.
 */
package com.jalrolix.imdb.cache.element;

public class IndexElement extends Element {

  private final int index;

  public IndexElement(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public ElementType getType() {
    return ElementType.INDEX;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IndexElement && index == ((IndexElement) o).index;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(index);
  }
}
