package com.calverex.smart.sdk.api;

/** A Matter device shared with other fabrics. */
public interface IThingMatterMultipleFabricDevice {
    /** The commissioning window opened for another fabric: its passcode, discriminator and PAKE iterations. */
    class MultipleFabricPasscode {
        public long setupPinCode;
        public int discriminator;
        public int iteration;
        public int timeout = 180;
        public String manualPairingCode;
        public String qrCode;
    }
}
