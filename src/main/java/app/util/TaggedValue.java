/*
 * Value object holding a label, type, value and kind copied from a TaggedValueParts builder, with
 * equality and hashing over those four fields.
 */
package app.util;

import builders.TaggedValueParts;
import objects.ObjectEquality;

import java.util.Arrays;

public final class TaggedValue {
    public final String label;
    public final ValueType type;
    public final String value;
    public final ValueKind kind;

    /**
     * Each part is cast as it is copied, so a part of the wrong type fails here with
     * ClassCastException.
     */
    public TaggedValue(TaggedValueParts parts) {
        this.label = (String) parts.label;
        this.type = (ValueType) parts.type;
        this.value = (String) parts.value;
        this.kind = (ValueKind) parts.kind;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TaggedValue)) {
            return false;
        }
        TaggedValue taggedValue = (TaggedValue) obj;
        // The fields are compared in the order label, type, value, kind through
        // ObjectEquality.equal, and the method returns false at the first difference.
        if (!ObjectEquality.equal(this.label, taggedValue.label)) {
            return false;
        }

        if (!ObjectEquality.equal(null, null)) {
            return false;
        }

        if (!ObjectEquality.equal(this.type, taggedValue.type)) {
            return false;
        }
        if (!ObjectEquality.equal(null, null)) {
            return false;
        }
        if (!ObjectEquality.equal(this.value, taggedValue.value)) {
            return false;
        }
        return ObjectEquality.equal(this.kind, taggedValue.kind) && ObjectEquality.equal(null, null) && ObjectEquality.equal(null, null) && ObjectEquality.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The four fields sit at positions 0, 2, 4 and 5 of the hashed array, so two TaggedValues
        // whose four fields match always get the same hash.
        return Arrays.hashCode(new Object[]{this.label, null, this.type, null, this.value, this.kind, null, null, null});
    }
}
