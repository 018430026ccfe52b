// Part of the stand-in for the Matter controller library (chip): the commissionee's attestation (its DAC and PAI).
package chip.devicecontroller;

public class AttestationInfo {
    public final byte[] dac;
    public final byte[] pai;

    public AttestationInfo(byte[] dac, byte[] pai) {
        this.dac = dac;
        this.pai = pai;
    }
}
