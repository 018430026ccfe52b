package com.calverex.smart.android.ble.api.audio;

/**
 * Enums of LE audio.
 */
public final class ThingLEAudioEnum {
    private ThingLEAudioEnum() {
    }

    /** The audio format a device speaks in, by its number on the link. */
    public enum LEAudioFormat {
        PCM(0),
        OPUS(1),
        MP3(2),
        UNKNOWN(-1);

        private final int value;

        LEAudioFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The format with this number; UNKNOWN for any other. */
        public static LEAudioFormat valueOf(int value) {
            for (LEAudioFormat format : values()) {
                if (format.value == value) {
                    return format;
                }
            }
            return UNKNOWN;
        }
    }
}
