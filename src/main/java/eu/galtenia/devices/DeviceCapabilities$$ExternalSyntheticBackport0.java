/*
 * Wraps Set.of to return an immutable one-element set.
 */
package eu.galtenia.devices;

import java.util.Set;

public final class DeviceCapabilities$$ExternalSyntheticBackport0 {
  public static Set setOf(Object element) {
    return Set.of(element);
  }
}
