/*
 * Hosts a panorama rendering surface inside a FrameLayout and plays either a work or a plain URL
 * through it. A play request goes through playSourceInner, which starts a background thread to
 * parse the file's extra data and then posts play() to the main looper. play() saves the request,
 * builds the renderer, view, controllers and listeners on first use through createResources, and
 * hands the source to startSource. startSource either reuses the current render model when its
 * type matches or swaps in a new one, then resetSettings reapplies gyro, logo, anti-shake, head
 * tracker, VR and effect strategy. Player, source-load and render callbacks are forwarded to an
 * optional IPlayerViewListener, and most choices are protected hooks that subclasses override.
 */
package insta360.arashivision.com.sdk.support.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.arashivision.extradata.ARObject;
import com.arashivision.insta360.arutils.exception.SourceException;
import com.arashivision.insta360.arutils.source.ISource;
import com.arashivision.insta360.arutils.source.SOURCE_TYPE;
import com.arashivision.insta360.arutils.source.SourceFactory;
import com.arashivision.insta360.arutils.utils.ACallback;
import com.arashivision.insta360.sdk.render.controller.GestureController;
import com.arashivision.insta360.sdk.render.controller.HeadTrackerController;
import com.arashivision.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.arashivision.insta360.sdk.render.player.IPlayerFactory;
import com.arashivision.insta360.sdk.render.player.PlayerDelegate;
import com.arashivision.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.arashivision.insta360.sdk.render.renderer.Insta360PanoRenderer.OnRenderListener;
import com.arashivision.insta360.sdk.render.renderer.model.PlanarModel;
import com.arashivision.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.arashivision.insta360.sdk.render.renderer.model.RenderModel;
import com.arashivision.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.arashivision.insta360.sdk.render.renderer.model.SphericalModel;
import com.arashivision.insta360.sdk.render.renderer.model.SphericalRenderModel;
import com.arashivision.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.arashivision.insta360.sdk.render.renderer.screen.BaseScreen;
import com.arashivision.insta360.sdk.render.renderer.screen.SingleScreen;
import com.arashivision.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.arashivision.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.arashivision.insta360.sdk.render.source.OnLoadSourceListener;
import com.arashivision.insta360.sdk.render.util.CoverParametersConverter;
import com.arashivision.insta360.sdk.render.util.CoverParametersConverter.LocalParameters;
import com.arashivision.insta360.sdk.render.util.CoverParametersConverter.OnlineParameters;
import com.arashivision.insta360.sdk.render.view.PanoramaView;

import insta360.arashivision.com.sdk.R;
import insta360.arashivision.com.sdk.support.IPlayerView;
import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.Logo;
import insta360.arashivision.com.sdk.support.utils.Logger;

import java.lang.ref.WeakReference;

import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * The fields fall into three groups: the current request (work or URL, parse URL, offset), the
 * rendering objects that exist only while mIsResourcesAvailable is true, and the flags and
 * settings that resetSettings reapplies after each source start.
 */
@SuppressWarnings({"FieldCanBeLocal", "deprecation"})
public class BasePlayerView extends FrameLayout implements IPlayerView {

    private static final Logger sLogger = Logger.getLogger(BasePlayerView.class);

    // Filled by casting the constructor's context, so the view must be created with an Activity
    // context. onDestroy clears it after restoring the recorded orientation.
    protected Activity mActivity;

    // mWork and mUrl are alternatives: a work request stores the work and leaves mUrl null, and a
    // URL request does the reverse. onResume uses whichever is set to replay.
    protected IWork mWork;
    protected String mUrl;
    // Path that extra data, gyro data, logo source type and anti-shake read from. For URL requests
    // it equals mUrl; for works it comes from getUrlForParse.
    protected String mUrlForParse;
    // Offset set through setOffset; saveParams clears it, so it only lives for the current
    // request.
    protected String mOffset;

    // Added as the only child view in createResources and removed and nulled in destroyResources.
    protected PanoramaView mPanoramaView;

    protected Insta360PanoRenderer mRenderer;
    // Model that startSource last chose; null before the first source start and after
    // destroyResources.
    protected RenderModel mRenderModel;
    // Only assigned through setRenderEffectStrategy. While it is null, the reapplication in
    // resetSettings returns early.
    protected IRenderEffectStrategy mRenderEffectStrategy;

    protected GestureController mGestureController;
    protected HeadTrackerController mHeadTrackerController;

    // Taken from the renderer's texture holder in applyPlayerDelegate. Most playback methods
    // quietly do nothing or return 0 while it is null.
    protected PlayerDelegate mPlayerDelegate;

    // When false, gesture, head tracking and VR are forced off and getRenderModel returns a flat
    // plane sized by the source's aspect ratio.
    protected boolean mPlayAsPanorama;
    // Set by onDestroy; play() checks it so that a parse finishing later does not rebuild
    // resources.
    protected boolean mIsDestroyed;
    protected boolean mIsLoadingExtraData;
    // Set true in startSource and false by either source-load callback; each change is reported to
    // the listener.
    protected boolean mIsLoadingSource;
    // True only between createResources and destroyResources. onResume uses it to decide between
    // replaying the whole request and just resuming.
    protected boolean mIsResourcesAvailable;
    // True after pause(true) or when auto play is off. onResume then leaves playback paused.
    protected boolean mIsUserPaused;
    protected boolean mIsVREnabled;
    protected boolean mIsHeadTrackerEnabled;

    protected boolean mIsGyroAutoEnabled;
    protected Matrix4 mGyroManualMatrix;
    protected boolean mIsLogoEnabled;
    private Logo mLogo;
    protected IWork.AntiShakeMode mAntiShakeMode;

    private IPlayerViewListener mPlayerViewListener;
    // Camera and seek state applied once, when the source finishes loading.
    protected RestoreStateParams mRestoreStateParams;

    // Orientation recorded when the head tracker is created, restored in onDestroy. -2 means
    // nothing was recorded.
    protected int mActivityOrientation;

    // Every constructor ends in initView, so the state defaults are the same however the view is
    // created.
    public BasePlayerView(Context context) {
        super(context);
        initView(context);
    }

    public BasePlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BasePlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BasePlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    protected void initView(Context context) {
        // A non-Activity context makes this cast throw a ClassCastException.
        mActivity = (Activity) context;
        mWork = null;
        mUrl = null;
        mUrlForParse = null;
        // Panorama is the default until a request says otherwise.
        mPlayAsPanorama = true;
        mIsDestroyed = false;
        mIsLoadingExtraData = false;
        mIsLoadingSource = false;
        mIsResourcesAvailable = false;
        mIsUserPaused = false;
        mIsVREnabled = false;
        mIsHeadTrackerEnabled = false;
        // -2 marks that the activity orientation has not been recorded yet
        mActivityOrientation = -2;
    }

    @Override
    public View asView() {
        return this;
    }

    // Three cases: nothing requested yet, so return; resources were destroyed, so replay the saved
    // request through the full load path; otherwise resume unless the user paused.
    @Override
    public void onResume() {
        if (mUrl == null && mWork == null) {
            return;
        }
        // Replaying goes through playSourceInner again, so extra data is reparsed and
        // createResources runs once play() is posted.
        if (!mIsResourcesAvailable) {
            if (mWork != null) {
                playWork(mWork);
            } else {
                playSource(mUrl, mPlayAsPanorama);
            }
            return;
        }
        // A user pause survives the activity's pause and resume cycle.
        if (mIsUserPaused) {
            return;
        }
        resume();
    }

    // Passes false so the pause is not counted as the user's, which lets onResume restart
    // playback.
    @Override
    public void onPause() {
        pause(false);
    }

    // destroyResources runs first so rendering and playback stop before the gyro data for
    // mUrlForParse is released. The orientation is restored only when one was recorded.
    @Override
    public void onDestroy() {
        destroyResources();
        releaseFileExtras();
        if (mActivityOrientation != -2 &&
                mActivity != null) {
            mActivity.setRequestedOrientation(mActivityOrientation);
        }
        mActivity = null;
        // From here on, any play() still posted by a loading thread returns at once.
        mIsDestroyed = true;
    }

    // Order matters: the renderer must exist before the controllers, which read its render model,
    // and before the listeners, which attach to its texture holder and source manager. The flag is
    // set last.
    protected void createResources() {
        initPanoramaView();
        mRenderer = createRenderer();
        applyRenderer();
        initController();
        initListener();
        addView(mPanoramaView);
        mIsResourcesAvailable = true;
    }

    protected void initPanoramaView() {
        mPanoramaView = new PanoramaView(mActivity);
        // The background and frame rate come from overridable hooks; the view fills its parent.
        mPanoramaView.setBackgroundColor(getPanoramaViewBackgroundColor());
        mPanoramaView.setFrameRate(getRenderFrameRate());
        mPanoramaView.setRenderMode(0);
        ViewGroup.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPanoramaView.setLayoutParams(layoutParams);
    }

    // The head tracker is created after the gesture controller, and creating it records the
    // activity orientation as a side effect.
    protected void initController() {
        mGestureController = createGestureController();
        applyGestureController();
        mHeadTrackerController = createHeadTrackerController();
        applyHeadTrackerController();
    }

    // Attaches the player, source-load and render callbacks; each one assumes mRenderer has been
    // created.
    protected void initListener() {
        applyPlayerDelegate();
        applyLoadSourceListener();
        applyOnRenderListener();
    }

    // Every part is taken from a hook. getRenderModel reads mWork and mUrl, which play() has
    // already saved before createResources runs.
    protected Insta360PanoRenderer createRenderer() {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mActivity.getApplicationContext());
        IRenderEffectStrategy renderEffectStrategy = getRenderInitEffectStrategy();
        IPlayerFactory playerFactory = getPlayerFactory();
        RenderModel renderModel = getRenderModel(renderer.getId());
        BaseScreen baseScreen = getRenderScreen(renderer.getId());
        // The strategy, player factory, model and screen are handed over together in a single init
        // call.
        renderer.init(renderEffectStrategy, playerFactory, renderModel, baseScreen);
        renderer.getRenderModelScene().setBackgroundColor(getRenderBackgroundColor());
        return renderer;
    }

    protected void applyRenderer() {
        mPanoramaView.setRenderer(mRenderer);
    }

    // The gesture controller drives layer 0 of the model and, by default, its camera. It is
    // enabled only for panorama playback and when the hook allows it.
    protected GestureController createGestureController() {
        GestureController gestureController = new GestureController(mActivity.getApplicationContext(), null);
        gestureController.setHolders(mRenderer.getRenderModel().getLayerAt(0));
        gestureController.setCamera(isGestureControllerNeedCamera() ?
                mRenderer.getRenderModel().getCamera() : null);
        gestureController.setEnabled(mPlayAsPanorama && isGestureControllerEnabled());
        gestureController.setVerticalEnabled(true);
        gestureController.setHorizontalEnabled(true);
        return gestureController;
    }

    // The controller is registered under its simple class name; a null controller from an
    // overridden factory is skipped.
    protected void applyGestureController() {
        if (mGestureController != null) {
            mRenderer.getControllerManager().addController(GestureController.class.getSimpleName(),
                    mGestureController);
        }
    }

    // Created disabled. Holders are set only when the model is spherical. The orientation it is
    // given is also stored for onDestroy to restore.
    protected HeadTrackerController createHeadTrackerController() {
        HeadTrackerController headTrackerController = new HeadTrackerController(mActivity);
        if (mRenderer.getRenderModel() instanceof SphericalRenderModel) {
            headTrackerController.setHolders(mRenderer.getRenderModel());
        }
        headTrackerController.setEnabled(false);
        mActivityOrientation = getSupportScreenOrientation();
        headTrackerController.setScreenOrientation(mActivityOrientation);
        return headTrackerController;
    }

    // Hook for the orientation given to the head tracker and VR mode; by default it is whatever
    // the activity currently requests.
    protected int getSupportScreenOrientation() {
        return mActivity.getRequestedOrientation();
    }

    protected void applyHeadTrackerController() {
        if (mHeadTrackerController != null) {
            mRenderer.getControllerManager().addController(HeadTrackerController.class.getSimpleName(),
                    mHeadTrackerController);
        }
    }

    // The delegate belongs to the renderer's texture holder, so it is replaced whenever the
    // renderer is rebuilt.
    protected void applyPlayerDelegate() {
        mPlayerDelegate = mRenderer.getTextureHolder().getPlayerDelegate();
        mPlayerDelegate.setOnPreparedListener(createOnPreparedListener());
        mPlayerDelegate.setOnStateChangedListener(createOnStateChangedListener());
    }

    // Forces a texture refresh for the new player. If auto play is off, the video stays prepared
    // and mIsUserPaused is set so onResume will not start it. Looping is taken from isLooping on
    // every prepare.
    protected ISurfacePlayer.OnPreparedListener createOnPreparedListener() {
        return new ISurfacePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ISurfacePlayer player) {
                mRenderer.getTextureHolder().setForceUpdateTexture(true);
                if (autoPlayAfterPrepared()) {
                    player.start();
                } else {
                    mIsUserPaused = true;
                }
                player.setLooping(isLooping());
            }
        };
    }

    // Forwards each player state change to the listener, if one is set.
    protected ISurfacePlayer.OnStateChangedListener createOnStateChangedListener() {
        return new ISurfacePlayer.OnStateChangedListener() {
            @Override
            public void onPlaying() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoPlaying();
                }
            }

            @Override
            public void onPaused() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoPaused();
                }
            }

            @Override
            public void onStopped() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoStopped();
                }
            }

            @Override
            public void onPositionChanged(long current, long duration) {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoProgressChanged(current, duration);
                }
            }
        };
    }

    // Load results arrive through the renderer's source manager.
    protected void applyLoadSourceListener() {
        mRenderer.getSourceManager().setOnLoadSourceListener(createOnLoadSourceListener());
    }

    // On success the loading flag is cleared, then the onLoadSourceFinish hook runs, then any
    // restore state is applied. On error the flag is cleared and the listener is told, and the
    // restore state is not applied.
    protected OnLoadSourceListener createOnLoadSourceListener() {
        return new OnLoadSourceListener() {
            @Override
            public void loadSourceFinish(ISource source) {
                sLogger.d("loadSourceFinish");
                setLoadingSource(false);
                onLoadSourceFinish();
                if (mRestoreStateParams != null) {
                    applyRestoreStateParams();
                }
            }

            @Override
            public void loadSourceError(SourceException e) {
                sLogger.e("loadSourceError");
                setLoadingSource(false);
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onSourceLoadError();
                }
            }
        };
    }

    // Camera state is restored only for panorama playback. The holder's orientation is reset to an
    // identity quaternion before the rotation is set, so a previous drag does not add to it. The
    // seek is always applied.
    protected void applyRestoreStateParams() {
        // Camera state
        if (mPlayAsPanorama) {
            // Never null here, because the only caller checks mRestoreStateParams first.
            CoverParametersConverter.LocalParameters localParameters = convertParams(mRestoreStateParams);
            mGestureController.getHolder(0).setOrientation(new Quaternion());
            mGestureController.getHolder(0).setRotation(localParameters.matrix);
            // The field of view and distance are clamped to the strategy's limits for index 0; a
            // stored fov of 120 with a maximum of 100 gives 100.
            mRenderModel.getCamera().setFieldOfView(Math.min(localParameters.fov, mRenderer.getRenderEffectStrategy().getMaxFov(0)));
            mRenderModel.getCamera().setZ(Math.min(localParameters.distance, mRenderer.getRenderEffectStrategy().getMaxCameraDistance(0)));
        }
        // Source state
        seekTo(mRestoreStateParams.mSeekPosition);
    }

    /**
     * Converts the local parameters of the restore state to online parameters and back again,
     * returning the resulting local parameters to be set on the camera.
     */
    private LocalParameters convertParams(RestoreStateParams params) {
        // Only a null params object gives a null result.
        if (params == null) {
            return null;
        }

        // Stored distance, fov and extra matrix are copied into a fresh local parameter object.
        LocalParameters localParameters = new LocalParameters();
        localParameters.distance = params.mDistance;
        localParameters.fov = params.mFov;
        localParameters.matrix = params.mExtraMatrix;

        OnlineParameters convertedParams = new OnlineParameters();
        // convertTo fills convertedParams from the local values.
        CoverParametersConverter.convertTo(localParameters, convertedParams);
        OnlineParameters onlineParams = new OnlineParameters();
        onlineParams.distance = convertedParams.distance;
        onlineParams.fov = convertedParams.fov;
        // The first three Euler angles are copied into a new array, so onlineParams does not share
        // an array with convertedParams.
        onlineParams.euler = new double[]{
                convertedParams.euler[0],
                convertedParams.euler[1],
                convertedParams.euler[2]
        };

        LocalParameters localParams = new LocalParameters();
        // The result is whatever convertFrom derives from the online values, not the object built
        // from params.
        CoverParametersConverter.convertFrom(onlineParams, localParams);
        return localParams;
    }

    // onRenderBefore goes to the overridable hook on this view; after-render and surface-size
    // events go to the listener.
    protected void applyOnRenderListener() {
        OnRenderListener onRenderListener = new OnRenderListener() {

            @Override
            public void onRenderBefore() {
                BasePlayerView.this.onRenderBefore();
            }

            @Override
            public void onRenderAfter() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onRenderAfter();
                }
            }

            @Override
            public void onRenderSurfaceSizeChanged(int width, int height) {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onRenderSurfaceSizeChanged(width, height);
                }
            }
        };
        mRenderer.setOnRenderListener(onRenderListener);
    }

    // Default effect strategy given to a newly created renderer.
    protected IRenderEffectStrategy getRenderInitEffectStrategy() {
        return new FishEyeStrategy();
    }

    // Default player factory used by the renderer to build its player.
    protected IPlayerFactory getPlayerFactory() {
        return new IPlayerFactory.DefaultPlayerFactory(IPlayerFactory.DefaultPlayerFactory.TYPE_ARPLAYER);
    }

    // Chooses spherical over planar panorama models; it is also passed to setLogoEnabled.
    protected boolean needSpherical() {
        return true;
    }

    // When true, stitched video models are built with the extra 25 and 50 arguments.
    protected boolean isUseRollingShutterAntiShake() {
        return false;
    }

    // Decision tree: panorama with spherical output gives a stitch model when the source has an
    // offset and a plain sphere otherwise. Panorama with planar output gives an image or shader
    // stitch model for offset sources and an adaptive plane otherwise. Non-panorama gives a flat
    // plane.
    protected RenderModel getRenderModel(String id) {
        // The model is chosen from the saved request, so saveParams must run before this is
        // called.
        ISource source = getSource(mWork, mUrl);
        if (mPlayAsPanorama) {
            if (needSpherical()) {
                if (source != null && source.hasOffset()) {
                    if (isUseRollingShutterAntiShake()) {
                        return new SphericalStitchModel(id, 25, 50);
                    }
                    return new SphericalStitchModel(id);
                } else {
                    return new SphericalModel(id);
                }
            } else {
                if (source != null && source.hasOffset()) {
                    // Offset images use PlanarStitchModel; offset videos use the shader-based
                    // model, optionally with the anti-shake arguments.
                    if (source.getType() == SOURCE_TYPE.IMAGE) {
                        return new PlanarStitchModel(id);
                    } else {
                        if (isUseRollingShutterAntiShake()) {
                            return new ShaderPlanarStitchModel(id, 25, 50);
                        }
                        return new ShaderPlanarStitchModel(id);
                    }
                } else {
                    PlanarModel planarModel = new PlanarModel(id);
                    planarModel.setAdaptiveSizeToSurface(true);
                    return planarModel;
                }
            }
        }

        // Flat playback keeps width 4 and derives the height from the aspect ratio: 3840 by 1920
        // gives 2.0, so the plane is 4.0 by 2.0.
        float aspectRatio = source.getWidth() * 1.0f / source.getHeight();
        PlanarModel planarModel = new PlanarModel(id, 4.0f, 4.0f / aspectRatio);
        planarModel.setAdaptiveSizeToSurface(true);
        planarModel.setCameraAutoAdaptive(true);
        return planarModel;
    }

    protected int getRenderBackgroundColor() {
        return Color.TRANSPARENT;
    }

    protected BaseScreen getRenderScreen(String id) {
        return new SingleScreen();
    }

    protected int getPanoramaViewBackgroundColor() {
        return Color.parseColor("#000000");
    }

    // For a work, only the first play URL is used. A null result makes playSourceInner drop the
    // request.
    @Nullable
    protected ISource getSource(IWork work, String url) {
        ISource source = null;
        if (work != null) {
            String[] urlsForPlay = work.getUrlsForPlay();
            source = SourceFactory.create(urlsForPlay[0]);
        } else {
            source = SourceFactory.create(url);
        }
        return source;
    }

    // Plays a URL as a panorama with no restore state.
    public void playSource(String url) {
        playSource(url, true);
    }

    public void playSource(String url, boolean playAsPanorama) {
        playSource(url, playAsPanorama, null);
    }

    public void playSource(String url, boolean playAsPanorama, RestoreStateParams params) {
        // For a plain URL, the same string is used both to play and to parse extra data.
        playSourceInner(null, url, url, playAsPanorama, params);
    }

    @Override
    public void playWork(IWork work) {
        playWork(work, null);
    }

    @Override
    public void playWork(IWork work, RestoreStateParams params) {
        // The work supplies its parse URL, and the panorama flag is the inverse of isUnPanorama.
        playSourceInner(work, null, work.getUrlForParse(), !work.isUnPanorama(), params);
    }

    private void playSourceInner(final IWork work, final String url,
                                 final String urlForParse, final boolean playAsPanorama,
                                 final RestoreStateParams params) {
        // This source is only checked for null here; the same object is carried through the thread
        // to play().
        final ISource source = getSource(work, url);
        if (source == null) {
            return;
        }
        // Gyro data is released only when the target changes. mUrlForParse still holds the
        // previous request's path at this point, because saveParams runs later in play().
        if ((work != null && !work.equals(mWork)) || (url != null && !url.equals(mUrl))) {
            releaseFileExtras();
        }
        // Load extra data before run
        LoadExtraDataThread thread = new LoadExtraDataThread(source, work, url, urlForParse, playAsPanorama, params, this);
        // Nothing cancels an earlier thread, so each request that parses successfully reaches
        // play().
        thread.start();
    }

    // Runs on the main looper. The parameters are saved before createResources because
    // createRenderer picks its model from them.
    protected void play(ISource source, IWork work, String url, String urlForParse, boolean playAsPanorama, RestoreStateParams params) {
        if (mIsDestroyed) {
            return;
        }
        saveParams(work, url, urlForParse, playAsPanorama, params);
        if (!mIsResourcesAvailable) {
            createResources();
        }
        startSource(source);
    }

    // Each new request clears the offset and any user pause.
    protected void saveParams(IWork work, String url, String urlForParse, boolean playAsPanorama, RestoreStateParams params) {
        mWork = work;
        mUrl = url;
        mUrlForParse = urlForParse;
        mOffset = null;
        mPlayAsPanorama = playAsPanorama;
        mRestoreStateParams = params;
        mIsUserPaused = false;
    }

    // If the new model has the same type as the current one, the current model is kept and the
    // source is started directly. Otherwise the controllers are moved to the new model, the
    // secondary-model hook runs, and the renderer swaps the model and starts the source.
    // afterRenderModelReplaced runs in both paths, in the second path only through the renderer's
    // callback.
    protected void startSource(ISource source) {
        // Cleared by the load-source listener when loading succeeds or fails.
        setLoadingSource(true);
        // A candidate model is built only to compare its type; it is dropped when the types match.
        RenderModel renderModel = getRenderModel(mRenderer.getId());
        if (mRenderer.getRenderModel().typeEquals(renderModel)) {
            mRenderModel = mRenderer.getRenderModel();
            mRenderer.getSourceManager().start(source);
            resetSettings();
            afterRenderModelReplaced();
        } else {
            mRenderModel = renderModel;
            resetControllersToNewRenderModel(renderModel);
            applySecondaryRenderModel();
            // Settings are applied to the new mRenderModel before the renderer has swapped it in.
            resetSettings();
            mRenderer.setRenderModelAndStartSource(renderModel, source, new ACallback() {
                @Override
                public void callback() {
                    afterRenderModelReplaced();
                }
            });
        }
    }

    // Hook that runs after the source has started on the current model.
    protected void afterRenderModelReplaced() {
        // Do nothing
    }

    // Hook that runs just before the renderer is given a new model.
    protected void applySecondaryRenderModel() {
        // Do nothing
    }

    // The gesture controller always moves to the new model. The head tracker is moved only when
    // the model is spherical, and otherwise keeps its previous holders.
    protected void resetControllersToNewRenderModel(RenderModel renderModel) {
        mGestureController.setHolders(renderModel.getLayerAt(0));
        mGestureController.setEnabled(mPlayAsPanorama && isGestureControllerEnabled());
        if (isGestureControllerNeedCamera()) {
            mGestureController.setCamera(renderModel.getCamera());
        } else {
            mGestureController.setCamera(null);
        }
        if (renderModel instanceof SphericalRenderModel) {
            mHeadTrackerController.setHolders(renderModel);
        }
    }

    // Gyro, logo and anti-shake go back to the work's defaults, while head tracking, VR and the
    // effect strategy keep their current values.
    protected void resetSettings() {
        // Gyro
        setGyroAutoEnabled(isGyroAutoEnabledDefault());
        setGyroManualMatrix(getGyroManualMatrixDefault());
        // Logo
        setLogoEnabled(isLogoEnabledDefault());
        // Anti-shake
        setAntiShakeMode(getAntiShakeModeDefault());
        // HeadTracker
        setHeadTrackerEnabled(mIsHeadTrackerEnabled);
        // VR Mode
        setVREnabled(mIsVREnabled);
        // Effect Strategy
        setRenderEffectStrategy(mRenderEffectStrategy, false);
    }

    // Called from LoadExtraDataThread, so the listener's onLoadExtraDataStatusChanged can run off
    // the main thread.
    protected void setLoadingExtraData(boolean loadingExtraData) {
        mIsLoadingExtraData = loadingExtraData;
        if (mPlayerViewListener != null) {
            mPlayerViewListener.onLoadExtraDataStatusChanged();
        }
    }

    @Override
    public boolean isLoadingExtraData() {
        return mIsLoadingExtraData;
    }

    // Called from startSource and from the source-load callbacks.
    protected void setLoadingSource(boolean mIsLoadingSource) {
        sLogger.d("setLoadingSource " + mIsLoadingSource);
        this.mIsLoadingSource = mIsLoadingSource;
        if (mPlayerViewListener != null) {
            mPlayerViewListener.onSourceLoadStatusChanged();
        }
    }

    @Override
    public boolean isLoadingSource() {
        return mIsLoadingSource;
    }

    @Override
    public void seekTo(int position) {
        // Ignored before resources exist or after they are destroyed.
        if (mPlayerDelegate != null) {
            mPlayerDelegate.seekTo(position);
        }
    }

    @Override
    public void pause(boolean isUserControl) {
        // Only a playing video is paused, and only then is the pause recorded as the user's or the
        // system's.
        if (mPlayerDelegate != null && mPlayerDelegate.isPlaying()) {
            mIsUserPaused = isUserControl;
            mPlayerDelegate.pause();
        }
    }

    @Override
    public void resume() {
        // Resuming clears the user pause so that onResume behaves normally afterwards.
        if (mPlayerDelegate != null && !mPlayerDelegate.isPlaying()) {
            mIsUserPaused = false;
            mPlayerDelegate.resume();
        }
    }

    // Stops the player through the delegate; ignored while there is none.
    public void stop() {
        if (mPlayerDelegate != null) {
            mPlayerDelegate.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayerDelegate != null && mPlayerDelegate.isPlaying();
    }

    public boolean isPlayCompleteState() {
        // False while there is no delegate.
        return mPlayerDelegate != null && mPlayerDelegate.isCompleteState();
    }

    /**
     * Destroys and re-initializes the underlying player.
     */
    public void resetPlayer() {
        // The same player object is destroyed and then initialized again in place.
        if (mPlayerDelegate != null && mPlayerDelegate.getPlayer() != null) {
            mPlayerDelegate.getPlayer().destroy();
            mPlayerDelegate.getPlayer().initPlayer();
        }
    }

    @Override
    public long getVideoCurrentPosition() {
        // Both position and duration report 0 while there is no delegate.
        return mPlayerDelegate != null ? mPlayerDelegate.getCurrentPosition() : 0;
    }

    @Override
    public long getVideoTotalDuration() {
        return mPlayerDelegate != null ? mPlayerDelegate.getDuration() : 0;
    }

    @Nullable
    public IWork getWork() {
        return mWork;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isSourceNull() {
        // True before the first createResources, after destroyResources, or while the renderer has
        // no current source.
        return mRenderer == null || mRenderer.getSourceManager().getCurrentSource() == null;
    }

    // Read in onPrepared for every newly prepared video.
    public boolean isLooping() {
        return true;
    }

    @Override
    public void setVolume(float volume) {
        // Volume goes through the delegate; getVolume reports 0 while there is none.
        if (mPlayerDelegate != null) {
            mPlayerDelegate.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        return mPlayerDelegate != null ? mPlayerDelegate.getVolume() : 0;
    }

    // Does nothing without a renderer or a current source. Otherwise the value is stored, pushed
    // into the source, and the model is marked dirty so it is rebuilt with the new offset.
    public void setOffset(String presetToUpdate) {
        if (mRenderer == null) {
            return;
        }
        ISource currentSource = mRenderer.getSourceManager().getCurrentSource();
        if (currentSource == null) {
            return;
        }
        mOffset = presetToUpdate;
        currentSource.updateOffset(presetToUpdate);
        mRenderer.getSourceManager().setModelDirty();
    }

    @Nullable
    public String getOffset() {
        String currentOffset = "";
        // Prefers the offset set through setOffset, then the current source's offset, and
        // otherwise returns an empty string.
        if (!TextUtils.isEmpty(mOffset)) {
            currentOffset = mOffset;
        } else if (mRenderer != null && mRenderer.getSourceManager() != null
                && mRenderer.getSourceManager().getCurrentSource() != null) {
            currentOffset = mRenderer.getSourceManager().getCurrentSource().getOffset();
        }
        return currentOffset;
    }

    @Override
    public double getFov() {
        // Returns 0.0 when there is no renderer or model; otherwise the camera's field of view.
        if (mRenderer == null || mRenderer.getRenderModel() == null) {
            sLogger.e("getFov null pointer");
            return 0.0;
        }
        return mRenderer.getRenderModel().getCamera().getFieldOfView();
    }

    @Override
    public double getDistance() {
        // Distance is the camera's Z position; it is 0.0 when there is no renderer or model.
        if (mRenderer == null || mRenderer.getRenderModel() == null) {
            sLogger.e("getDistance null pointer");
            return 0.0;
        }
        return mRenderer.getRenderModel().getCamera().getZ();
    }

    @Override
    public GestureController getGestureController() {
        // Null before resources are created and after destroyResources.
        return mGestureController;
    }

    @Override
    public void setInterceptTouchEvent(boolean interceptTouchEvent) {
        // mPanoramaView exists only after createResources and before destroyResources.
        mPanoramaView.setInterceptTouchEvent(interceptTouchEvent);
    }

    @Override
    public void setDisplaySize(int[] phoneScreenSize, int[] videoSize) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Fits the video inside the screen. For a 1080 by 1920 screen and a 1920 by 960 video,
        // 1080 × 960 / 1920 = 540, which is not above 1920, so the size is 1080 by 540. The long
        // cast keeps the comparison product from overflowing.
        if ((long) phoneScreenSize[0] * videoSize[1] / videoSize[0] > phoneScreenSize[1]) {
            layoutParams.width = phoneScreenSize[1] * videoSize[0] / videoSize[1];
            layoutParams.height = phoneScreenSize[1];
        } else {
            layoutParams.width = phoneScreenSize[0];
            layoutParams.height = phoneScreenSize[0] * videoSize[1] / videoSize[0];
        }
        setLayoutParams(layoutParams);
    }

    @Override
    public void destroyResources() {
        // Rendering is stopped first, and listeners are detached before their owners are destroyed
        // so no callback reaches the view during teardown. Every reference is nulled, and the flag
        // lets onResume rebuild later.
        sLogger.d("destroyResources start");

        if (mRenderer != null) {
            mRenderer.stopRendering();
        }

        if (mPlayerDelegate != null) {
            mPlayerDelegate.setOnPreparedListener(null);
            mPlayerDelegate.setOnStateChangedListener(null);
            mPlayerDelegate.destroy();
            mPlayerDelegate = null;
        } else {
            // A second call takes this branch, since the delegate was already nulled.
            sLogger.e("destroyResources error : mPlayerDelegate is null, don't need release");
        }

        if (mRenderer != null) {
            mRenderer.getSourceManager().setOnLoadSourceListener(null);
            mRenderer.setOnRenderListener(null);
            mRenderer.onDestroy();
            mRenderer = null;
        }

        // The view is detached from the layout before its reference is dropped.
        removeView(mPanoramaView);
        mPanoramaView = null;

        if (mGestureController != null) {
            mGestureController.setOnGestureChangeListener(null);
            mGestureController.destroy();
            mGestureController = null;
        }

        if (mHeadTrackerController != null) {
            mHeadTrackerController.destroy();
            mHeadTrackerController = null;
        }

        mRenderModel = null;
        mIsResourcesAvailable = false;
    }

    private void releaseFileExtras() {
        // Frees the parsed gyro data of the file at mUrlForParse, when that file yields an object
        // that holds gyro data.
        ARObject arObject = ARObject.create(mUrlForParse);
        if (arObject != null && arObject.hasVideoGyroData()) {
            arObject.releaseVideoGyroData();
        }
    }

    // Hook run after a source finishes loading and before the restore state is applied.
    protected void onLoadSourceFinish() {
        // Do nothing
    }

    protected void onRenderBefore() {
        // Do nothing
    }

    // Default frame rate given to the panorama view.
    protected float getRenderFrameRate() {
        return 60;
    }

    // When false, prepared videos wait for resume().
    protected boolean autoPlayAfterPrepared() {
        return true;
    }

    protected boolean isGestureControllerEnabled() {
        return true;
    }

    // When false, the gesture controller gets a null camera.
    protected boolean isGestureControllerNeedCamera() {
        return true;
    }

    //======================== Gyro ========================

    public boolean isGyroAutoEnabledDefault() {
        // Automatic gyro is a photo-only setting; videos and URL-only playback default to off.
        if (mWork != null && mWork.isPhoto()) {
            return mWork.isGyroAutoEnabled();
        }
        return false;
    }

    public Matrix4 getGyroAutoMatrixDefault() {
        // Photos use the work's stored matrix; everything else gets a new Matrix4.
        if (mWork != null && mWork.isPhoto()) {
            return mWork.getGyroAutoMatrix();
        }
        return new Matrix4();
    }

    public void setGyroAutoEnabled(boolean gyroAutoEnabled) {
        // Ignored for URL-only playback and for videos, and in those cases the stored flag is left
        // unchanged.
        if (mWork == null || mWork.isVideo()) {
            return;
        }
        mIsGyroAutoEnabled = gyroAutoEnabled;
        if (gyroAutoEnabled) {
            ApplyAttributeUtils.setGyroAutoMatrix(mRenderModel, getGyroAutoMatrixDefault());
        } else {
            // Disabling applies a new Matrix4 instead of removing the matrix.
            ApplyAttributeUtils.setGyroAutoMatrix(mRenderModel, new Matrix4());
        }
    }

    public boolean isGyroAutoEnabled() {
        return mIsGyroAutoEnabled;
    }

    public Matrix4 getGyroManualMatrixDefault() {
        // Uses the work's Euler matrix when a work is playing, and a new Matrix4 for plain URLs.
        Matrix4 matrix = null;
        if (mWork != null) {
            matrix = mWork.getEulerMatrix();
        } else {
            matrix = new Matrix4();
        }
        return matrix;
    }

    public void setGyroManualMatrix(Matrix4 matrix) {
        // The matrix is stored and applied to the current model, even for plain URLs.
        mGyroManualMatrix = matrix;
        ApplyAttributeUtils.setGyroManualMatrix(matrix, mRenderModel);
    }

    public Matrix4 getGyroManualMatrix4() {
        return mGyroManualMatrix;
    }

    //======================== Logo ========================

    public boolean isLogoEnabledDefault() {
        // The logo defaults on only when the work enables it; plain URLs default to off.
        if (mWork != null) {
            return mWork.isLogoEnabled();
        }
        return false;
    }

    public Logo getLogoDefault() {
        // Created once from the bundled drawable and reused afterwards.
        if (mLogo == null) {
            mLogo = new Logo(R.drawable.logo_camera);
        }
        return mLogo;
    }

    // Enabling needs a renderer, because its id and the current model are passed in; the source
    // type is taken from mUrlForParse. Disabling removes a logo only when the model has one.
    public void setLogoEnabled(boolean enabled) {
        mIsLogoEnabled = enabled;
        if (enabled) {
            ApplyAttributeUtils.setLogo(getLogoDefault(), mActivity.getApplicationContext(),
                    needSpherical(), mRenderer.getId(), mRenderModel,
                    ApplyAttributeUtils.getSourceType(mUrlForParse));
        } else if (ApplyAttributeUtils.hasLogo(mRenderModel)) {
            ApplyAttributeUtils.removeLogo(mRenderModel);
        }
    }

    public boolean isLogoEnabled() {
        return mIsLogoEnabled;
    }

    //======================== Anti-shake ========================

    public IWork.AntiShakeMode getAntiShakeModeDefault() {
        // Only video works carry an anti-shake mode; everything else defaults to NONE.
        if (mWork != null && mWork.isVideo()) {
            return mWork.getAntiShakeMode();
        }
        return IWork.AntiShakeMode.NONE;
    }

    public void setAntiShakeMode(IWork.AntiShakeMode antiShakeMode) {
        // Skipped without a renderer, for URL-only playback and for photos, and in those cases the
        // stored mode is left unchanged.
        if (mRenderer == null || mWork == null || mWork.isPhoto()) {
            return;
        }
        mAntiShakeMode = antiShakeMode;
        // The three active modes enable rolling-shutter anti-shake with a matching controller;
        // NONE disables it.
        switch (antiShakeMode) {
            case DEFAULT:
            case BULLET_TIME:
            case DIRECTIONAL:
                VideoAntiShakeController controller = getVideoAntiShakeController(antiShakeMode);
                ApplyAttributeUtils.setRollingShutterAntishakeEnabled(true, mRenderer, mRenderModel, controller);
                break;
            case NONE:
                ApplyAttributeUtils.setRollingShutterAntishakeEnabled(false, mRenderer, mRenderModel, null);
                break;
        }
    }

    public IWork.AntiShakeMode getAntiShakeMode() {
        return mAntiShakeMode;
    }

    public boolean isAntiShakeEnabled() {
        return mAntiShakeMode != IWork.AntiShakeMode.NONE;
    }

    @Nullable
    public VideoAntiShakeController getVideoAntiShakeController(IWork.AntiShakeMode antiShakeMode) {
        VideoAntiShakeController.AntiShakeMode mode = null;
        // Maps the view's modes to the controller's modes; NONE leaves the mode null, so no
        // controller is built and null is returned.
        switch (antiShakeMode) {
            case DEFAULT:
                mode = VideoAntiShakeController.AntiShakeMode.ROLLING_SHUTTER;
                break;
            case BULLET_TIME:
                mode = VideoAntiShakeController.AntiShakeMode.BULLET_TIME;
                break;
            case DIRECTIONAL:
                mode = VideoAntiShakeController.AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL;
                break;
        }
        VideoAntiShakeController controller;
        if (mode != null) {
            // Works with customized parameters also pass the gyro timestamp as an int and the
            // rolling-shutter time as a float.
            if (mWork != null && mWork.useCustomizedRollingShutterParams()) {
                // The controller reads gyro data from mUrlForParse and attaches to the current
                // player, so a player delegate must exist.
                controller = new VideoAntiShakeController(mUrlForParse, mPlayerDelegate.getPlayer(), mode,
                        (int) mWork.getGyroTimestamp(), (float) mWork.getRollingShutterTime());
            } else {
                controller = new VideoAntiShakeController(mUrlForParse, mPlayerDelegate.getPlayer(), mode);
            }
            return controller;
        }
        return null;
    }

    //======================== HeadTracker ========================

    public void setHeadTrackerEnabled(boolean headTrackerEnabled) {
        // The request is always stored, but it takes effect only for panorama playback.
        mIsHeadTrackerEnabled = headTrackerEnabled;
        ApplyAttributeUtils.setHeadTrackerEnabled(mPlayAsPanorama && headTrackerEnabled,
                mGestureController, mHeadTrackerController);
    }

    public boolean isHeadTrackerEnabled() {
        // Reports the stored request, even when panorama playback kept it from taking effect.
        return mIsHeadTrackerEnabled;
    }

    //======================== VR Mode ========================

    public void setVREnabled(boolean enabled) {
        // Only takes effect for panorama playback. The head-tracker flag and the supported
        // orientation are passed along so VR mode can configure both controllers.
        mIsVREnabled = enabled;
        ApplyAttributeUtils.setVRModeEnabled(mPlayAsPanorama && enabled, mActivity,
                mIsHeadTrackerEnabled, mRenderer, mGestureController, mHeadTrackerController,
                getSupportScreenOrientation());
    }

    public boolean isVREnabled() {
        // Reports the stored request, like isHeadTrackerEnabled.
        return mIsVREnabled;
    }

    //======================== Effect Strategy ========================

    @Override
    public void setRenderEffectStrategy(IRenderEffectStrategy strategy, boolean smooth) {
        // A null strategy is ignored and the previous one is kept.
        if (strategy == null) {
            return;
        }
        mRenderEffectStrategy = strategy;
        // The smooth flag is passed through to the renderer update; resetSettings passes false.
        ApplyAttributeUtils.setEffectStrategy(mRenderer, strategy, smooth);
    }

    @Override
    public IRenderEffectStrategy getRenderEffectStrategy() {
        // Null until a strategy has been set through setRenderEffectStrategy.
        return mRenderEffectStrategy;
    }

    @Override
    public void setPlayerViewListener(IPlayerViewListener listener) {
        // May be null; every forwarding site checks before calling it.
        mPlayerViewListener = listener;
    }

    // Parses the file's extra data off the main thread, then posts play() back to the main looper.
    // Only the view is held weakly, so a pending parse does not keep the view or its Activity
    // reachable. If the view has been collected by the time run() starts, the run is abandoned.
    private static class LoadExtraDataThread extends Thread {

        /**
         * Logs under the outer class's name.
         */
        private static final Logger sLogger = Logger.getLogger(BasePlayerView.class);

        private ISource mSource;
        private IWork mWork;
        private String mUrl;
        private String mUrlForParse;
        /**
         * Boxed so that run() can treat a missing value as an error.
         */
        private Boolean mPlayAsPanorama;
        private RestoreStateParams mRestoreStateParams;
        private WeakReference<BasePlayerView> mWeakBasePlayerView;

        private LoadExtraDataThread(ISource source, IWork work, String url, String urlForParse,
                                    Boolean playAsPanorama, RestoreStateParams restoreStateParams,
                                    BasePlayerView playerView) {
            super();
            // Runs at the highest thread priority.
            this.setPriority(MAX_PRIORITY);
            this.mSource = source;
            this.mWork = work;
            this.mUrl = url;
            this.mUrlForParse = urlForParse;
            this.mPlayAsPanorama = playAsPanorama;
            this.mRestoreStateParams = restoreStateParams;
            // The only weakly held field; the request values are held strongly.
            this.mWeakBasePlayerView = new WeakReference<BasePlayerView>(playerView);
        }

        @Override
        public void run() {
            // Taken once when the thread starts. The local variable, and later the posted
            // Runnable, keep the view reachable for the rest of the run.
            BasePlayerView playerView = mWeakBasePlayerView.get();
            Boolean playAsPanorama = mPlayAsPanorama;
            IWork work = mWork;
            String url = mUrl;
            String urlForParse = mUrlForParse;
            RestoreStateParams restoreStateParams = mRestoreStateParams;
            // Aborts if the view is gone or a needed parameter is missing. Restore params are
            // optional.
            if (playerView == null ||
                    playAsPanorama == null || urlForParse == null ||
                    (work == null && url == null)) {
                sLogger.d("run error, params is null");
                sLogger.d("work is " + work);
                sLogger.d("url is " + url);
                sLogger.d("urlForParse is " + urlForParse);
                sLogger.d("playAsPanorama is " + playAsPanorama);
                sLogger.d("restoreStateParams is " + restoreStateParams);
                sLogger.d("basePlayerView is " + playerView);
                return;
            }

            sLogger.d("load extra data started");
            // Reported before parsing starts and reported ended on every path that gets past the
            // parameter check.
            playerView.setLoadingExtraData(true);

            // Files that yield no ARObject end here and never reach play().
            ARObject arObject = ARObject.create(urlForParse);
            // If the file yields no ARObject, playback is never started for this request, and
            // loading is reported ended.
            if (arObject == null) {
                sLogger.e("load ExtraData failed : arObject is null");
                playerView.setLoadingExtraData(false);
                return;
            }
            // The parse steps are bracketed by starting and stopping sequential reading.
            arObject.startSequenctialRead();
            // Only fresh files get a full parse.
            if (arObject.isFreshFile()) {
                arObject.syncParse();
            }
            // Gyro data is parsed only when the file has it and it has not been parsed yet, so
            // replays of the same file reuse it until releaseFileExtras frees it.
            if (arObject.hasVideoGyroData() && arObject.getVideoGyroData() == null) {
                arObject.syncParseVideoGyroData();
            }
            arObject.stopSequenctialRead();
            // Read the source's comment metadata ahead of playback
            ISource source = SourceFactory.create(urlForParse);
            // Reads the comment metadata of a new source built from urlForParse.
            source.getComment();
            sLogger.d("load extra data ended");
            // Extra-data loading is reported done before play() is posted, so it ends before the
            // source-loading flag is raised.
            playerView.setLoadingExtraData(false);
            // Execute play operation by main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // Plays mSource, built earlier from the play URL, not the source created here from
            // urlForParse.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // play() checks mIsDestroyed, so a post that arrives after onDestroy does
                    // nothing.
                    playerView.play(mSource, work, url, urlForParse, playAsPanorama, restoreStateParams);
                }
            });
        }
    }
}
