// Part of the stand-in for the Matter controller library (chip): NFC commissioning, which no device here uses.
package chip.platform;

public class AndroidNfcCommissioningManager {
}
