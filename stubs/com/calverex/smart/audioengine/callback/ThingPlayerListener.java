// Part of the stand-in for the SDK's native audio engine: fills the engine's playback buffer, returning the bytes put.
package com.calverex.smart.audioengine.callback;

import java.nio.ByteBuffer;

public interface ThingPlayerListener {
    int onGetPlayerAudioData(ByteBuffer playAudio, int len);
}
