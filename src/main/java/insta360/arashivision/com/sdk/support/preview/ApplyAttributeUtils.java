/*
 * Helpers that apply display settings to a panorama renderer and its render model, used by the
 * camera preview and by media playback views. getSourceType reads a URL and decides whether
 * content came from the ONE camera over USB; the result then picks the logo direction and rotation
 * that setLogo uses. The anti-shake switches hand Runnables to the renderer through
 * internalOfferTask, so model building, holder setup and controller registration all happen inside
 * the task. VR mode reuses setHeadTrackerEnabled, and it changes nothing unless the renderer's
 * screen is a DoubleScreen.
 */
package insta360.arashivision.com.sdk.support.preview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.arashivision.extradata.ARObject;
import com.arashivision.extradata.protobuf.ExtraMetadata;
import com.arashivision.insta360.sdk.render.controller.GestureController;
import com.arashivision.insta360.sdk.render.controller.HeadTrackerController;
import com.arashivision.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.arashivision.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.arashivision.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.arashivision.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.arashivision.insta360.sdk.render.renderer.model.RenderModel;
import com.arashivision.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.arashivision.insta360.sdk.render.renderer.model.SphericalRenderModel;
import com.arashivision.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.arashivision.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.arashivision.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.arashivision.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.arashivision.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import insta360.arashivision.com.sdk.support.Logo;
import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.utils.Logger;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * 相机预览以及MediaPlayerView动态设置辅助类
 */
public class ApplyAttributeUtils {

    /**
     * Key under which the logo sticker is stored. setLogo, removeLogo and hasLogo all use this
     * name, so a second setLogo replaces the first logo instead of adding another.
     */
    public final static String LOGO_NAME = "logo_name";

    private static final Logger sLogger = Logger.getLogger(ApplyAttributeUtils.class);

    /**
     * ONE means a file whose metadata names the ONE camera and a USB trigger source, which changes
     * where the logo points and how it turns. Every other source, including the live USB stream,
     * is DEFAULT.
     */
    public enum SourceType {
        DEFAULT,
        ONE //相机
    }

    /**
     * The live USB stream name is matched ignoring case and returns DEFAULT before any parsing.
     * Any other URL is parsed with ARObject, and ONE is returned only when the camera type equals
     * CAMERA_TYPE_INSTA360_ONE exactly and the trigger source equals the USB value. A null
     * videoUrl throws NullPointerException at the first comparison.
     */
    public static SourceType getSourceType(String videoUrl) {
        if (videoUrl.equalsIgnoreCase(One2Camera.getUSBStreamName())) {
            return SourceType.DEFAULT;
        } else {
            ARObject arObject = ARObject.create(videoUrl);
            String cameraType = arObject.getCameraType();
            int triggerType = arObject.getTriggerSource();
            int live = ExtraMetadata.TriggerSource.USB.getValue();
            if (cameraType.equals(CAMERA_TYPE_INSTA360_ONE) && triggerType == live) {
                return SourceType.ONE;
            } else {
                return SourceType.DEFAULT;
            }
        }


    }

    /**
     * Compared with equals, so case and spacing in the metadata must match exactly.
     */
    private static final String CAMERA_TYPE_INSTA360_ONE = "Insta360 ONE";
    /**
     * @deprecated 请使用其它{@link #setGyroManualMatrix(Matrix4, RenderModel)}替代
     *
     */
    @Deprecated
    public static void setGyroAutoMatrix(RenderModel renderModel, Matrix4 matrix) {
        //如果需要使用防抖加上post矩阵
        renderModel.setPostMatrix(matrix);
    }

    /**
     * Sets the pre matrix, while the deprecated variant sets the post matrix. Switching
     * rolling-shutter anti-shake off resets only the post matrix, so a manual matrix set here
     * stays in place.
     */
    public static void setGyroManualMatrix(Matrix4 manualParamMatrix, RenderModel renderModel) {
        //如果需要使用防抖加上pre矩阵
        renderModel.setPreMatrix(manualParamMatrix);
    }

    //***********************************************setLogo*************************************************************
    public static void setLogo(Logo logo, Context context, boolean isSpherical, String bindNodeName, RenderModel renderModel, SourceType sourceType) {
        //创建sticker
        ISticker iSticker = isSpherical ?
                StickerFactory.createSphericalSticker(context, bindNodeName, logo.getLogoResId(),
                        logo.getAngle() * 0.65, getLogoVector(sourceType),
                        getLogoRotation(logo, sourceType), logo.getAlpha(), true) :
                StickerFactory.createPlanarSticker(context, bindNodeName, logo.getLogoResId(),
                        logo.getAngle() * 0.65, getLogoVector(sourceType), getLogoRotation(logo, sourceType), logo.getAlpha(), true);

        // The sticker built above is sized at 0.65 times the logo angle (angle 40 gives 26). Any
        // old sticker under LOGO_NAME is removed before the new one is added, so the model holds
        // at most one logo.
        removeLogo(renderModel);
        //先移除旧的，再添加sticker
        renderModel.getStickerManager().addSticker(LOGO_NAME, iSticker);
    }

    /**
     * Removes by name only, so calling it when no logo exists is left to the sticker manager.
     */
    public static void removeLogo(RenderModel renderModel) {
        renderModel.getStickerManager().removeSticker(LOGO_NAME);
    }

    /**
     * Looks for a child named LOGO_NAME on the model's last node instead of asking the sticker
     * manager.
     */
    public static boolean hasLogo(RenderModel renderModel) {
        return null != renderModel.getLastNode().getChildByName(LOGO_NAME);
    }

    /**
     * ONE sources place the logo along +X and every other source along -Y; getLogoRotation's -90
     * goes with this axis change.
     */
    public static Vector3 getLogoVector(SourceType sourceType) {
        if (sourceType == SourceType.ONE) {
            return Vector3.X;
        }
        return Vector3.NEG_Y;
    }


    /**
     * For ONE the rotation is shifted by -90 with no wrap-around: 90 gives 0, and 0 gives -90.
     * Other sources keep the logo's own rotation.
     */
    public static int getLogoRotation(Logo logo, SourceType sourceType) {
        if (sourceType == SourceType.ONE) {
            return logo.getRotation() - 90;
        }
        return logo.getRotation();
    }

    //*******************************************************防抖模式设置********************************************************************

    /**
     * 开启滚动快门防抖
     */
    public static void setRollingShutterAntishakeEnabled(boolean enable, final Insta360PanoRenderer renderer, final RenderModel renderModel, final VideoAntiShakeController videoAntiShakeController) {
        // Both branches only queue a Runnable on the renderer, so the model and controller change
        // inside the task, not when this method returns.
        if (enable) {


            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    // Only the three stitch model types get the controller; for any other model
                    // the enable task does nothing. The model is built first so the controller
                    // holds a built model when it is enabled and registered.
                    if (renderModel instanceof SphericalStitchModel ||
                            renderModel instanceof PlanarStitchModel ||
                            renderModel instanceof ShaderPlanarStitchModel) {
                        //先构建模型，再让防抖控制器持有该模型并启用
                        renderModel.buildModel(renderer, renderer.getSourceManager().getCurrentSource());
                        videoAntiShakeController.setHolders(renderModel);
                        videoAntiShakeController.setEnabled(true);
                        renderer.getControllerManager().addController(VideoAntiShakeController.class.getSimpleName(), videoAntiShakeController);
                    }
                }
            });

        } else {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    // The controller is removed under its simple class name, the same key used
                    // when adding it. The post matrix is then set to a new Matrix4 so the last
                    // anti-shake correction no longer applies.
                    renderer.getControllerManager().removeController(VideoAntiShakeController.class.getSimpleName());
                    //将PostMatrix置为单位矩阵，关闭滚动快门防抖效果
                    renderModel.setPostMatrix(new Matrix4());
                }
            });

        }
    }

    /**
     * 开启防抖（基础防抖）
     */
    public static void setBasicAntishakeEnabled(boolean enable, final Insta360PanoRenderer renderer, final RenderModel renderModel, final VideoAntiShakeController videoAntiShakeController) {
        // The enable task builds the model before reading layer 1, so the second layer exists when
        // it is handed to the controller.
        if (enable) {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    //先buildModel，保证第二层model可用
                    renderModel.buildModel(renderer, renderer.getSourceManager().getCurrentSource());
                    // A spherical model gives the controller its second layer, and a planar model
                    // gives the whole model. For any other model no holder is set, but the
                    // controller is still enabled and registered.
                    if (renderModel instanceof SphericalRenderModel) {
                        videoAntiShakeController.setHolders(renderModel.getLayerAt(1));
                    } else if (renderModel instanceof PlanarRenderModel) {
                        videoAntiShakeController.setHolders(renderModel);
                    }
                    // Always true here, since this task runs only in the enable branch.
                    videoAntiShakeController.setEnabled(enable);
                    renderer.getControllerManager().addController(VideoAntiShakeController.class.getSimpleName(), videoAntiShakeController);
                }
            });
        } else {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    // Disabling reads layer 1 without building the model, so the model must
                    // already have a second layer, as it does after an earlier enable.
                    renderer.getControllerManager().removeController(VideoAntiShakeController.class.getSimpleName());
                    //还原姿态，设为默认位置（无旋转）
                    //基础防抖控制的Layer层次为模型的第二层
                    renderModel.getLayerAt(1).setOrientation(new Quaternion());
                }
            });
        }
    }


    /**
     * 开启通过陀螺仪监听头部旋转来转动画面，要与VR模式同时使用
     */
    public static void setHeadTrackerEnabled(boolean enable, final GestureController gestureController, final HeadTrackerController headTrackerController) {
        // Enabling turns off vertical drag and resets the gesture holders before the tracker
        // starts, so the two don't both turn the view. Disabling does the reverse and resets the
        // tracker's holders.
        if (enable) {
            gestureController.setVerticalEnabled(false);
            gestureController.resetHolders();
            headTrackerController.setEnabled(true);
        } else {
            gestureController.setVerticalEnabled(true);
            headTrackerController.setEnabled(false);
            headTrackerController.resetHolders();
        }
    }


    /**
     * 开启VR模式，双目模式
     */
    public static void setVRModeEnabled(boolean enable, Activity currentActivity,
                                        boolean isHeadTrack, Insta360PanoRenderer renderer,
                                        GestureController gestureController,
                                        HeadTrackerController headTrackerController, int portraitOrientation) {
        //只有双屏支持VR模式，单屏不支持，所以如果为单屏就返回；
        if (!(renderer.getRenderScreen() instanceof DoubleScreen)) {
            // With a single-screen renderer nothing changes, not even orientation or head
            // tracking.
            return;
        }

        // Enabling clears the root layer's rotation, splits the screen in two, forces head
        // tracking on and locks to sensor landscape.
        if (enable) {
            //将Layer树中的RootLayer方向复位清空；
            renderer.getRenderModel().getLayerAt(0).setOrientation(new Quaternion());
            //切换成双屏
            ((DoubleScreen) renderer.getRenderScreen()).setSingle(false);
            //打开头部跟踪
            setHeadTrackerEnabled(true, gestureController, headTrackerController);
            //VR模式必须是横屏，所以更改为横屏
            headTrackerController.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // The tracker and the activity get the same orientation so tracking matches the
            // screen.
            currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        } else {
            //更改为单屏
            ((DoubleScreen) renderer.getRenderScreen()).setSingle(true);
            //按传入参数设置头部跟踪
            setHeadTrackerEnabled(isHeadTrack, gestureController, headTrackerController);
            //恢复为传入的屏幕方向
            headTrackerController.setScreenOrientation(portraitOrientation);
            // Disabling returns to one screen, sets head tracking from isHeadTrack and applies
            // portraitOrientation to both the tracker and the activity.
            currentActivity.setRequestedOrientation(portraitOrientation);
        }
    }

    //********************************************************切换渲染风格*****************************************************************

    public static void setEffectStrategy(Insta360PanoRenderer renderer, IRenderEffectStrategy strategy, boolean isAnimation) {
        // With isAnimation the renderer animates into the new strategy; otherwise it switches at
        // once.
        if (isAnimation) {
            renderer.setRenderEffectStrategyWithAnimation(strategy);
        } else {
            renderer.setRenderEffectStrategy(strategy);
        }
    }

}
