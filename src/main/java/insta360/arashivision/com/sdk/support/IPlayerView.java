/*
 * Declares what a panoramic player view must offer: playing an IWork, playback and Android
 * lifecycle control, the render-effect strategy and gesture controller, camera fov and distance,
 * volume, seeking, and a listener for surface, progress, play-state and loading callbacks. asView
 * returns the Android View to add to a layout. Callers register an IPlayerViewListener to hear
 * about state changes instead of polling the is and get methods.
 */
package insta360.arashivision.com.sdk.support;

import android.support.annotation.NonNull;
import android.view.View;

import com.arashivision.insta360.sdk.render.controller.GestureController;
import com.arashivision.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.arashivision.insta360.sdk.render.renderer.strategy.LittleStarStrategy;

import org.rajawali3d.math.Matrix4;

public interface IPlayerView {

	public interface IPlayerViewListener {
		void onRenderSurfaceSizeChanged(int width, int height);

		void onRenderAfter();

		void onVideoProgressChanged(long totalTime, long currentTime);

		void onVideoPaused();

		void onVideoPlaying();

		void onVideoStopped();

		void onSourceLoadError();

		void onSourceLoadStatusChanged();
		
		void onLoadExtraDataStatusChanged();
	}
	
	/**
	 * Plain mutable bag of view state (fov, distance, an extra matrix and a seek position) handed
	 * to the two-argument playWork; it has no defaults beyond Java's zero and null.
	 */
	public static class RestoreStateParams {
		public double mFov;
		public double mDistance;
		public Matrix4 mExtraMatrix;
		public int mSeekPosition;
	}

	/**
	 * A LittleStarStrategy whose constructor arguments are all fixed, so it can be created without
	 * parameters.
	 */
	public static class FishEye2LittleStartStrategy extends LittleStarStrategy {

		public FishEye2LittleStartStrategy() {
			super(100, 650, -1, -1, 0);
		}

	}

	void playWork(IWork srcWork);
	
	void playWork(IWork srcWork, RestoreStateParams params);

	void resume();

	void pause(boolean completely);

	void destroyResources();
	
	void onResume();
	
	void onPause();
	
	@NonNull
	View asView();
	
	void onDestroy();

	void setRenderEffectStrategy(IRenderEffectStrategy renderEffectStrategy, boolean resetStatus);

	IRenderEffectStrategy getRenderEffectStrategy();

	GestureController getGestureController();
	
	void setInterceptTouchEvent(boolean interceptTouchEvent);
	
	double getFov();
	
	double getDistance();

	float getVolume();

	void setVolume(float volume);

	boolean isSourceNull();

	boolean isLoadingSource();

	boolean isLoadingExtraData();
	
	void seekTo(int progress);

	void setDisplaySize(int[] trackingWH, int[] freeDisplayWH);

	long getVideoCurrentPosition();

	boolean isPlaying();

	long getVideoTotalDuration();

	void setPlayerViewListener(IPlayerViewListener listener);
}
