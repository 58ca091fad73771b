/*
 * Listener for player events: track, audio and metadata changes, loop and shuffle mode, buffering,
 * progress with bitrate and sample rate, and destruction. The metadata call bundles the current
 * audio, its position, the queue size, a cover bitmap, a cached path and the cover colors.
 */
package io.landaria.player.Services;

import android.graphics.Bitmap;

import io.landaria.player.Datas.enums.Loop;
import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Utils.ColorUtils;

public interface PlayerCallback {
    void onTrackChanged(boolean isPlaying, AbsAudio audio, boolean fromUser);
    void onLoopChanged(Loop loop);
    void onAudioChanged(AbsAudio audio, int index, int size, boolean resumed, boolean stopped, boolean downloaded);
    void onAudioMetadata(AbsAudio current, int pos, boolean isPlaying, int queueSize, Bitmap bitmap, String cachedPath, ColorUtils.CoverColors colors);
    void onBufferingChanged(boolean buffering);
    void onShuffleChanged(boolean shuffle);
    void onProgressUpdate(boolean isPlaying, int duration, int bufferPercent, int bitrate, int sampleRate);
    void onDestroy();
}
