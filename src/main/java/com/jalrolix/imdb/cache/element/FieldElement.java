/*
 * A path element naming a field; equality and hashing use only the field name, null included, so
 * two elements with the same name match as set or map keys.
 */
package com.jalrolix.imdb.cache.element;

import java.util.Objects;

public class FieldElement extends Element {

  private final String fieldName;

  public FieldElement(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public ElementType getType() {
    return ElementType.FIELD;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FieldElement && Objects.equals(fieldName, ((FieldElement) o).fieldName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(fieldName);
  }
}
