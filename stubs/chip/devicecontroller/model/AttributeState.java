// Part of the stand-in for the Matter controller library (chip): an attribute's value as read.
package chip.devicecontroller.model;

public final class AttributeState {
    private final Object value;

    public AttributeState(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
