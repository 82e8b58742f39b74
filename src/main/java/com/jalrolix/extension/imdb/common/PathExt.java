/*
 * Builds a JSONPath-style path string with chained calls on one StringBuilder that starts at the
 * root indicator. The calls append field names, indexes and filter conditions. currentTag tracks
 * which part of a condition comes next: beginCondition expects a name, then an operation, then a
 * value, and endCondition returns to NORMAL. addConditionLink goes back to expecting a name.
 * Nothing in the class reads the tag back, so the caller keeps the call order.
 */
package com.jalrolix.extension.imdb.common;

public class PathExt {
    /**
     * Byte codes for the condition states stored in currentTag.
     */
    public enum PathExtTag {
        NORMAL(0),
        BEGIN_CONDITION_NAME(1),
        BEGIN_CONDITION_OPERATION(2),
        BEGIN_CONDITION_VALUE(3),
        END_CONDITION_VALUE(4);

        private final byte tag;

        PathExtTag(int tag) {
            this.tag = (byte) tag;
        }

        public byte get() {
            return this.tag;
        }
    }

    /**
     * Comparison operators: toString gives the symbol written into the path, and get gives the
     * byte code.
     */
    public enum PathExtConditionOperation {
        EQUAL(0),
        GREATER_THAN(1),
        LESS_THAN(2),
        GREATER_THAN_OR_EQUAL(3),
        LESS_THAN_OR_EQUAL(4);

        private final byte operation;

        PathExtConditionOperation(int operation) {
            this.operation = (byte) operation;
        }

        public byte get() {
            return this.operation;
        }

        @Override
        public String toString() {
            switch (this) {
                case EQUAL:
                    return "==";
                case GREATER_THAN:
                    return ">";
                case LESS_THAN:
                    return "<";
                case GREATER_THAN_OR_EQUAL:
                    return ">=";
                case LESS_THAN_OR_EQUAL:
                    return "<=";
                default:
                    return "==";
            }
        }
    }

    /**
     * Joins two conditions inside one filter and is written into the path as && or ||.
     */
    public enum PathExtConditionLink {
        AND(0),
        OR(1);

        private final byte link;

        PathExtConditionLink(int link) {
            this.link = (byte) link;
        }

        public byte get() {
            return this.link;
        }

        @Override
        public String toString() {
            switch (this) {
                case AND:
                    return "&&";
                case OR:
                    return "||";
                default:
                    return "&&";
            }
        }
    }

    public static final String ROOT_INDICATOR = "$";
    public static final String FIELDNAME_INDICATOR = "@.";
    public static final String WILDCARD = "*";
    public static final String DEEP_SCAN = "..";

    private PathExtTag currentTag;
    private StringBuilder stringBuilder;

    /**
     * Starts at the bare root, giving "$".
     */
    public PathExt() {
        stringBuilder = new StringBuilder(ROOT_INDICATOR);
        currentTag = PathExtTag.NORMAL;
    }

    /**
     * Prefixes root and a dot, so ("a.b", NORMAL) starts as "$.a.b"; the caller also picks the
     * starting tag.
     */
    public PathExt(String path, PathExtTag tag) {
        stringBuilder = new StringBuilder(ROOT_INDICATOR).append(".").append(path);
        currentTag = tag;
    }

    /**
     * Uses an already-built path string verbatim, without adding the root.
     */
    public PathExt(String pathExt) {
        stringBuilder = new StringBuilder(pathExt);
        currentTag = PathExtTag.NORMAL;
    }

    public PathExt addFieldName(String fieldName) {
        stringBuilder.append(".").append(fieldName);
        return this;
    }

    /**
     * Example: "$.items" followed by addFieldIndex(2) gives "$.items[2]".
     */
    public PathExt addFieldIndex(int index) {
        stringBuilder.append("[").append(index).append("]");
        return this;
    }

    /**
     * Example chain on "$.users": beginCondition, addConditionName("@.age"),
     * addConditionOperation(GREATER_THAN), addConditionValue(30), endCondition yields
     * "$.users[?(@.age>30)]".
     */
    public PathExt beginCondition() {
        stringBuilder.append("[?(");
        currentTag = PathExtTag.BEGIN_CONDITION_NAME;
        return this;
    }

    public PathExt addConditionName(String name) {
        stringBuilder.append(name);
        currentTag = PathExtTag.BEGIN_CONDITION_OPERATION;
        return this;
    }

    public PathExt addConditionOperation(PathExtConditionOperation operation) {
        stringBuilder.append(operation.toString());
        currentTag = PathExtTag.BEGIN_CONDITION_VALUE;
        return this;
    }

    public PathExt addConditionValue(Object value) {
        // Dispatches on the runtime type: a String is quoted, an Integer is widened to long, and
        // anything else is cast to Long. Any other type therefore throws ClassCastException, and
        // null ends in a NullPointerException.
        if (value instanceof String)
            return addConditionValue((String)value);
        else if (value instanceof Integer)
            return addConditionValue(((Integer) value).longValue());
        else
            return addConditionValue(((Long) value).longValue());
    }

    public PathExt addConditionValue(long value) {
        stringBuilder.append(value);
        currentTag = PathExtTag.END_CONDITION_VALUE;
        return this;
    }

    public PathExt addConditionValue(String value) {
        // Example: "x" is written as 'x'.
        stringBuilder.append("'").append(value).append("'");
        currentTag = PathExtTag.END_CONDITION_VALUE;
        return this;
    }

    public PathExt addAttributeNameAsConditionValue(String name) {
        // Appended unquoted, so the right side of the comparison names another attribute instead
        // of a literal.
        stringBuilder.append(name);
        currentTag = PathExtTag.END_CONDITION_VALUE;
        return this;
    }

    public PathExt endCondition() {
        stringBuilder.append(")]");
        currentTag = PathExtTag.NORMAL;
        return this;
    }

    public PathExt addConditionLink(PathExtConditionLink conditionLink) {
        stringBuilder.append(conditionLink.toString());
        currentTag = PathExtTag.BEGIN_CONDITION_NAME;
        return this;
    }

    /**
     * Grouping parentheses for linked conditions; these calls leave currentTag unchanged.
     */
    public PathExt beginConditionLinkGroup() {
        stringBuilder.append("(");
        return this;
    }

    public PathExt endConditionLinkGroup() {
        stringBuilder.append(")");
        return this;
    }

    public PathExt replaceUpToConditionPath(PathExt conditionPathExt) {
        // Replaces everything before the first ']' with the other path's text and keeps that ']'
        // and the rest. For example, "$.a[0].b" with "$.c[1" becomes "$.c[1].b". With no ']',
        // indexOf returns -1 and replace throws StringIndexOutOfBoundsException.
        stringBuilder.replace(0, stringBuilder.indexOf("]"), conditionPathExt.toString());
        return this;
    }

    @Override
    public String toString() {
        return stringBuilder.toString();
    }
}
