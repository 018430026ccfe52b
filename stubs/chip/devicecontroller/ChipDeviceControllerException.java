// Part of the stand-in for the Matter controller library (chip): a controller error with its CHIP error code.
package chip.devicecontroller;

public class ChipDeviceControllerException extends RuntimeException {
    public final long errorCode;

    public ChipDeviceControllerException(long errorCode, String message) {
        super(String.format("CHIP Error 0x%08X: %s", errorCode, message));
        this.errorCode = errorCode;
    }
}
