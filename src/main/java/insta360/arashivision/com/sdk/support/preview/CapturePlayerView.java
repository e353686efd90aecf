/*
 * Live camera preview view that renders the ONE camera's USB stream through a stitched spherical
 * model. Its player factory makes a SurfacePlayerAdapter whose surface callbacks hand single
 * surfaces, dual-stream surface pairs or GL targets to the camera singleton and remember them.
 * play() can then rebind them, start the USB source and reapply the logo, effect and anti-shake
 * settings. During dual-stream rendering, each frame's gyro matrix is written into the player's
 * extra Bundle, and basic anti-shake reads the camera's current gyro matrix.
 */
package insta360.arashivision.com.sdk.support.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;

import com.arashivision.algorithm.Offset;
import com.arashivision.arplayer.DualStreamTarget;
import com.arashivision.arplayer.GlTarget;
import com.arashivision.insta360.arutils.source.ISource;
import com.arashivision.insta360.arutils.source.SourceFactory;
import com.arashivision.insta360.sdk.render.controller.gyro.GyroMatrixProvider;
import com.arashivision.insta360.sdk.render.controller.gyro.GyroMatrixType;
import com.arashivision.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.arashivision.insta360.sdk.render.player.IPlayerFactory;
import com.arashivision.insta360.sdk.render.player.PlayerCallback;
import com.arashivision.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.arashivision.insta360.sdk.render.renderer.model.RenderModel;
import com.arashivision.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.arashivision.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.arashivision.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.arashivision.insta360.sdk.render.util.CaptureConfig;

import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.utils.Logger;

import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.util.OnFPSUpdateListener;

/**
 * 相机预览播放器
 */
public class CapturePlayerView extends BasePlayerView {

    private static Logger sLogger = Logger.getLogger(CapturePlayerView.class);
    /**
     * 双流渲染回调，获取陀螺仪矩阵并写入播放器的extra中
     */
    private DualStreamTarget.OnDualStreamFrameRenderCallback mDualStreamFrameRenderCallback = new DualStreamTarget.OnDualStreamFrameRenderCallback() {
        // Per-frame shadow data is ignored; only the surface-render callback below is used.
        @Override
        public void onDualStreamFrameRender(DualStreamTarget dualStreamTarget, DualStreamTarget.DualShadowObj dualShadowObj) {

        }

        @Override
        public void onDualStreamSurfaceRender(DualStreamTarget dualStreamTarget, DualStreamTarget.DualExtra dualExtra) {
            // Each link of the chain is checked, so frames that arrive before a player exists are
            // skipped. The matrix is stored under "glGyroMatrix" in the player's extra Bundle,
            // which SurfacePlayerAdapter returns as one instance, so each frame overwrites the
            // last value.
            if (mPlayerDelegate != null
                    && mPlayerDelegate.getPlayer() != null
                    && mPlayerDelegate.getPlayer().getExtra() != null) {
                mPlayerDelegate.getPlayer().getExtra()
                        .putFloatArray("glGyroMatrix", dualExtra.getGyroMatrix());
            }
        }
    };

    /**
     * Holds either a Surface or a GlTarget, hence Object; it is null after release.
     */
    private Object mSurface;
    /**
     * Second surface for dual-stream mode; it is paired with mSurface only when both exist.
     */
    private Surface mSecondarySurface;
    private boolean mIsApplyLogo;
    /**
     * When unset, the player reports neither dual stream nor GL target.
     */
    private ICapturePlayerViewCallback mCapturePlayerViewCallback;

    public CapturePlayerView(Context context) {
        super(context);
    }

    public CapturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapturePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CapturePlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        // The logo is on by default; setApplyLogo changes it.
        mIsApplyLogo = true;
    }

    /**
     * Pause and resume leave the camera binding and renderer as they are.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        destroyResources();
        // Restores the activity orientation unless it is -2, then drops the activity reference.
        if (mActivityOrientation != -2 && mActivity != null) {
            mActivity.setRequestedOrientation(mActivityOrientation);
        }
        mActivity = null;
    }

    @Override
    protected Insta360PanoRenderer createRenderer() {
        // Uses mActivity, so the activity must be set before the renderer is created.
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mActivity.getApplicationContext());
        renderer.init(getRenderInitEffectStrategy(), getPlayerFactory(), getRenderModel(renderer.getId()), getRenderScreen(renderer.getId()));
        renderer.setFPSUpdateListener(new OnFPSUpdateListener() {
            @Override
            public void onFPSUpdate(double fps) {
                sLogger.v("fps:" + fps);

            }
        });
        return renderer;
    }

    @Override
    protected IRenderEffectStrategy getRenderInitEffectStrategy() {
        // Only the starting strategy; resetSettings applies mRenderEffectStrategy instead.
        return new LittleStarStrategy(100.0d, 650d, -1.0d, -1.0d, 0.0d);
    }

    @Override
    protected float getRenderFrameRate() {
        return 30;
    }

    @Override
    protected IPlayerFactory getPlayerFactory() {
        return new IPlayerFactory() {
            @Override
            public ISurfacePlayer makePlayer(PlayerCallback playerCallback) {
                // Each player routes its surfaces to the camera singleton instead of decoding
                // media itself.
                return new SurfacePlayerAdapter() {
                    @Override
                    public void onCreateSurface(Surface surface) {
                        // In dual mode the camera is bound only when both surfaces exist.
                        // Whichever of onCreateSurface and onCreateSecSurface runs second builds
                        // the DualStreamTarget, so the order they arrive in doesn't matter.
                        if (useDualStream()) {
                            if (mSecondarySurface != null) {
                                DualStreamTarget dualStreamTarget = new DualStreamTarget(mDualStreamFrameRenderCallback, surface, mSecondarySurface);
                                One2Camera.getInstance().setCameraSurface(dualStreamTarget);
                            }
                        } else {
                            One2Camera.getInstance().setCameraSurface(surface);
                        }
                        // Stored even when not bound, so onCreateSecSurface and play() can bind it
                        // later.
                        mSurface = surface;
                    }

                    @Override
                    public void onReleaseSurface(Surface surface) {
                        // Only dual mode clears the camera binding when the main surface goes
                        // away.
                        if (useDualStream()) {
                            One2Camera.getInstance().setCameraSurface(null);
                        }
                        mSurface = null;
                    }

                    @Override
                    public void onCreateSecSurface(Surface surface) {
                        // Pairs only with a plain Surface; a GlTarget held in mSurface is not
                        // paired.
                        if (mSurface != null && mSurface instanceof Surface) {
                            DualStreamTarget dualStreamTarget = new DualStreamTarget(mDualStreamFrameRenderCallback, (Surface) mSurface, surface);
                            One2Camera.getInstance().setCameraSurface(dualStreamTarget);
                        }
                        mSecondarySurface = surface;
                    }

                    @Override
                    public void onReleaseSecSurface(Surface surface) {
                        super.onReleaseSecSurface(surface);
                        One2Camera.getInstance().setCameraSurface(null, null);
                        mSecondarySurface = null;
                    }

                    @Override
                    public void onCreateGLTarget(GlTarget glTarget) {
                        // A GL target replaces any surface binding and is kept in mSurface.
                        One2Camera.getInstance().setCameraSurface(glTarget);
                        mSurface = glTarget;
                    }

                    @Override
                    public void onReleaseGLTarget(GlTarget glTarget) {
                        One2Camera.getInstance().setCameraSurface(null);
                        mSurface = null;
                    }

                    @Override
                    public boolean useDualStream() {
                        // With no callback this returns false, which replaces the adapter's
                        // default of true for useGLTarget as well.
                        if (mCapturePlayerViewCallback != null)
                            return mCapturePlayerViewCallback.isDualStream();
                        return false;
                    }

                    @Override
                    public boolean useGLTarget() {
                        if (mCapturePlayerViewCallback != null)
                            return mCapturePlayerViewCallback.isUseGLTarget();
                        return false;
                    }

                    @Override
                    public boolean isPlaying() {
                        // Playing means the camera preview is open, not that frames are arriving.
                        One2Camera.PreviewStatus status = One2Camera.getInstance().getPreviewStatus();
                        return status == One2Camera.PreviewStatus.OPENED;
                    }

                    @Override
                    public boolean isCompleteState() {
                        // A live preview never reaches a completed state.
                        return false;
                    }
                };
            }
        };
    }

    @Override
    protected RenderModel getRenderModel(String id) {
        return new SphericalStitchModel(id);
    }

    /**
     * 开始预览
     */
    public void playSource() {
        // Same as play().
        play();
    }

    //开始预览并重置设置
    public void play() {
        // Both URLs become the USB stream name, for which getSourceType returns DEFAULT.
        mUrl = One2Camera.getUSBStreamName();
        mUrlForParse = One2Camera.getUSBStreamName();
        if (!mIsResourcesAvailable) {
            createResources();
        }

        One2Camera one2Camera = One2Camera.getInstance();
        // Returns before starting a source if the camera preview is not open or no renderer
        // exists, so play() must be called again once the preview opens.
        if (one2Camera.getPreviewStatus() != One2Camera.PreviewStatus.OPENED) {
            //预览未打开
            return;
        } else if (mRenderer == null) {
            return;
        } else {

            // Rebinds the stored surface. In dual mode this needs the secondary surface too;
            // otherwise nothing is rebound.
            if (mSurface != null) {
                if (mPlayerDelegate.getPlayer().useDualStream()) {
                    if (mSecondarySurface != null) {
                        one2Camera.setCameraSurface(mSurface, mSecondarySurface);
                    }
                } else {
                    one2Camera.setCameraSurface(mSurface);
                }
            }
        }
        // The source uses the USB stream name and the camera's media offset converted by
        // Offset.convertOffset.
        ISource source = SourceFactory.create(One2Camera.getUSBStreamName(), Offset.convertOffset(10, one2Camera.getMediaOffset()));
        // mRenderModel is refreshed first because applySecondaryRenderModel and setAntiShakeMode
        // use it.
        mRenderModel = mRenderer.getRenderModel();
        mRenderer.getSourceManager().start(source);
        applySecondaryRenderModel();
        resetSettings();
    }

    @Override
    protected void resetSettings() {
        // Reapplies the logo flag and the stored strategy without animation, and resets anti-shake
        // to DEFAULT.
        setLogoEnabled(mIsApplyLogo);
        setRenderEffectStrategy(mRenderEffectStrategy, false);
        setAntiShakeMode(IWork.AntiShakeMode.DEFAULT);
    }


    public void captureScreen(CaptureConfig captureConfig) {
        // Does nothing when no renderer exists yet.
        if (mRenderer == null)
            return;
        mRenderer.captureScreen(captureConfig);
    }

    /**
     * 预览请求转换场景
     *
     * @param effectStrategy
     */
    public void setEffectStrategy(IRenderEffectStrategy effectStrategy) {
        if (mRenderer == null)
            return;
        // Compares classes only: if the current strategy is a LittleStarStrategy, passing another
        // LittleStarStrategy with other parameters is ignored. A null effectStrategy throws
        // NullPointerException here.
        if (!mRenderer.getRenderEffectStrategy().getClass().equals(effectStrategy.getClass())) {
            if (mGestureController != null) {
                // Gestures are switched off around the animated switch and back on afterwards,
                // even if they were off before.
                mGestureController.setEnabled(false);
            }
            ApplyAttributeUtils.setEffectStrategy(mRenderer, effectStrategy, true);
            if (mGestureController != null) {
                mGestureController.setEnabled(true);
            }
        }
    }


    /**
     * 是否设置Logo
     *
     * @param isLogo
     */
    public void setApplyLogo(boolean isLogo) {
        // Setting the same value does nothing.
        if (mIsApplyLogo == isLogo)
            return;
        mIsApplyLogo = isLogo;
        // Applied at once only while a source is active; otherwise resetSettings applies it on the
        // next play().
        if (mRenderer != null && mRenderer.getSourceManager().getCurrentSource() != null) { // 在播放
            setLogoEnabled(mIsApplyLogo);
        }
    }

    /**
     * 预览时开启基础防抖，统一为：setAntiShakeMode + getVideoAntiShakeController
     */
    @Override
    public void setAntiShakeMode(final IWork.AntiShakeMode antiShakeMode) {
        // Without a renderer the mode is not stored either.
        if (mRenderer == null)
            return;
        // The mode is only recorded: every mode turns on basic anti-shake, with a new controller
        // on each call.
        mAntiShakeMode = antiShakeMode;
        //开启基本防抖设置
        ApplyAttributeUtils.setBasicAntishakeEnabled(true, mRenderer, mRenderModel, getVideoAntiShakeController(antiShakeMode));
    }

    /**
     * 预览防抖通过getCurrentGyroMatrix()获取陀螺仪矩阵，
     * 所以这里实现GyroMatrixProvider，
     * 在getMatrix(double timestamp)时返回陀螺仪矩阵
     */
    @Override
    public VideoAntiShakeController getVideoAntiShakeController(final IWork.AntiShakeMode antiShakeMode) {
        // timeCode is ignored; each call returns the camera's latest gyro matrix, tagged as type
        // ONE.
        return new VideoAntiShakeController(new GyroMatrixProvider() {
            @Override
            public float[] getMatrix(double timeCode) {
                return One2Camera.getInstance().getCurrentGyroMatrix();
            }

            @Override
            public GyroMatrixType getGyroMatrixType() {
                return GyroMatrixType.ONE;
            }
        });
    }

    @Override
    public void destroyResources() {
        // The camera's surface is released before the base view tears down the renderer.
        One2Camera.getInstance().releaseSurface();
        super.destroyResources();
    }

    /**
     * The callback is read whenever a surface callback or play() runs, so setting it later does
     * not rebind surfaces that already exist.
     */
    public void setDualStreamCallback(ICapturePlayerViewCallback capturePlayerViewCallback) {
        mCapturePlayerViewCallback = capturePlayerViewCallback;
    }


    public interface ICapturePlayerViewCallback {

        boolean isDualStream();

        boolean isUseGLTarget();

    }
}
