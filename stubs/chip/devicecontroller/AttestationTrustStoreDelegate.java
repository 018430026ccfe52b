// Part of the stand-in for the Matter controller library (chip): where the controller finds the PAA certificate for a device's attestation.
package chip.devicecontroller;

public interface AttestationTrustStoreDelegate {
    byte[] getProductAttestationAuthorityCert(byte[] skid);
}
