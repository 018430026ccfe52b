// Part of the stand-in for the SDK's native audio engine: what a playback engine offers (AudioDetectManager makes one
// on Android's AudioTrack).
package com.calverex.smart.audioengine.api;

import com.calverex.smart.audioengine.callback.ThingPlayerListener;

public interface ThingVoiceDetectorInterface {
    void startPlayback(ThingPlayerListener listener);

    void stopPlayback();
}
