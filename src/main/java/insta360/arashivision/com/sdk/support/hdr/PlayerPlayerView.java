/*
 * Player view for a double-screen render that reports single taps to its owner and starts the
 * camera at fixed values. It customizes BasePlayerView through overridable hooks. The gesture
 * controller gets a listener that forwards single taps to IPlayerPlayerViewListener, the
 * orientation is sensor portrait, the initial effect strategy fixes field of view and camera
 * distance, and every render screen is a DoubleScreen. getGestureMatrix gives callers the
 * controller's trace matrix.
 */
package insta360.arashivision.com.sdk.support.hdr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.arashivision.insta360.sdk.render.controller.GestureController;
import com.arashivision.insta360.sdk.render.renderer.screen.BaseScreen;
import com.arashivision.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.arashivision.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import insta360.arashivision.com.sdk.support.IPlayerView;
import insta360.arashivision.com.sdk.support.preview.BasePlayerView;

import org.rajawali3d.math.Matrix4;

public class PlayerPlayerView extends BasePlayerView {
    /**
     * Optional; until setPlayerPlayerViewListener is called it is null, and taps are then ignored.
     */
    private IPlayerPlayerViewListener mPlayerPlayerViewListener;

    public PlayerPlayerView(Context context) {
        super(context);
    }

    public PlayerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerPlayerView(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected GestureController createGestureController() {
        // Starts from the base class's controller and only replaces its gesture listener.
        GestureController controller = super.createGestureController();
        controller.setOnGestureListener(new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onDown, onScroll and onFling return false, so this listener consumes none of
                // those events; only onSingleTapUp returns true.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true marks the tap as consumed even when no listener is set.
                if (mPlayerPlayerViewListener != null) {
                    mPlayerPlayerViewListener.onTapUp();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        return controller;
    }

    @Override
    protected int getSupportScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    @Override
    protected IRenderEffectStrategy getRenderInitEffectStrategy() {
        // Fov equals min fov (68.62) and distance equals min distance (790) for every orientation,
        // so the initial and minimum values coincide.
        return new IPlayerView.FishEye2LittleStartStrategy() {
            @Override
            public double getFov(int screenOrientation) {
                return 68.62f;
            }

            @Override
            public double getMinFov(int screenOrientation) {
                return 68.62f;
            }

            @Override
            public double getCameraDistance(int screenOrientation) {
                return 790;
            }

            @Override
            public double getMinCameraDistance(int screenOrientation) {
                return 790;
            }
        };
    }

    @Override
    protected BaseScreen getRenderScreen(String id) {
        // Returns a new DoubleScreen(true) whatever id is passed.
        return new DoubleScreen(true);
    }

    /**
     * Returns null while the base class has not yet created mGestureController; otherwise it
     * returns the controller's current trace matrix.
     */
    public Matrix4 getGestureMatrix() {
        if (mGestureController != null) {
            return mGestureController.getTraceMatrix();
        }
        return null;
    }

    public void setPlayerPlayerViewListener(IPlayerPlayerViewListener listener) {
        mPlayerPlayerViewListener = listener;
    }

    public interface IPlayerPlayerViewListener {
        void onTapUp();
    }
}
