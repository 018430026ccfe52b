/*
 * Decodes a remote-unlock beacon reply of at least 9 bytes into public fields: command, length,
 * result code, a 15-bit member id with an admin flag, and a 4-byte big-endian operation duration.
 * parse fills the fields and raises isParsed only after every field has been read. Null or short
 * input logs an error, clears isParsed and leaves the other fields with whatever they held before.
 * toString prints only a failure marker until a parse succeeds.
 */
package com.calverex.sdk.beacon.receiver;

import com.calverex.sdk.bluetooth.BeaconResponse;
import com.calverex.sdk.bluetooth.HexUtils;
import com.calverex.smart.android.common.utils.L;

/**
 * 远程开锁Beacon响应类。
 *
 * <p>Beacon响应数据格式：
 * <ul>
 *   <li>Byte 0:   1字节，CMD
 *   <li>Byte 1:   1字节，LEN
 *   <li>Byte 2:   1字节，Result（处理结果码）
 *   <li>Byte 3~4: 2字节，User Member ID（最高位为管理员标识）
 *   <li>Byte 5~8: 4字节，操作时长（毫秒，高位在前）
 * </ul>
 *
 * <p>Result 码定义见 {@link ResultCode}。
 */
public class RemoteControlBeaconResp extends BeaconResponse {
    public static final String LOG_TAG = "tBeacon_RemoteControlBeaconResp";

    /**
     * 响应结果码枚举（与 Result 字段一一对应）。
     */
    public enum ResultCode {
        SUCCESS(0x00, "Success"),
        FAILURE(0x01, "Failure"),
        ANTI_LOCK_REFUSAL(0x02, "Electronic anti-lock refusal to unlock"),
        TRIAL_ERROR_LOCK(0x03, "Trial error lock"),
        ALREADY_OPEN(0x04, "Lock already open"),
        UNKNOWN(0xFF, "Unknown error");

        private final int code;
        private final String description;

        ResultCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Linear scan over the constants; any value with no match falls back to UNKNOWN, so both
         * 0xFF and an undefined code such as 0x07 give UNKNOWN.
         */
        public static ResultCode fromCode(int code) {
            for (ResultCode rc : ResultCode.values()) {
                if (rc.code == code) {
                    return rc;
                }
            }
            return UNKNOWN;
        }
    }

    // ==================== 解析后的字段 ====================

    /** Byte 0: CMD */
    public byte cmd;
    /** Byte 1: LEN */
    public int len;
    /** Byte 2: 处理结果码 */
    public ResultCode resultCode;
    /** Byte 3~4: User Member ID（低 15 位） */
    public int memberId;
    /** Byte 3~4 最高位：是否管理员 */
    public boolean isAdmin;
    /** Byte 5~8: 操作时长（毫秒），未解析时为 -1 */
    public long operationDurationMs = -1L;

    /** 是否已成功解析 */
    public boolean isParsed = false;

    // ==================== 实现 BeaconResponse 解析 ====================

    @Override
    public void parse(byte[] responseData, int offset) {
        L.d(LOG_TAG, "remote control beacon resp data: " + HexUtils.bytesToHexString(responseData));
        // Nine bytes is the minimum because the highest index read is 8; bytes beyond index 8 are
        // ignored.
        if (responseData == null || responseData.length < 9) {
            L.e(LOG_TAG, "Received data is null or too short! Length: "
                    + (responseData == null ? "null" : responseData.length));
            this.isParsed = false;
            return;
        }

        L.d(LOG_TAG, "Start parsing remote control beacon resp data: "
                + HexUtils.bytesToHexString(responseData));
        try {
            // Byte 0: CMD
            this.cmd = responseData[0];

            // Byte 1: LEN
            this.len = responseData[1] & 0xFF;

            // Byte 2: 处理结果码
            int resultValue = responseData[2] & 0xFF;
            // The byte is masked to 0..255 before lookup, so a signed byte such as -1 is matched
            // as 0xFF.
            this.resultCode = ResultCode.fromCode(resultValue);

            // Byte 3~4: User Member ID（最高位标识用户类型）
            int memberIdRaw = ((responseData[3] & 0xFF) << 8)
                    | (responseData[4] & 0xFF);
            // The top bit of the big-endian 16-bit value is the admin flag and the low 15 bits are
            // the id; e.g. bytes 0x80 0x05 give raw 0x8005, isAdmin true, memberId 5.
            this.isAdmin = (memberIdRaw & 0x8000) != 0;
            this.memberId = memberIdRaw & 0x7FFF;

            // Byte 5~8: 操作时长（4字节，高位在前）
            long durationRaw = ((long) (responseData[5] & 0xFF) << 24)
                    | ((long) (responseData[6] & 0xFF) << 16)
                    | ((long) (responseData[7] & 0xFF) << 8)
                    | ((long) (responseData[8] & 0xFF));
            // Bytes 5..8 are joined high byte first, each widened to long before shifting so a top
            // byte of 0x80 or more stays positive; e.g. 00 00 03 E8 gives 1000 ms, and FF FF FF FF
            // gives 4294967295, not -1.
            this.operationDurationMs = durationRaw;
            L.d(LOG_TAG, "Parsed operationDurationMs: "
                    + operationDurationMs + " ms");

            // Set last, so it is true only once every field above has been written.
            this.isParsed = true;

            L.d(LOG_TAG, "Parsing completed: " + toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any index error is logged and leaves the object marked as unparsed instead of
            // propagating.
            L.e(LOG_TAG, "Failed to parse data due to invalid length.", e);
            this.isParsed = false;
        }
    }

    // ==================== Getters ====================

    public byte getRawCmd() {
        return cmd;
    }

    public int getMemberId() {
        return memberId;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public int getLen() {
        return len;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * @return 操作时长（毫秒）
     */
    public long getOperationDurationMs() {
        return operationDurationMs;
    }

    public boolean isParsed() {
        return isParsed;
    }

    @Override
    public String toString() {
        // Without a successful parse the fields may be unset or left over, so only the failure
        // marker is printed.
        if (!isParsed) {
            return "RemoteControlBeaconResp{parseFailed=true}";
        }
        return "RemoteControlBeaconResp{" +
                "cmd=" + String.format("0x%02X", cmd) +
                ", len=" + len +
                ", resultCode=" + resultCode +
                ", memberId=" + memberId +
                ", isAdmin=" + isAdmin +
                '}';
    }
}
