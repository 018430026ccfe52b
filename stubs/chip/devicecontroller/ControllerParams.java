// Part of the stand-in for the Matter controller library (chip): a fabric's controller: its certificates, IPK, ids and settings.
package chip.devicecontroller;

/**
 * Gathers a fabric controller's settings through a builder whose setters take any value, unlike
 * the Matter library's, which rejects a failsafe timer outside 1 to 900 seconds and a negative UDP
 * listen port.
 */
public final class ControllerParams {
    public final KeypairDelegate keypairDelegate;
    public final byte[] rootCertificate;
    public final byte[] intermediateCertificate;
    public final byte[] operationalCertificate;
    public final byte[] ipk;
    public final long fabricId;
    public final long adminSubject;
    public final int failsafeTimerSeconds;
    public final int controllerVendorId;
    public final int udpListenPort;

    private ControllerParams(Builder b) {
        keypairDelegate = b.keypairDelegate;
        rootCertificate = b.rootCertificate;
        intermediateCertificate = b.intermediateCertificate;
        operationalCertificate = b.operationalCertificate;
        ipk = b.ipk;
        fabricId = b.fabricId;
        adminSubject = b.adminSubject;
        failsafeTimerSeconds = b.failsafeTimerSeconds;
        controllerVendorId = b.controllerVendorId;
        udpListenPort = b.udpListenPort;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private KeypairDelegate keypairDelegate;
        private byte[] rootCertificate;
        private byte[] intermediateCertificate;
        private byte[] operationalCertificate;
        private byte[] ipk;
        private long fabricId;
        private long adminSubject;
        private int failsafeTimerSeconds = 60;
        private int controllerVendorId;
        private int udpListenPort;

        public Builder setKeypairDelegate(KeypairDelegate v) { keypairDelegate = v; return this; }
        public Builder setRootCertificate(byte[] v) { rootCertificate = v; return this; }
        public Builder setIntermediateCertificate(byte[] v) { intermediateCertificate = v; return this; }
        public Builder setOperationalCertificate(byte[] v) { operationalCertificate = v; return this; }
        public Builder setIpk(byte[] v) { ipk = v; return this; }
        public Builder setFabricId(long v) { fabricId = v; return this; }
        public Builder setAdminSubject(long v) { adminSubject = v; return this; }
        public Builder setFailsafeTimerSeconds(int v) { failsafeTimerSeconds = v; return this; }
        public Builder setControllerVendorId(int v) { controllerVendorId = v; return this; }
        public Builder setUdpListenPort(int v) { udpListenPort = v; return this; }

        public ControllerParams build() {
            return new ControllerParams(this);
        }
    }
}
