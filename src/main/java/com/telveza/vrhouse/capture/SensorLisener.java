/*
 * Collects gravity (or accelerometer), linear acceleration, gyroscope and magnetic-field readings
 * in one process-wide instance. From them it derives smoothed vectors, roll/pitch/yaw angles and
 * an integrated rotation about the device Y axis. onSensorChanged routes each event by type.
 * Gravity and magnetic samples pass through ten-sample moving averages and rebuild the rotation
 * matrix. Gravity and linear-acceleration histories decide whether the phone sits on a tripod and
 * is still, and gyroscope samples drive the Y integration and the zero-offset calibration.
 * Calibration runs only once both placement flags are set, and progress goes to a weakly held
 * Toaster. Call start before reading the getters.
 */
package com.telveza.vrhouse.capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.util.Log;

import com.telveza.vrhouse.capture.slr.SLRActivity;
import com.telveza.vrhouse.capture.utils.MathUtil;
import com.telveza.vrhouse.capture.utils.Toaster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from start, and every sensor callback arrives on this one object. The array
 * getters return the live arrays it keeps overwriting, so a caller holding one sees later samples
 * without calling again.
 */
public class SensorLisener implements SensorEventListener, SensorData {

    private String TAG = "SensorLister      ";

    private WeakReference<Toaster> mToaster = new WeakReference<>(null);

    /**
     * Window length of each Filter: ten samples, nominally about 100 ms at the 10000 µs sampling
     * period requested in startInternal.
     */
    private final static int AVERAGE_BUFFER = 10;

    private SensorManager sensorManager;
    /**
     * Latest unsmoothed gravity or accelerometer vector; userPitch reads this rather than the
     * filtered copy.
     */
    private float[] m_lastGravity = new float[3];

    /**
     * One moving-average filter per magnetic axis; the axis 0 filter alone sets magnitudeReady.
     */
    private Filter[] m_magnitudeFilters = new Filter[]{new Filter(), new Filter(), new Filter()};
    private float[] m_magnitude = new float[3];

    /**
     * Ten-sample average of m_lastGravity, fed to getRotationMatrix and returned by both
     * getGravity and getLastGravityFiltered.
     */
    float[] m_lastGravityFiltered = new float[3];
    private float[] m_lastUserAccels = new float[3];
    private float[] m_lastUserAccelsRaw = new float[3];
    private float[] m_lastRotationRateRaw = new float[3];
    /**
     * Gyroscope rates in rad/s minus rotationRateZeroOffsets; read by rotateTooFast,
     * getRotationRate and the Y integration.
     */
    private float[] m_lastRotationRateAdjusted = new float[3];
    // Identity until the first rotation matrix has been computed.
    private float[] m_lastRotationMatrix = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Angles from the unremapped matrix, while rollPitchYawRemapped holds those from the
     * AXIS_X/AXIS_Z remap; both objects are updated in place, so callers of the getters hold live
     * values.
     */
    private RollPitchYaw rollPitchYawOrigin = new RollPitchYaw();
    RollPitchYaw rollPitchYawRemapped = new RollPitchYaw();
    /**
     * Static, so the gyro zero offsets and the last calibration time survive stop and start and
     * apply to every later session of the singleton.
     */
    private static float[] rotationRateZeroOffsets = new float[3];
    private static Long lastAdjustGyroTime;

    /**
     * Rotation about the device Y axis in degrees, integrated from gyro samples since the last
     * startInternal, which resets it to 0; it is not bounded in either direction.
     */
    private float rotationY;
    private long lastUpdateRotationY;
    /**
     * Gyro samples in degrees, collected only while calibrating; their averages become the zero
     * offsets.
     */
    private final List<Float> rotationRateXs = new ArrayList<>();
    private final List<Float> rotationRateYs = new ArrayList<>();
    private final List<Float> rotationRateZs = new ArrayList<>();


    /**
     * Raw gravity Y and Z history for isPhoneOnTripod; gravityData is the lock that guards it.
     */
    private final List<Float> gravityY = new ArrayList<>();
    private final List<Float> gravityZ = new ArrayList<>();
    private final List<List<Float>> gravityData = new ArrayList<>();

    /**
     * Raw linear-acceleration history for isPhoneSteady; linearAccelerometerData is the lock that
     * guards it.
     */
    private final List<Float> linearAccelerometerX = new ArrayList<>();
    private final List<Float> linearAccelerometerY = new ArrayList<>();
    private final List<Float> linearAccelerometerZ = new ArrayList<>();
    private final List<List<Float>> linearAccelerometerData = new ArrayList<>();

    /**
     * Time the current calibration attempt began, or null between attempts; it drives the
     * 15-second timeout of the first calibration.
     */
    private Long startAdjustGyroTime = null;

    /**
     * Running mean in degrees of the raw gyro samples seen during calibration, taken over
     * recordCount samples.
     */
    private double[] avgRotationRate = new double[3];
    private int recordCount = 0;

    private static SensorLisener s_instance;

    private Filter[] m_userAccelFilters = new Filter[]{new Filter(), new Filter(), new Filter()};
    private Filter[] m_accelFilters = new Filter[]{new Filter(), new Filter(), new Filter()};

    /**
     * Set once the first ten-sample window of a filter has filled, and once a rotation matrix has
     * been built; orientationReady needs all three.
     */
    private boolean gravityReady = false;
    private boolean magnitudeReady = false;
    private boolean rollPitchYawReady = false;
    /**
     * Static flags: isReady2Photo turns true when calibration completes, and isPhoneStateOK when
     * the placement checks pass or are skipped at start.
     */
    public static boolean isReady2Photo = false;
    public static boolean beforePhoto = false;
    public static boolean isPhoneStateOK = false;
    /**
     * isPhoneOnTripod comes from gravity and isPhoneStill from linear acceleration; both must be
     * true for gyro calibration to run.
     */
    private boolean isPhoneOnTripod = false;
    private boolean isPhoneStill = false;

    /**
     * Keeps only the SensorManager; the context itself is not stored.
     */
    private SensorLisener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public float getRotationDegree() {
        // Maps into 0..360 for angles above -360: -30 gives 330 and 390 gives 30, but -400 gives
        // -40 because Java's % keeps the sign of the dividend.
        return (this.rotationY + 360) % 360;
    }

    public float getRotationRadian() {
        // Converts the integrated angle as it is, without wrapping it.
        return (float)Math.toRadians(this.rotationY);
    }

    public float[] getLastGravityFiltered() {
        return m_lastGravityFiltered;
    }

    /**
     * Null until start has been called once.
     */
    public static SensorLisener getInstance() {
        return s_instance;
    }

    /**
     * The first call fixes the Context. Later calls reuse the instance, replacing only the Toaster
     * and registering the sensors again.
     */
    public static void start(Context context, Toaster toaster, Boolean isLastPhotoRequest) {
        if (s_instance == null)
            s_instance = new SensorLisener(context);
        s_instance.mToaster = new WeakReference<>(toaster);
        s_instance.startInternal(isLastPhotoRequest);
    }

    /**
     * Does nothing before start has created the instance; afterwards the instance and its static
     * state are kept for the next start.
     */
    public static void stop() {
        if (s_instance != null)
            s_instance.stopInternal();
    }

    /**
     * True as soon as any one axis of the offset-corrected rate, converted from rad/s to degrees
     * per second, exceeds ROTATION_RATE_MAX.
     */
    public boolean rotateTooFast() {
        for (float data : m_lastRotationRateAdjusted) {
            if (Math.abs(Math.toDegrees(data)) > ExtraConstants.ROTATION_RATE_MAX)
                return true;
        }
        return false;
    }

    /**
     * Static, so it stays true once any session has completed calibration or toPrepareBeforePhoto
     * has set the time to 0.
     */
    public boolean firstTimeAdjustGyroSucceed() {
        return lastAdjustGyroTime != null;
    }

    /**
     * Calibration is due when it has never completed, or when its last completion is more than
     * GYRO_ADJUST_INTERNAL milliseconds old.
     */
    public boolean needAdjustRotationRate() {
        if (lastAdjustGyroTime == null) {
            return true;
        }
        return System.currentTimeMillis() - lastAdjustGyroTime > ExtraConstants.GYRO_ADJUST_INTERNAL;
    }

    /**
     * Handles one gyroscope sample: subtracts the zero offsets, integrates the Y rate into
     * rotationY, runs calibration when it is due and the phone is placed, and forwards the raw
     * values to an SLRActivity Toaster. Synchronized on the instance, so calibration state changes
     * one sample at a time.
     */
    private synchronized void rotationRate(float[] values) {
        Toaster toaster = mToaster.get();
        System.arraycopy(values, 0, m_lastRotationRateRaw, 0, 3);
        m_lastRotationRateAdjusted[0] = m_lastRotationRateRaw[0] - rotationRateZeroOffsets[0];
        m_lastRotationRateAdjusted[1] = m_lastRotationRateRaw[1] - rotationRateZeroOffsets[1];
        m_lastRotationRateAdjusted[2] = m_lastRotationRateRaw[2] - rotationRateZeroOffsets[2];
        long now = System.currentTimeMillis();
        // Seconds since the previous gyro sample; the first sample measures from the timestamp set
        // in startInternal.
        float timeFactor = (float) (now - lastUpdateRotationY) / 1000.0f;
        lastUpdateRotationY = now;
        // Subtracts rate times elapsed time: 0.1 rad/s (about 5.73°/s) over 0.02 s lowers
        // rotationY by about 0.115°.
        this.rotationY -= Math.toDegrees(m_lastRotationRateAdjusted[1]) * timeFactor;

        if (needAdjustRotationRate() && isPhoneStill && isPhoneOnTripod) {
            if (startAdjustGyroTime == null) {
                startAdjustGyroTime = now;
            }
            // The timeout applies only to the first calibration ever; once lastAdjustGyroTime is
            // set, later attempts have no time limit.
            if ((now - startAdjustGyroTime > 15 * 1000) && null == lastAdjustGyroTime) {
                startAdjustGyroTime = null;
                // stop is static but acts on this singleton, unregistering every sensor.
                stop();
                if (toaster != null) {
                    toaster.showMessage("gyro_failed");   //gyro failed
                }
                // The sensors are stopped: this sample is not counted, so no tip replaces the notice.
                return;
            }


            // Starts a fresh window when a previous attempt left the lists full.
            if (rotationRateXs.size() >= ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                rotationRateXs.clear();
                rotationRateYs.clear();
                rotationRateZs.clear();
                recordCount = 0;
            }

            // Incremental mean: with a mean of 2.0 after 3 samples and a new 6.0, the mean becomes
            // (2*3+6)/4 = 3.0.
            avgRotationRate[0] = (avgRotationRate[0] * recordCount + Math.toDegrees(values[0])) / (recordCount + 1);
            avgRotationRate[1] = (avgRotationRate[1] * recordCount + Math.toDegrees(values[1])) / (recordCount + 1);
            avgRotationRate[2] = (avgRotationRate[2] * recordCount + Math.toDegrees(values[2])) / (recordCount + 1);
            recordCount ++;

            float variance = ExtraConstants.GYRO_VARIANCE_THRESHOLD;
            // Variances of the samples gathered before the current one; a null from MathUtil makes
            // the data count as not bad.
            Float varianceX = MathUtil.getVariance(rotationRateXs);
            Float varianceY = MathUtil.getVariance(rotationRateYs);
            Float varianceZ = MathUtil.getVariance(rotationRateZs);
            boolean isBadData = varianceX != null &&
                    varianceY != null &&
                    varianceZ != null &&
                    (varianceX > variance) &&
                    (varianceY > variance) &&
                    (varianceZ > variance);

            // After SENSOR_DATA_COUNT_MAX samples the variance test is replaced: the data is
            // rejected only when the running mean of some axis exceeds the same threshold in
            // magnitude.
            if (isBadData && recordCount >= ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                isBadData = false;
                if (Math.abs(avgRotationRate[0]) > variance || Math.abs(avgRotationRate[1]) > variance || Math.abs(avgRotationRate[2]) > variance) {
                    isBadData = true;
                }
            }
            // Rejected data restarts the sample window; the running mean restarts only once it has
            // reached SENSOR_DATA_COUNT_MAX samples.
            if (isBadData) {
                rotationRateXs.clear();
                rotationRateYs.clear();
                rotationRateZs.clear();
                if (recordCount >= ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                    recordCount = 0;
                }
            }


            rotationRateXs.add(((float) Math.toDegrees(values[0])));
            rotationRateYs.add(((float) Math.toDegrees(values[1])));
            rotationRateZs.add(((float) Math.toDegrees(values[2])));

            if (rotationRateXs.size() >= ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                lastAdjustGyroTime = now;
                startAdjustGyroTime = null;
                // The offsets are the window means of the raw rates, converted back to radians so
                // they can be subtracted from later rad/s samples.
                rotationRateZeroOffsets[0] = (float) Math.toRadians(MathUtil.getAverage(rotationRateXs));
                rotationRateZeroOffsets[1] = (float) Math.toRadians(MathUtil.getAverage(rotationRateYs));
                rotationRateZeroOffsets[2] = (float) Math.toRadians(MathUtil.getAverage(rotationRateZs));

                // Completion also resets the timer read by needAdjustRotationRate through
                // lastAdjustGyroTime.
                isReady2Photo = true;
                if (toaster != null) {
                    toaster.showMessage("gyro_done");  //gyro done
                }
            } else if (rotationRateXs.size() >= ExtraConstants.SENSOR_DATA_COUNT_MIN) {
                if (toaster != null) {
                    toaster.showMessage("gyro_progress");   //gyro progress
                }
            } else {
                if (toaster != null) {
                    toaster.showMessage("gyro_tip");   //gyro tip
                }
            }
        }
        // Exact class match, so a subclass of SLRActivity does not receive the raw rates; this
        // runs whether or not calibration is active.
        if (toaster != null && toaster.getClass().equals(SLRActivity.class)) {
            ((SLRActivity) toaster).updateSensorRotationRate(values);
        }
    }

    /**
     * Smooths the magnetic vector the same way as gravity, then rebuilds the orientation.
     */
    private void magnitude(SensorEvent event) {
        m_magnitude[0] = m_magnitudeFilters[0].append(event.values[0]);
        m_magnitude[1] = m_magnitudeFilters[1].append(event.values[1]);
        m_magnitude[2] = m_magnitudeFilters[2].append(event.values[2]);
        magnitudeReady = m_magnitudeFilters[0].dataReady;
        calculateOrientation();
    }

    private void calculateOrientation() {
        float[] R = new float[16];
        // Given 16 elements, getRotationMatrix fills a 4x4 matrix. When it returns false, for
        // instance before any magnetic sample has arrived, the stored matrix and angles keep their
        // previous values.
        if (SensorManager.getRotationMatrix(R, null, m_lastGravityFiltered, m_magnitude)) {
            System.arraycopy(R, 0, m_lastRotationMatrix, 0, 16);

            // remap so the device's Y axis points along the camera's viewing direction (AXIS_X, AXIS_Z)
            float[] outR = new float[16];
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

            float[] orientation = new float[3];
            // The remapped angles arrive in the order azimuth, pitch, roll and are stored as yaw,
            // pitch, roll.
            SensorManager.getOrientation(outR, orientation); //转化后
            float yaw = MathUtil.toNormalizedDegree(orientation[0]);
            float pitch = MathUtil.toNormalizedDegree(orientation[1]);
            float roll = MathUtil.toNormalizedDegree(orientation[2]);
            rollPitchYawRemapped.yaw = yaw;
            rollPitchYawRemapped.pitch = pitch;
            rollPitchYawRemapped.roll = roll;
            rollPitchYawReady = true;

            // Reuses the same array for the unremapped angles.
            SensorManager.getOrientation(R, orientation); //默认
            yaw = MathUtil.toNormalizedDegree(orientation[0]);
            pitch = MathUtil.toNormalizedDegree(orientation[1]);
            roll = MathUtil.toNormalizedDegree(orientation[2]);
            rollPitchYawOrigin.yaw = yaw;
            rollPitchYawOrigin.pitch = pitch;
            rollPitchYawOrigin.roll = roll;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gravity and plain accelerometer events both go to accel; startInternal registers the
        // accelerometer only when gravity registration fails.
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accel(event);
        }
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            accelUser(event);
        }
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            rotationRate(event.values);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnitude(event); //这个是指南针
        }
    }

    /**
     * Keeps a smoothed and a raw copy of linear acceleration, appends the raw sample to the
     * history under its lock, then reruns the stillness check.
     */
    private void accelUser(SensorEvent event) {
        m_lastUserAccels[0] = m_userAccelFilters[0].append(event.values[0]);
        m_lastUserAccels[1] = m_userAccelFilters[1].append(event.values[1]);
        m_lastUserAccels[2] = m_userAccelFilters[2].append(event.values[2]);
        m_lastUserAccelsRaw[0] = event.values[0];
        m_lastUserAccelsRaw[1] = event.values[1];
        m_lastUserAccelsRaw[2] = event.values[2];

        synchronized (linearAccelerometerData) {
            linearAccelerometerX.add(event.values[0]);
            linearAccelerometerY.add(event.values[1]);
            linearAccelerometerZ.add(event.values[2]);
        }
        isPhoneSteady();
    }

    /**
     * Stores the raw sample, records its Y and Z for the tripod check before smoothing, then
     * updates the filtered vector and the orientation.
     */
    private void accel(SensorEvent event) {
        if (m_lastGravity == null)
            m_lastGravity = new float[3];

        System.arraycopy(event.values, 0, m_lastGravity, 0, 3);
        synchronized (gravityData) {
            gravityY.add(m_lastGravity[1]);
            gravityZ.add(m_lastGravity[2]);
        }
        isPhoneOnTripod();
        m_lastGravityFiltered[0] = m_accelFilters[0].append(m_lastGravity[0]);
        m_lastGravityFiltered[1] = m_accelFilters[1].append(m_lastGravity[1]);
        m_lastGravityFiltered[2] = m_accelFilters[2].append(m_lastGravity[2]);
        // Readiness follows axis 0 only; the three filters are appended in step, so they fill
        // together.
        gravityReady = m_accelFilters[0].dataReady;

        calculateOrientation();
    }

    @Override
    public RollPitchYaw getRollPictchYaw() {
        return rollPitchYawOrigin;
    }

    @Override
    public RollPitchYaw getRollPictchYawRemapped() {
        return rollPitchYawRemapped;
    }

    @Override
    public float[] getGravity() {
        return m_lastGravityFiltered;
    }

    @Override
    public float[] getUserAcceleration() {
        return m_lastUserAccels;
    }

    @Override
    public float[] getUserAccelerationRaw() {
        return m_lastUserAccelsRaw;
    }

    @Override
    public float[] getAccelerationInWorld(float[] acceleration) {
        // w = 0 makes the 4x4 matrix act on direction only, so any translation terms have no
        // effect.
        float[] lastUserAccels = new float[4];
        lastUserAccels[0] = acceleration[0];
        lastUserAccels[1] = acceleration[1];
        lastUserAccels[2] = acceleration[2];
        lastUserAccels[3] = 0.0f;
        float[] inverse = new float[16];
        // Inverse of the last rotation matrix, or of the identity before one has been built; a new
        // array is returned on each call.
        Matrix.invertM(inverse, 0, m_lastRotationMatrix, 0);
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, inverse, 0, lastUserAccels, 0);
        return new float[]{result[0], result[1], result[2]};
    }

    @Override
    public float[] getRotationRate() {
        return m_lastRotationRateAdjusted;
    }

    /**
     * Fixed-length circular buffer whose average always divides by AVERAGE_BUFFER. Before the
     * first wrap the unused slots are still 0, so three samples of 9.8 average to 2.94.
     */
    private class Filter {
        float[] m_arr = new float[AVERAGE_BUFFER];
        int m_idx = 0;
        boolean dataReady = false;

        public float append(float v) {
            m_arr[m_idx] = v;
            m_idx++;
            if (m_idx == AVERAGE_BUFFER) {
                m_idx = 0;
                // dataReady stays true from the first wrap on.
                dataReady = true;
            }
            return avg();
        }

        public float avg() {
            float avg = 0.0f;
            for (float f : m_arr)
                avg += f;
            avg /= AVERAGE_BUFFER;
            return avg;
        }
    }

    /**
     * Forces a new calibration. Setting the time to 0 makes needAdjustRotationRate true, because
     * the elapsed time becomes the full epoch time, and makes firstTimeAdjustGyroSucceed true, so
     * the 15-second timeout in rotationRate no longer applies.
     */
    public static void toPrepareBeforePhoto() {
        isReady2Photo = false;
        lastAdjustGyroTime = 0l;
    }

    private void startInternal(Boolean isLastPhotoRequest) {
        Log.e(TAG, "startInternal: sensors start update");

        // A null isLastPhotoRequest throws on unboxing; true leaves the tripod and still flags as
        // they were and runs the placement checks again.
        if (isLastPhotoRequest) {
            isPhoneStateOK = false;
        }else {
            isPhoneOnTripod = true;
            isPhoneStill = true;
            isPhoneStateOK = true;            //默认是好的
        }

        // Each start restarts the Y integration from 0, timed from now.
        this.rotationY = 0;
        lastUpdateRotationY = System.currentTimeMillis();
        boolean b = false;
        // sampling period in microseconds
        Boolean gravityRegistered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), 10000);
        Log.i("Sensor", "TYPE_GRAVITY result = " + gravityRegistered);
        // Falls back to the accelerometer only when the gravity registration returns false, for
        // example on a device without a gravity sensor.
        if (!gravityRegistered) {
            b = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10000);
            Log.i("Sensor", "TYPE_ACCELEROMETER result = " + b);
        }
        b = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 10000);
        Log.i("Sensor", "TYPE_GYROSCOPE result = " + b);
        b = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 10000);
        Log.i("Sensor", "TYPE_MAGNETIC_FIELD result = " + b);
        b = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 10000);
        Log.i("Sensor", "TYPE_LINEAR_ACCELERATION result = " + b);

        // The outer lists serve as locks and containers for the histories; each start appends the
        // same inner lists once more.
        linearAccelerometerData.add(linearAccelerometerX);
        linearAccelerometerData.add(linearAccelerometerY);
        linearAccelerometerData.add(linearAccelerometerZ);
        gravityData.add(gravityY);
        gravityData.add(gravityZ);
    }

    /**
     * Tests only while placement is unconfirmed and no tripod is detected. Once more than
     * SENSOR_DATA_COUNT_MIN samples exist and the Y and Z variances are under
     * GRAVITY_VARIANCE_THRESHOLD, the phone counts as on a tripod when the mean Z gravity lies
     * within GRAVITY_AVERAGE_THRESHOLD of zero. Otherwise the history restarts.
     */
    public void isPhoneOnTripod() {
        synchronized (gravityData) {
            if (!isPhoneStateOK && !isPhoneOnTripod) {
                boolean isSteady = true;
                if (gravityZ.size() > ExtraConstants.SENSOR_DATA_COUNT_MIN && gravityY.size() > ExtraConstants.SENSOR_DATA_COUNT_MIN) {
                    Float varianceY = MathUtil.getVariance(gravityY);
                    Float varianceZ = MathUtil.getVariance(gravityZ);
                    isSteady = varianceY != null && varianceZ != null && varianceY < ExtraConstants.GRAVITY_VARIANCE_THRESHOLD && varianceZ < ExtraConstants.GRAVITY_VARIANCE_THRESHOLD;
                    if (isSteady) {
                        float averageY = MathUtil.getAverage(gravityY);
                        float averageZ = MathUtil.getAverage(gravityZ);
                        Log.e("lly test", "gravity averageY  =  " + averageY + "   averageZ = " + averageZ);
                        isPhoneOnTripod = Math.abs(averageZ) < ExtraConstants.GRAVITY_AVERAGE_THRESHOLD;
                        if (!isPhoneOnTripod) {
                            gravityZ.clear();
                            gravityY.clear();
                        }
                    }
                }
                Toaster toaster = mToaster.get();
                // While no tripod is detected, the not-on-tripod toast is shown on every gravity
                // sample.
                if (!isPhoneOnTripod && toaster != null) {
                    toaster.showToast(R.string.phoneNotOnTripod);
                }
            }
            // The history is cleared once it passes SENSOR_DATA_COUNT_MAX, whether or not the test
            // ran.
            if (gravityZ.size() > ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                gravityZ.clear();
                gravityY.clear();
            }
        }
    }

    /**
     * Tests only after a tripod is detected and before stillness is confirmed. With more than
     * SENSOR_DATA_COUNT_MIN samples, every axis must have a linear-acceleration variance under
     * 0.0015, or the history restarts.
     */
    public void isPhoneSteady() {
        synchronized (linearAccelerometerData) {
            if (!isPhoneStateOK && isPhoneOnTripod && !isPhoneStill) {
                boolean isRestrainedByFriction = true;
                if (linearAccelerometerX.size() > ExtraConstants.SENSOR_DATA_COUNT_MIN) {
                    Float varianceX = MathUtil.getVariance(linearAccelerometerX);
                    Float varianceY = MathUtil.getVariance(linearAccelerometerY);
                    Float varianceZ = MathUtil.getVariance(linearAccelerometerZ);
                    isRestrainedByFriction = (varianceX != null && varianceY != null && varianceZ != null) && (varianceX < 0.0015f && varianceY < 0.0015f && varianceZ < 0.0015f);
                    Log.e("lly test ", "variance = " + varianceX + "  " + varianceY + "   " + varianceZ);

                    isPhoneStill = isRestrainedByFriction;
                    if (!isPhoneStill) {
                        linearAccelerometerZ.clear();
                        linearAccelerometerY.clear();
                        linearAccelerometerX.clear();
                    }
                }
                Toaster toaster = mToaster.get();
                if (isPhoneStill) {
                    // Placement is confirmed here, which stops both checks. If calibration is not
                    // due, both flags are cleared, so rotationRate does not start a calibration.
                    isPhoneStateOK = true;
                    if (!needAdjustRotationRate()) {
                        isPhoneStill = false;
                        isPhoneOnTripod = false;
                    }
                    if (toaster != null) {
                        toaster.showToast(R.string.phoneStateOK);
                    }
                } else {
                    if (toaster != null) {
                        toaster.showToast(R.string.phoneNotOnTripod);
                    }
                }
            }

            // Clears the history once it passes SENSOR_DATA_COUNT_MAX, whether or not the test
            // ran.
            if (linearAccelerometerX.size() > ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                linearAccelerometerZ.clear();
                linearAccelerometerY.clear();
                linearAccelerometerX.clear();
            }
        }
    }

    /**
     * Unregisters every sensor of this listener; histories, flags and offsets keep their values.
     */
    private void stopInternal() {
        Log.e(TAG, "stopInternal: sensors stop update");
        sensorManager.unregisterListener(this);

    }

    @Override
    public float userPitch() {
        // Uses the raw gravity sample: (0, 9.81, 0) gives 0 degrees, and (0, 0, 9.81) gives 90.
        float g = (float) Math.sqrt(m_lastGravity[0] * m_lastGravity[0] + m_lastGravity[1] * m_lastGravity[1]);
        return (float) (Math.toDegrees(Math.atan2(m_lastGravity[2], g)));
    }

    @Override
    public boolean orientationReady() {
        // True only after both filters have filled once and a rotation matrix has been built.
        return gravityReady && magnitudeReady && rollPitchYawReady;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
