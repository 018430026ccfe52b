// Part of the stand-in for the Matter controller library (chip): the app's operational key: it makes the CSR and signs.
package chip.devicecontroller;

public interface KeypairDelegate {
    void generatePrivateKey();

    byte[] createCertificateSigningRequest();

    byte[] getPublicKey();

    byte[] ecdsaSignMessage(byte[] message);
}
