// Stand-in for org.rajawali3d.materials.textures.ISurfacePlayer of the camera maker's own Rajawali build (the public Rajawali lacks it): the video player a texture plays.
package org.rajawali3d.materials.textures;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import com.arashivision.arplayer.GlTarget;
import com.arashivision.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;

public interface ISurfacePlayer {
    Bundle getExtra();

    void setDataSource(String path);

    void setDataSource(FileDescriptor fd);

    void setDataSource(FileDescriptor fd, long offset, long length);

    void setDataSource(Context context, Uri uri);

    boolean isPlaying();

    void initPlayer();

    void start();

    void pause();

    void resume();

    void destroy();

    void stop();

    IBGMController getBGMController();

    void setLooping(boolean looping);

    void setVolume(float volume);

    float getVolume();

    boolean readExtras();

    String getGyro();

    long getDuration();

    int getCurrentPosition();

    void seekTo(int msec);

    boolean useGLTarget();

    boolean isCompleteState();

    boolean useDualStream();

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnRendererFpsReportListener(OnRendererFpsReportListener listener);

    void onCreateSurface(Surface surface);

    void onReleaseSurface(Surface surface);

    void onCreateSecSurface(Surface surface);

    void onReleaseSecSurface(Surface surface);

    void onCreateGLTarget(GlTarget glTarget);

    void onReleaseGLTarget(GlTarget glTarget);

    void setOption(String name, int value);

    void setOption(String name, long value);

    void setOption(String name, double value);

    void setOption(String name, boolean value);

    void setPlaybackSpeed(double speed);

    void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener);

    void setOnStateChangedListener(OnStateChangedListener listener);

    interface OnCompletionListener {
        void onCompletion(ISurfacePlayer player);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(ISurfacePlayer player, int percent);
    }

    interface OnPreparedListener {
        void onPrepared(ISurfacePlayer player);
    }

    interface OnErrorListener {
        boolean onError(ISurfacePlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(ISurfacePlayer player, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(ISurfacePlayer player);
    }

    interface OnRendererFpsReportListener {
        void onRendererFpsReport(double fps);
    }

    interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(double fps);
    }

    interface OnStateChangedListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onPositionChanged(long current, long duration);
    }
}
