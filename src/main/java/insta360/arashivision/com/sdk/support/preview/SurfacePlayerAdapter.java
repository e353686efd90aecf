/*
 * ISurfacePlayer that does no playback: every method is empty or returns a fixed value, so
 * subclasses override only the surface callbacks and flags they need. The only state is the extra
 * Bundle. Defaults report not playing, zero duration, position and volume, no extras read, null
 * gyro and background-music controller, GL target use on and dual stream off.
 */
package insta360.arashivision.com.sdk.support.preview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import com.arashivision.arplayer.GlTarget;
import com.arashivision.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class SurfacePlayerAdapter implements ISurfacePlayer {

    /**
     * The same Bundle is returned on every call, so values written into it, such as the
     * dual-stream gyro matrix, stay for later readers.
     */
    private Bundle mExtra = new Bundle();

    @Override
    public Bundle getExtra() {
        return mExtra;
    }

    @Override
    public void setDataSource(String path) {

    }

    @Override
    public void setDataSource(FileDescriptor fd) {

    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {

    }

    @Override
    public void setDataSource(Context context, Uri uri) {

    }

    @Override
    public boolean isPlaying() {
        // Reports not playing unless a subclass ties this to a real state.
        return false;
    }

    @Override
    public void initPlayer() {

    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void stop() {

    }

    @Override
    public IBGMController getBGMController() {
        // No background-music controller, so callers get null.
        return null;
    }

    @Override
    public void setLooping(boolean looping) {

    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public float getVolume() {
        return 0;
    }

    @Override
    public boolean readExtras() {
        return false;
    }

    @Override
    public String getGyro() {

        return null;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(int msec) {

    }

    @Override
    public boolean useGLTarget() {
        // Defaults to GL target output; a subclass that wants plain surfaces must override this.
        return true;
    }

    @Override
    public boolean isCompleteState() {
        return false;
    }

    @Override
    public boolean useDualStream() {
        // Dual stream is off unless overridden, so the secondary-surface callbacks matter only in
        // subclasses that turn it on.
        return false;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {

    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {

    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {

    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {

    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {

    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {

    }

    @Override
    public void setOnRendererFpsReportListener(OnRendererFpsReportListener listener) {

    }

    /**
     * Surface and GL target callbacks ignore their arguments here; a subclass must override them
     * to bind the output anywhere.
     */
    @Override
    public void onCreateSurface(Surface surface) {

    }

    @Override
    public void onReleaseSurface(Surface surface) {

    }

    @Override
    public void onCreateSecSurface(Surface surface) {

    }

    @Override
    public void onReleaseSecSurface(Surface surface) {

    }

    @Override
    public void onCreateGLTarget(GlTarget glTarget) {

    }

    @Override
    public void onReleaseGLTarget(GlTarget glTarget) {

    }

    @Override
    public void setOption(String name, int value) {

    }

    @Override
    public void setOption(String name, long value) {

    }

    @Override
    public void setOption(String name, double value) {

    }

    @Override
    public void setOption(String name, boolean value) {

    }

    @Override
    public void setPlaybackSpeed(double speed) {

    }

    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener) {

    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener stateChangedListener) {

    }
}
