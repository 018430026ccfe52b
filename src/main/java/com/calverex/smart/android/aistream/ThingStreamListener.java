/*
 * Callbacks for a stream connection: connection up and down, session close, one callback per media
 * kind, events and network metrics.
 */
package com.calverex.smart.android.aistream;

import com.calverex.smart.android.aistream.data.NetworkMetrics;
import com.calverex.smart.android.aistream.data.StreamAudio;
import com.calverex.smart.android.aistream.data.StreamEvent;
import com.calverex.smart.android.aistream.data.StreamFile;
import com.calverex.smart.android.aistream.data.StreamImage;
import com.calverex.smart.android.aistream.data.StreamText;
import com.calverex.smart.android.aistream.data.StreamVideo;

/** What the connection reports, on its own thread. */
public interface ThingStreamListener {
    void onConnected(String connectionId);

    void onDisconnected(int errorCode);

    void onSessionClosed(String sessionId, int code);

    /**
     * Video, image and text arrive as StreamData subclasses, so each carries a session id, data
     * channel id and stream flag. StreamEvent is separate and carries its own session id.
     */
    void onVideoReceived(StreamVideo videoData);

    void onAudioReceived(StreamAudio audioData);

    void onImageReceived(StreamImage imageData);

    void onFileReceived(StreamFile fileData);

    void onTextReceived(StreamText textData);

    void onEventReceived(StreamEvent event);

    void onNetworkMetrics(NetworkMetrics metrics);
}
