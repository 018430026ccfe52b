/*
 * Runs one request to open a commissioning window on an already connected device, using the
 * caller's timeout, iteration count, discriminator and setup PIN. On success it writes the manual
 * pairing code and QR code back into the same passcode object, then answers with those codes and
 * the device id. On failure it answers error 3038 with the stack's status.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.OpenCommissioningCallback;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

/**
 * Opens a commissioning window on the device with the passcode, discriminator and iterations asked for, so another
 * fabric can pair it; the answer carries the pairing codes. Error 3038 when the device refuses.
 */
public class OpenCommissioningWindowTask implements Runnable {
    private final MatterPipeline pipeline;
    private final ThingMatterDeviceBean device;
    private final ChipDeviceController controller;
    /**
     * Pointer of the connected device session the window is opened on; it has to be valid when run
     * executes.
     */
    private final long devicePointer;
    /**
     * Supplies the window settings and receives the resulting codes.
     */
    private final IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode;
    private final IThingDataCallback callback;

    public OpenCommissioningWindowTask(MatterPipeline pipeline, ThingMatterDeviceBean device, ChipDeviceController controller,
            long devicePointer, IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode, IThingDataCallback callback) {
        this.pipeline = pipeline;
        this.device = device;
        this.controller = controller;
        this.devicePointer = devicePointer;
        this.passcode = passcode;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Arguments follow the controller's order: timeout, iterations, discriminator, then the
        // PIN.
        controller.openPairingWindowWithPIN(devicePointer, passcode.timeout, passcode.iteration, passcode.discriminator,
                passcode.setupPinCode, new OpenCommissioningCallback() {
                    @Override
                    public void onError(int status, long deviceId) {
                        // The callback is optional. Without one, the outcome shows only through
                        // the passcode object, and only on success.
                        if (callback != null) {
                            callback.onError("3038", "openCommissioningWindow failed: " + status);
                        }
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(long deviceId, String manualPairingCode, String qrCode) {
                        // Written before the callback, so code sharing this passcode object sees
                        // the codes as soon as success is reported.
                        passcode.manualPairingCode = manualPairingCode;
                        passcode.qrCode = qrCode;
                        if (callback != null) {
                            // Answered as a JSON object with manualPairingCode, qrCode and devId.
                            callback.onSuccess(new JSONObject().fluentPut("manualPairingCode", manualPairingCode)
                                    .fluentPut("qrCode", qrCode).fluentPut("devId", device.getDevId()));
                        }
                    }
                });
    }
}
