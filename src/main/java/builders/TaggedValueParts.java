package builders;

/** The parts of a TaggedValue before they are checked for their types. */
public final class TaggedValueParts {
    public final Object label;
    public final Object type;
    public final Object value;
    public final Object kind;

    public TaggedValueParts(Object label, Object type, Object value, Object kind) {
        this.label = label;
        this.type = type;
        this.value = value;
        this.kind = kind;
    }
}
