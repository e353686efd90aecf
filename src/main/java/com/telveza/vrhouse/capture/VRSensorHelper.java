/*
 * A single shared object that listens to the gyroscope, magnetometer and accelerometer to tell
 * whether the phone is held still and which way it points. Gyroscope events integrate angular rate
 * into angles and keep the newest 300 samples per axis. toCheckState compares the variance of each
 * axis against GYRO_VARIANCE_THRESHOLD and unregisters every sensor once the phone is still.
 * Accelerometer and magnetometer readings pass through ten-sample moving-average filters, and each
 * magnetometer event combines them into a rotation matrix from which yaw, pitch and roll are
 * derived. Stillness samples are recorded only after startSensorListen has set mOpenState and
 * registered the gyroscope.
 */
package com.telveza.vrhouse.capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.telveza.vrhouse.capture.utils.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来计算陀螺仪拍照是否静止用到的
 */
public class VRSensorHelper implements SensorEventListener {
    //GYRO_VARIANCE_THRESHOLD 为陀螺仪静止建议阈值
    public static final float GYRO_VARIANCE_THRESHOLD = 0.2f;
    /**
     * Converts sensor event timestamps, which are in nanoseconds, to seconds.
     */
    public static final float NS2S = 1.0f / 1000000000.0f;
    private static VRSensorHelper instance;
    private SensorManager sensorManager;
    private RollPitchYaw rollPitchYawOrigin = new RollPitchYaw();
    /**
     * Angles from the remapped rotation matrix; getRollPitchYawRemapped hands out this same
     * object.
     */
    private RollPitchYaw rollPitchYawRemapped = new RollPitchYaw();
    /**
     * Time of the previous gyroscope event; 0 means none has arrived yet, so the first event only
     * records its time.
     */
    private long timestamp = 0;
    /**
     * Running integral of angular rate per axis, in radians, summed over every gyroscope event
     * after the first.
     */
    private float[] angle = new float[3];
    private float[] m_magnitude = new float[3];
    private Filter[] m_magnitudeFilters = {new Filter(), new Filter(), new Filter()};
    private Filter[] m_gravityFilters = {new Filter(), new Filter(), new Filter()};
    private float gx = 0;
    private float gy = 0;
    private float gz = 0;
    /**
     * Newest-first histories of the smoothed angles in degrees, capped at 300 entries each, whose
     * variances decide stillness.
     */
    private List<Float> rotationRateX = new ArrayList<>();
    private List<Float> rotationRateY = new ArrayList<>();
    private List<Float> rotationRateZ = new ArrayList<>();
    //是否使用陀螺仪判断静止状态
    private boolean mOpenState = false;
    /**
     * Becomes true once the X-axis magnetometer filter has taken ten samples.
     */
    private boolean magnitudeReady = false;
    /**
     * Latest averaged accelerometer reading, used as the gravity vector; it stays all zeros until
     * the first accelerometer event.
     */
    float[] m_lastGravityFiltered = new float[3];
    /**
     * Copy of the last successfully computed rotation matrix, identity until the first success.
     */
    private float[] m_lastRotationMatrix = new float[]{
            1.0f, 0, 0, 0,
            0, 1.0f, 0, 0,
            0, 0, 1.0f, 0,
            0, 0, 0, 1.0f
    };
    private boolean rollPitchYawReady = false;

    private VRSensorHelper() {
    }

    public static VRSensorHelper getInstance() {
        // Lazily creates the shared instance; the second null check inside the lock stops two
        // threads that both passed the first check from each creating one.
        if (instance == null) {
            synchronized (VRSensorHelper.class) {
                if (instance == null) {
                    instance = new VRSensorHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 开始侦听陀螺仪静止状态
     */
    public void startSensorListen(Context context) {
        // Clearing the histories makes the variance cover only samples from this listening
        // session.
        mOpenState = true;
        // 清除状态参数
        rotationRateX.clear();
        rotationRateY.clear();
        rotationRateZ.clear();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // startSensorListen and startOrSensorListen register the same listener object, so the
        // heading is worked out while the stillness is checked.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), sensorManager.SENSOR_DELAY_UI);
        startOrSensorListen(context);
    }

    /**
     * 停止侦听陀螺仪静止状态
     */
    public void stopSensorListen() {
        // unregisterListener(this) removes this listener from all three sensors, so orientation
        // stops updating as well. If no listening was ever started, sensorManager is null and the
        // resulting exception is caught and printed.
        mOpenState = false;
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除陀螺仪静止侦听数据
     */
    public void clearShakeData() {
        // Restarts the stillness window without unregistering any sensor.
        rotationRateX.clear();
        rotationRateY.clear();
        rotationRateZ.clear();
    }

    /**
     * 用来计算方向
     */
    public void startOrSensorListen(Context context) {
        // Can be called on its own for orientation only; the gyroscope is not registered then, so
        // no stillness samples are collected.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorManager.SENSOR_DELAY_UI);
    }

    public RollPitchYaw getRollPitchYawRemapped() {
        // Returns the live object, whose fields change in place on later magnetometer events.
        return rollPitchYawRemapped;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            dealGyroEvent(event);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnitude(event);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each axis is filtered separately and only stored here; orientation is recomputed
            // when a magnetometer event arrives.
            for (int i = 0; i < 3; i++)
                m_lastGravityFiltered[i] = m_gravityFilters[i].append(event.values[i]);
        }
    }

    private void magnitude(SensorEvent event) {
        //滤波不能统一，因为X,Y,Z值的范围不同
        m_magnitude[0] = m_magnitudeFilters[0].append(event.values[0]);
        m_magnitude[1] = m_magnitudeFilters[1].append(event.values[1]);
        m_magnitude[2] = m_magnitudeFilters[2].append(event.values[2]);
        // Readiness follows the X filter alone; all three filters receive one value per event, so
        // they fill together.
        magnitudeReady = m_magnitudeFilters[0].dataReady;
        calculateOrientation();
    }

    private void calculateOrientation() {
        // Sixteen-element 4x4 matrices, a size getRotationMatrix and remapCoordinateSystem accept
        // as well as 3x3.
        float[] R = new float[16];

        float[] outR = new float[16];
        // Returns false, leaving both angle sets unchanged, when the gravity reading is too small,
        // as it is before any accelerometer event.
        boolean result = SensorManager.getRotationMatrix(R, null, m_lastGravityFiltered, m_magnitude);
        if (result) {
            //update gyroscope matrix
            System.arraycopy(R, 0, m_lastRotationMatrix, 0, 16);

            //R为自然模式
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
            // Remapping with AXIS_X and AXIS_Z gives angles for a phone held upright, facing
            // forward, rather than lying flat.
            float[] rollPitchYaw = new float[3];
            SensorManager.getOrientation(outR, rollPitchYaw);  //rollPitchYaw依次为yaw、pitch、roll
            float yaw = MathUtil.toNormalizedDegree(rollPitchYaw[0]);
            float pitch = MathUtil.toNormalizedDegree(rollPitchYaw[1]);
            float roll = MathUtil.toNormalizedDegree(rollPitchYaw[2]);
            rollPitchYawRemapped.yaw = yaw;
            rollPitchYawRemapped.pitch = pitch;
            rollPitchYawRemapped.roll = roll;
            rollPitchYawReady = true;

            // The same output array is reused for the unremapped matrix; the remapped angles were
            // already copied out, so overwriting it is harmless.
            SensorManager.getOrientation(R, rollPitchYaw);
            float originyaw = MathUtil.toNormalizedDegree(rollPitchYaw[0]);
            float originpitch = MathUtil.toNormalizedDegree(rollPitchYaw[1]);
            float originRoll = MathUtil.toNormalizedDegree(rollPitchYaw[2]);
            rollPitchYawOrigin.yaw = originyaw;
            rollPitchYawOrigin.pitch = originpitch;
            rollPitchYawOrigin.roll = originRoll;
        }
    }

    private void dealGyroEvent(SensorEvent event) {
        // x轴方向的旋转弧度，代表手机围绕x轴旋转了多少弧度
        if (timestamp != 0 && mOpenState) {
            // Events 20,000,000 ns apart give dT = 0.02 s, so a rate of 1 rad/s on an axis adds
            // 0.02 rad to that axis's angle.
            final float dT = (event.timestamp - timestamp) * NS2S;
            angle[0] += event.values[0] * dT;
            angle[1] += event.values[1] * dT;
            angle[2] += event.values[2] * dT;
            // 弧度转成角度，代表手机围绕x轴旋转了多少角度
            float anglex = (float) Math.toDegrees(angle[0]);
            float angley = (float) Math.toDegrees(angle[1]);
            float anglez = (float) Math.toDegrees(angle[2]);

            // An axis value changes only when the new angle differs by at least 0.5 degrees: with
            // gx at 10.0, an anglex of 10.3 keeps 10.0 and 10.6 replaces it. A value of 0 counts
            // as unset and takes the new angle directly.
            if (gx != 0) {
                //平滑过渡
                if (Math.abs(gx - anglex) >= 0.5) {
                    gx = anglex;
                }
            } else {
                gx = anglex;
            }
            if (gy != 0) {
                //平滑过渡
                if (Math.abs(gy - angley) >= 0.5) {
                    gy = angley;
                }
            } else {
                gy = angley;
            }
            
            if (gz != 0) {
                //平滑过渡
                if (Math.abs(gz - anglez) >= 0.5) {
                    gz = anglez;
                }
            } else {
                gz = anglez;
            }
            // The newest sample goes to index 0; when a list reaches 301 entries the oldest, at
            // index 300, is dropped, keeping 300.
            rotationRateX.add(0, gx);
            if (rotationRateX.size() > 300) {
                rotationRateX.remove(300);
            }

            rotationRateY.add(0, gy);
            if (rotationRateY.size() > 300) {
                rotationRateY.remove(300);
            }

            rotationRateZ.add(0, gz);
            if (rotationRateZ.size() > 300) {
                rotationRateZ.remove(300);
            }

        }
        Log.e("VRSensorHelper", "当前进度-->" + rotationRateX.size());
        // Updated on every gyroscope event, so the next dT spans exactly one event interval.
        timestamp = event.timestamp;

    }

    /**
     * 计算陀螺仪数据
     *
     * @return true 为静止状态
     */
    public boolean toCheckState() {
        Float x = MathUtil.getVariance(rotationRateX);
        Float y = MathUtil.getVariance(rotationRateY);
        Float z = MathUtil.getVariance(rotationRateZ);
        Log.e("VRSensorHelper", "x-->" + x + "===y-->" + y + "===z-->" + z);

        boolean isState = false;
        // Still only if all three variances are non-null and at or below 0.2; for example x 0.1, y
        // 0.15 and z 0.3 gives false.
        if (x != null && y != null && z != null
                && x <= GYRO_VARIANCE_THRESHOLD && y <= GYRO_VARIANCE_THRESHOLD && z <= GYRO_VARIANCE_THRESHOLD) {
            isState = true;
        }
        // Listening stops once stillness is found, so another check needs startSensorListen again.
        if (isState) {
            stopSensorListen();
        }
        return isState;
    }

    /**
     * Moving average over the last ten values in a ring buffer. The sum is always divided by ten,
     * so empty slots count as zero while the buffer fills: a first value of 9.8 gives 0.98.
     * dataReady turns true on the tenth append.
     */
    private class Filter {
        static final int AVERAGE_BUFFER = 10;
        float[] m_arr = new float[AVERAGE_BUFFER];
        int m_idx = 0;
        boolean dataReady = false;

        public float append(float val) {
            m_arr[m_idx] = val;
            m_idx++;
            if (m_idx == AVERAGE_BUFFER) {
                m_idx = 0;
                dataReady = true;
            }
            return avg();
        }

        public float avg() {
            float sum = 0;
            for (float val : m_arr) sum += val;
            return sum / AVERAGE_BUFFER;
        }
    }

    public class RollPitchYaw {
        public float yaw;
        public float pitch;
        public float roll;
    }
}
