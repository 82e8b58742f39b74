/*
 * Holds an access path as an ordered list of field-name and array-index steps, built empty, copied
 * from another path, or parsed from text such as "a.b[2]". A one-pass state machine turns the text
 * into one element per name or bracketed index. Callers trim or read either end, test prefixes,
 * and compare or hash paths by their element lists. toString renders the list back as text.
 */
package com.jalrolix.imdb.cache.element;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Path {

  /**
   * Created by the instance initializer, which runs before any constructor body, so the copy
   * constructor can add to it.
   */
  private List<Element> elements;

  {
    elements = new ArrayList<Element>();
  }

  public Path() {

  }

  public Path(Path p) {
    // Copies element references into this path's own list, so later adds or removals on either
    // path leave the other alone.
    this.elements.addAll(p.elements);
  }

  public Path(String path) {
    this(unsafeConstructFrom(path));
  }

  public List<Element> getElements() {
    return elements;
  }

  public List<FieldElement> getFieldElements() {
    return elements.stream()
        .filter(element -> element.getType().equals(Element.ElementType.FIELD))
        .map(element -> (FieldElement) element)
        .collect(Collectors.toList());
  }

  public boolean isEmpty() {
    return this.elements.isEmpty();
  }

  public int size() {
    return this.elements.size();
  }

  public enum State {
    BEGIN,
    END,
    FIELD,
    INDEX
  }

  /**
   * BEGIN only checks the first character and does not advance, so FIELD or INDEX reads that
   * character again. Each of those states consumes one step and picks the next state from the '.'
   * or '[' it stopped on. Text that is empty after prefix stripping gives an empty path.
   */
  public static Path unsafeConstructFrom(String path) throws ClientException {

    // Assume path already have $. at the begining.. just remove.
    while (path.startsWith("$.")) {
      path = path.substring(2);
    }

    Path p = new Path();
    Path.State state = Path.State.BEGIN;

    for (int i = 0; i < path.length(); ) {

      switch (state) {
        case BEGIN:
          // Case: first character of path
          if (path.charAt(i) == '[') {                          // == INDEX
            state = Path.State.INDEX;
          } else if (
                  (path.charAt(i) >= 'a' && path.charAt(i) <= 'z') ||
                          (path.charAt(i) >= 'A' && path.charAt(i) <= 'Z') ||
                          (path.charAt(i) >= '0' && path.charAt(i) <= '9') ||
                          (path.charAt(i) == '_')) {      // == FIELDNAME
            state = Path.State.FIELD;
          } else {
            throw new ClientException(ErrorCode.FIELDNAME_INVALID);
          }
          break;
        case FIELD: {

          if (path.charAt(i) == '.') {
            i++;
          }

          int begin = i;
          // Stops with i on the next '[' or '.' so the next state starts there; at the end of the
          // text i equals the length and the outer loop ends.
          for (; i < path.length(); i++) {
            if (path.charAt(i) == '[') {
              state = Path.State.INDEX;
              break;
            } else if (path.charAt(i) == '.') {
              state = Path.State.FIELD;
              break;
            } else if (path.charAt(i) == ']') {
              throw new ClientException(ErrorCode.FIELDNAME_INVALID);
            }
            if (i == path.length()) {
              state = Path.State.END;
              break;
            }
          }

          int size = i - begin;
          String fieldName = path.substring(begin, begin + size);
          p.elements.add(new FieldElement(fieldName));
        }
        break;
        case INDEX:
          int begin = i;
          for (i += 1; i < path.length(); i++) {
            if (path.charAt(i) == '[') {
              state = Path.State.INDEX;
              break;
            } else if (path.charAt(i) == '.') {
              state = Path.State.FIELD;
              break;
            }
            if (i == path.length()) {
              state = Path.State.END;
              break;
            }
          }

          // Drops the '[' and the ']' expected just before the stop point: for "a[12].b" begin is
          // 1, i stops at 5, size is 2, and "12" is parsed.
          int size = i - begin - 2;
          try {
            int index = Integer.parseInt(path.substring(begin + 1, begin + 1 + size));
            p.elements.add(new IndexElement(index));
          } catch (Exception ex) {
            throw new ClientException(ErrorCode.FIELDNAME_INVALID);
          }
          break;
        case END: {
          i = path.length();
          break;
        }
      }
    }
    return p;
  }

  private boolean removeFirst() {
    if (elements.isEmpty()) {
      return false;
    }

    elements.remove(0);
    return true;
  }

  /**
   * Reads before removing, so an empty path throws from get instead of returning null the way
   * getFirst does.
   */
  public Element popFirst() {
    Element element = elements.get(0);
    removeFirst();
    return element;
  }

  public boolean removeLast() {
    if (elements.isEmpty()) {
      return false;
    }
    elements.remove(elements.size() - 1);
    return true;
  }

  public boolean isL1Path() {
    return (elements.size() == 1) && (elements.get(0).getType() == Element.ElementType.FIELD);
  }

  private void append(int index) {
    elements.add(new IndexElement(index));
  }

  private void append(List<String> fieldNameList) {
    fieldNameList.forEach(this::append);
  }

  private void append(String fieldName) {
    elements.add(new FieldElement(fieldName));
  }


  private boolean isSubPathOf(Path p) {
    return p.toString().contains(this.toString());
  }


  /**
   * True when each of p's elements equals the one at the same position here; an empty p always
   * matches, and a longer p never does.
   */
  public boolean startWith(Path p) {
    if (p.size() > this.size()) {
      return false;
    }

    for (int i = 0; i < p.size(); i++) {
      if (!p.getElements().get(i).equals(getElements().get(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean canBeMerge(Path p) {
    return startWith(p) || p.startWith(this);
  }

  public Element getFirst() {
    if (!elements.isEmpty()) {
      return elements.get(0);
    }
    return null;
  }

  public Element getLast() {
    if (!elements.isEmpty()) {
      return elements.get(elements.size() - 1);
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Path path = (Path) o;
    return elements.equals(path.elements);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  @Override
  public String toString() {
    if (elements.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    boolean isFirst = true;
    for (Element e : elements) {
      if (e.getType() == Element.ElementType.FIELD) {
        if (!isFirst) {
          sb.append(".");
        }
        sb.append(((FieldElement) e).getFieldName());
      } else {
        sb.append("[").append(((IndexElement) e).getIndex()).append("]");
      }
      isFirst = false;
    }
    return sb.toString();
  }
}
