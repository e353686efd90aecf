// Stand-in for the camera maker's SDK: Insta360PanoRenderer, the panorama renderer: its model, screen, effect, player, source and controllers. There is no GL thread here, so nothing is drawn and offered GL tasks are dropped.
package com.arashivision.insta360.sdk.render.renderer;

import android.content.Context;

import com.arashivision.insta360.arutils.source.ISource;
import com.arashivision.insta360.arutils.utils.ACallback;
import com.arashivision.insta360.sdk.render.controller.ControllerManager;
import com.arashivision.insta360.sdk.render.player.IPlayerFactory;
import com.arashivision.insta360.sdk.render.player.PlayerDelegate;
import com.arashivision.insta360.sdk.render.renderer.model.RenderModel;
import com.arashivision.insta360.sdk.render.renderer.screen.BaseScreen;
import com.arashivision.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.arashivision.insta360.sdk.render.source.SourceManager;
import com.arashivision.insta360.sdk.render.util.CaptureConfig;

import org.rajawali3d.util.OnFPSUpdateListener;

import java.util.concurrent.atomic.AtomicInteger;

public class Insta360PanoRenderer {
    private static final AtomicInteger sLastId = new AtomicInteger();

    private final String mId = "renderer" + sLastId.incrementAndGet();
    private final SourceManager mSourceManager = new SourceManager();
    private final ControllerManager mControllerManager = new ControllerManager();
    private final Scene mScene = new Scene();
    private IRenderEffectStrategy mStrategy;
    private RenderModel mRenderModel;
    private BaseScreen mScreen;
    private TextureHolder mTextureHolder;
    private OnRenderListener mOnRenderListener;
    private boolean mRendering;

    public Insta360PanoRenderer(Context context) {
    }

    public String getId() {
        return mId;
    }

    public void init(IRenderEffectStrategy strategy, IPlayerFactory playerFactory, RenderModel model, BaseScreen screen) {
        mStrategy = strategy;
        mRenderModel = model;
        mScreen = screen;
        mTextureHolder = new TextureHolder(new PlayerDelegate(playerFactory.makePlayer(null)));
        mRendering = true;
    }

    public void setFPSUpdateListener(OnFPSUpdateListener listener) {
    }

    public Scene getRenderModelScene() {
        return mScene;
    }

    public RenderModel getRenderModel() {
        return mRenderModel;
    }

    public BaseScreen getRenderScreen() {
        return mScreen;
    }

    public SourceManager getSourceManager() {
        return mSourceManager;
    }

    public ControllerManager getControllerManager() {
        return mControllerManager;
    }

    public TextureHolder getTextureHolder() {
        return mTextureHolder;
    }

    public void setOnRenderListener(OnRenderListener listener) {
        mOnRenderListener = listener;
    }

    public IRenderEffectStrategy getRenderEffectStrategy() {
        return mStrategy;
    }

    public void setRenderEffectStrategy(IRenderEffectStrategy strategy) {
        mStrategy = strategy;
    }

    public void setRenderEffectStrategyWithAnimation(IRenderEffectStrategy strategy) {
        mStrategy = strategy;
    }

    public void setRenderModelAndStartSource(RenderModel model, ISource source, ACallback callback) {
        mRenderModel = model;
        mSourceManager.start(source);
        callback.callback();
    }

    public void captureScreen(CaptureConfig config) {
    }

    public void internalOfferTask(Runnable task) {
    }

    public boolean isRendering() {
        return mRendering;
    }

    public void stopRendering() {
        mRendering = false;
    }

    public void onDestroy() {
        mRendering = false;
    }

    public interface OnRenderListener {
        void onRenderBefore();

        void onRenderAfter();

        void onRenderSurfaceSizeChanged(int width, int height);
    }

    public static class Scene {
        private int mBackgroundColor;

        public void setBackgroundColor(int color) {
            mBackgroundColor = color;
        }
    }
}
