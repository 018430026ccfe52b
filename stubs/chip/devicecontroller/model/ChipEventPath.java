// Part of the stand-in for the Matter controller library (chip): an event path; the stand-in nodes have no events.
package chip.devicecontroller.model;

public final class ChipEventPath {
}
