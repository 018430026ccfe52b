// Part of the stand-in for the Matter controller library (chip): the commissionee's certificate signing request.
package chip.devicecontroller;

public class CSRInfo {
    private final byte[] csr;

    public CSRInfo(byte[] csr) {
        this.csr = csr;
    }

    public byte[] getCSR() {
        return csr;
    }
}
