// Part of the stand-in for the Matter controller library (chip): the result of opening a commissioning window on a node.
package chip.devicecontroller;

public interface OpenCommissioningCallback {
    void onError(int status, long deviceId);

    void onSuccess(long deviceId, String manualPairingCode, String qrCode);
}
