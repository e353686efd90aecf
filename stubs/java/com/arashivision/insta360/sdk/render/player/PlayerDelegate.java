// Stand-in for the camera maker's SDK: PlayerDelegate, the renderer's handle on its player.
package com.arashivision.insta360.sdk.render.player;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class PlayerDelegate {
    private final ISurfacePlayer mPlayer;

    public PlayerDelegate(ISurfacePlayer player) {
        mPlayer = player;
    }

    public ISurfacePlayer getPlayer() {
        return mPlayer;
    }

    public void setOnPreparedListener(ISurfacePlayer.OnPreparedListener listener) {
        if (mPlayer != null) mPlayer.setOnPreparedListener(listener);
    }

    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener listener) {
        if (mPlayer != null) mPlayer.setOnStateChangedListener(listener);
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public boolean isCompleteState() {
        return mPlayer != null && mPlayer.isCompleteState();
    }

    public void pause() {
        if (mPlayer != null) mPlayer.pause();
    }

    public void resume() {
        if (mPlayer != null) mPlayer.resume();
    }

    public void stop() {
        if (mPlayer != null) mPlayer.stop();
    }

    public void destroy() {
        if (mPlayer != null) mPlayer.destroy();
    }

    public void seekTo(int position) {
        if (mPlayer != null) mPlayer.seekTo(position);
    }

    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    public void setVolume(float volume) {
        if (mPlayer != null) mPlayer.setVolume(volume);
    }

    public float getVolume() {
        return mPlayer != null ? mPlayer.getVolume() : 0;
    }
}
