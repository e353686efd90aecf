/*
 * Turns sensor samples into footsteps along a heading. start() runs a timer that calls update
 * every 10 ms. Each update derives the heading and world-frame acceleration, stores them in a ring
 * buffer, tests for a completed step and then updates walking state. While walking, WalkOneCycle
 * moves a provisional position forward at a fixed speed, and DrawOneStep turns that drift into a
 * fixed-length footstep appended to the current road sign. The constructor seeds both footstep
 * fields from the previous road sign's last footstep, so a new track continues from it.
 */
package com.telveza.vrhouse.capture;

import android.hardware.SensorManager;

import com.telveza.vrhouse.capture.model.FootStep;
import com.telveza.vrhouse.capture.model.RoadSign;
import com.telveza.vrhouse.capture.model.Vector2;
import com.telveza.vrhouse.capture.model.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * This class processes sensor data and performs
 * step detection, distance calculation, and walking status detection.
 * Sensor data is sampled by a timer every 10 ms.
 * New steps are appended to getRoadSign()'s FootSteps.
 */
public class StepTracker {
    static final float gravity = SensorManager.GRAVITY_EARTH;
    //--------------------------------------------
    static final String TAG = "StepTracker";
    /**
     * Ring buffer of the last RECORD_ARRARY_SIZE samples; miAccRecordsNow is the slot the next
     * update writes, wrapped to 0 by AccRecordsIncIdx.
     */
    STRUCT_ACC_RECORD []mAccRecords;
    static final int RECORD_ARRARY_SIZE = 30;
    private int miAccRecordsNow;
    // Threshold values for interpreting sensor data
    static final float stepAccThreshold = 1.0f;
    /**
     * Compared with the absolute value of each rotation-rate axis; any axis above it counts as
     * shaking and pauses dead reckoning.
     */
    static final float rotateThreshold = 1.5f;
    static final float walkingInterval = 1000.0f; // maximum time since last step detection point to count as walking
    static final float stepIntervalMin = 500.0f; // minimum interval between steps
    static final float stepIntervalMax = 1500.0f; // maximum interval between steps
    static final float defaultStepSpeed = 1.4f;
    // footstep parameters
    private FootStep mLastFootStep = new FootStep(); // current footstep
    /**
     * mLastFootStep is the provisional, dead-reckoned position between steps; mLastSavedFootStep
     * is the last footstep actually placed, and each new step is measured from it.
     */
    private FootStep mLastSavedFootStep = new FootStep(); // last saved footstep
    private long fftStart = System.currentTimeMillis();
    /**
     * Captured once, on the first update with orientation ready, and kept for this tracker's
     * lifetime.
     */
    private Float baseRotation = null;
    private Float baseYaw = null;
    // step scale factors
    static final float SCALE_NORMAL = 0.7f;
    static final float SCALE_FASTWALK = 1.0f;
    // step parameter
    static final float stepLength = 0.4f;
    //Variables for fast walk detection
    static final int PEAK_DURATION = 30;
    static final float FASTWALK_Z_ACC_THRESHOLD = 2.0f;
    static final float FASTWALK_DURATION_MAX = 0.8f;
    private List<Float> m_accRawX = new ArrayList<>();
    private List<Float> m_accRawY = new ArrayList<>();
    private List<Float> m_accRawZ = new ArrayList<>();
    private WalkData walkData;

//--------------------------------------------
    private class WalkData
    {
        public long timeSinceLastStep = 0;
        public float deltaTime = 0.0f; // the time interval between now and last update
        public float rotation = 0.0f; // the current heading in degrees
        public Vector3 worldAcc = new Vector3(0, 0, 0); // acceleration in world coordinate
        public Vector3 rotationRate = new Vector3(0, 0, 0); // current rotation rate

        public float totalDisplacement = 0.0f; // total distance the subject has traveled
        public float stepDisplacement = 0.0f; // estimated distance since the last step, unreliable

        public int totalStep = 0; // total step count
        public float walkingTime = 0.0f; // total walking time in current walking session
        public float walkingStep = 0; // total walking steps in current walking session

        public long now = System.currentTimeMillis();
        public long startWalkingTime = now; // time when a new walking session starts
        public long lastStepTime = now; // time when last step occurs
        public long lastWalkingTime = now; // the last moment a step detection point was seen
        public boolean isWalking = false; // whether the subject is walking or not

        public Vector3 lastAcc = new Vector3();

        public WalkData() {}
    };

    private long lastTime;

    class STRUCT_ACC_RECORD
    {
        public float rotation;
        public Vector3 worldAcc = new Vector3();
    };

    /**
     * With at least two road signs, the second-to-last one's final footstep becomes the start
     * point. Both footstep fields then share that object; the code replaces mLastFootStep rather
     * than changing it, so the saved position is kept.
     */
    private StepTracker()
    {
        if (RoadSign.s_roadSigns.size() > 1)
        {
            RoadSign lastRoadSign = RoadSign.s_roadSigns.get(RoadSign.s_roadSigns.size() - 2);
            if (lastRoadSign.FootSteps != null && !lastRoadSign.FootSteps.isEmpty())
            {
                FootStep fs = lastRoadSign.FootSteps.get(lastRoadSign.FootSteps.size() - 1);
                mLastSavedFootStep = fs;
            }
        }
        walkData = new WalkData();
        mLastFootStep = mLastSavedFootStep;

        miAccRecordsNow = 0;
        mAccRecords = new STRUCT_ACC_RECORD[RECORD_ARRARY_SIZE];
        for (int i = 0; i < RECORD_ARRARY_SIZE; i++)
        {
            mAccRecords[i] = new STRUCT_ACC_RECORD();
        }

        lastTime = System.currentTimeMillis();
    }

    private static Timer s_trackerTimer;
    private static StepTracker s_instance;
    /**
     * Each call builds a fresh tracker, so walking state and the heading base start over. The task
     * reads s_instance on every tick, so once stop() clears it, later ticks return without
     * updating.
     */
    public static void start()
    {
        s_instance = new StepTracker();
        s_trackerTimer = new Timer();
        s_trackerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                StepTracker tracker = s_instance;
                SensorLisener lisener = SensorLisener.getInstance();
                if (tracker == null || lisener == null)
                {
                    return;
                }
                tracker.update(lisener);
            }
        }, 0, 10);
    }

    public static void stop()
    {
        if (s_trackerTimer != null)
        {
            s_trackerTimer.cancel();
            s_trackerTimer = null;
        }
        s_instance = null;
    }

    private RoadSign getRoadSign()
    {
        return RoadSign.s_lastRoadSign;
    }

    /**
     * Scans PEAK_DURATION slots backwards from miAccRecordsNow, wrapping by adding PEAK_DURATION,
     * which stays in range because it equals RECORD_ARRARY_SIZE (both 30). max starts at 0, so if
     * every stored z is negative the result is 0.
     */
    private float getAccZMax()
    {
        float max = 0.0f;
        for (int i = 0; i < PEAK_DURATION; i++)
        {
            int idx = miAccRecordsNow - i;
            if (idx < 0)
                idx += PEAK_DURATION;
            float z = mAccRecords[idx].worldAcc.z;
            if (z > max)
                max = z;
        }
        return max;
    }

    private int AccRecordsIncIdx(int a_idx)
    {
        int idx = a_idx + 1;
        if (idx >= RECORD_ARRARY_SIZE)
        {
            idx = 0;
        }
        return idx;
    }

    private float getStepScale(WalkData wk)
    {
        return 1.0f;
    }

    /**
     * Counts a step and places a footstep about stepLength (0.4) from the last saved one;
     * getStepScale always returns 1.0, so the scale has no effect.
     */
    private void DrawOneStep(WalkData wk)
    {
        wk.totalStep++;
        wk.walkingStep += 1.0f;
        wk.totalDisplacement += stepLength;

        FootStep fs = new FootStep();
        float stepScale = getStepScale(wk);
        // The drift vector is divided by the path length walked and scaled to 0.4. For example, a
        // drift of (0, 0.6) over a path of 0.6 gives (0, 1) × 0.4 = (0, 0.4). A curved path has a
        // drift shorter than its length, so that step comes out shorter than 0.4.
        if (wk.stepDisplacement != 0.0f) {
            fs.Position = mLastFootStep.Position.substract(mLastSavedFootStep.Position);
            fs.Position = fs.Position.divide(wk.stepDisplacement).multiply(stepLength * stepScale).add(mLastSavedFootStep.Position);
            fs.Heading = mLastFootStep.Heading;
            fs.timeStamp = mLastFootStep.timeStamp;
            wk.stepDisplacement = 0.0f;
        }
        else{
            // With no drift, the step goes straight along the heading: 0° points to +y and 90° to
            // +x, so 90° gives (0.4, 0).
            fs.Position.x = stepLength * (float)Math.sin(Math.toRadians(wk.rotation));
            fs.Position.y = stepLength * (float)Math.cos(Math.toRadians(wk.rotation));
            fs.Position = fs.Position.add(mLastSavedFootStep.Position);
            fs.Heading = wk.rotation;
        }

        // With no current road sign, the step is still counted and becomes the new anchor, but it
        // is not stored.
        RoadSign crt = getRoadSign();
        if (crt != null) {
            crt.FootSteps.add(fs);
        }

        mLastSavedFootStep = fs;
        mLastFootStep = fs; // the final position within a step
    }

    private float getCurrentAccZ()
    {
        STRUCT_ACC_RECORD record = mAccRecords[miAccRecordsNow];
        return record.worldAcc.z;
    }


    private boolean IsAtStepDetectionPoint(WalkData wk)
    {
        return wk.lastAcc.z>=1;
    }

    /**
     * A step completes when the previous z was at least 1, the current z is not lower, and at
     * least stepIntervalMin (500 ms) has passed. For example, previous 1.2, current 1.5 and 600 ms
     * since the last step draw a step; the same values at 400 ms do not.
     */
    private void DrawStepIfComplete(WalkData wk)
    {
        long timeSinceLastStep = wk.now - wk.lastStepTime;
        boolean bComplete =
                wk.worldAcc.z - wk.lastAcc.z >= 0.0f && wk.lastAcc.z>=1 &&
                stepIntervalMin <= timeSinceLastStep;
        // Runs on every sample, step or not: the next call compares against it, and
        // IsAtStepDetectionPoint reads it later in this same update, so it sees the current
        // sample.
        wk.lastAcc = wk.worldAcc; // this is very important, don't delete it
        if (bComplete)
        {
            wk.timeSinceLastStep = timeSinceLastStep;
            wk.lastStepTime = wk.now;
            DrawOneStep(wk);
        }
    }

    /**
     * Moves the provisional position at a fixed 0.56 units per second along the heading, which is
     * about 0.0056 per 10 ms tick. stepDisplacement adds up this path length so DrawOneStep can
     * rescale the drift.
     */
    private void WalkOneCycle(WalkData wk, SensorData s)
    {
        wk.walkingTime = (wk.now - wk.startWalkingTime) / 1000.0f;

        float []rotationRate = s.getRotationRate();
        boolean shaking =
                Math.abs(rotationRate[0]) > rotateThreshold ||
                        Math.abs(rotationRate[1]) > rotateThreshold ||
                        Math.abs(rotationRate[2]) > rotateThreshold;
        // the position is only advanced while the device is not rotating quickly
        if (!shaking)
        {
            float deltaDist = wk.deltaTime * 0.56f;
            wk.stepDisplacement += deltaDist;
            Vector2 increment = new Vector2();
            increment.x = deltaDist * (float)Math.sin(Math.toRadians(wk.rotation));
            increment.y = deltaDist * (float)Math.cos(Math.toRadians(wk.rotation));
            if (mLastFootStep != null) {
                increment = increment.add(mLastFootStep.Position);
            }
            // A new FootStep is created because mLastFootStep may be the same object as the saved
            // footstep or one already stored in a road sign.
            mLastFootStep = new FootStep();
            mLastFootStep.Position = increment;
            mLastFootStep.Heading = wk.rotation;
        }
    }

    private void StartWalking(WalkData wk)
    {
        wk.walkingStep = 0;
        wk.startWalkingTime = wk.now;
        wk.stepDisplacement = 0.0f;
    }

    /**
     * Walking means a detection point was seen less than 1000 ms ago. The first walking sample
     * only resets the session counters, and later samples dead-reckon. When walking stops, unsaved
     * drift is dropped by going back to the last saved footstep.
     */
    private void ProcessWalk(WalkData wk, SensorData s)
    {
        if (IsAtStepDetectionPoint(wk))
        {
            wk.lastWalkingTime = wk.now;
        }

        boolean wasWalking = wk.isWalking;
        wk.isWalking = wk.now - wk.lastWalkingTime < walkingInterval;
        if (wk.isWalking)
        {
            if (!wasWalking)
            {
                StartWalking(wk);
            }
            else
            {
                WalkOneCycle(wk, s);
            }
        }
        else
        {
            if (wasWalking)
            {
                mLastFootStep = mLastSavedFootStep; // to make sure mLastFootStep is not a incremental footstep
            }
        }
    }

    public void update(SensorData s)
    {

        walkData.now = System.currentTimeMillis();
        // Seconds since the previous update; the first call measures from construction.
        walkData.deltaTime = (walkData.now - lastTime) / 1000.0f;
        lastTime = walkData.now;

        float []tmpRotationRate = s.getRotationRate();
        walkData.rotationRate = new Vector3(tmpRotationRate[0], tmpRotationRate[1], tmpRotationRate[2]);


        // Until orientation is ready, the remapped yaw is used directly. After that, the heading
        // is the change in rotation added to the base yaw, wrapped to 0–360. For example, base 30,
        // yaw 100 and current 50 give (50 − 30 + 100 + 360) % 360 = 120.
        if (!s.orientationReady())
        {
            walkData.rotation = s.getRollPictchYawRemapped().yaw;
        }
        else {
            if (baseRotation == null) {
                baseRotation = s.getRotationDegree();
                baseYaw = s.getRollPictchYawRemapped().yaw;
            }
            walkData.rotation = (s.getRotationDegree() - baseRotation + baseYaw + 360.0f) % 360;
        }

        float []worldAcc = s.getAccelerationInWorld(s.getUserAcceleration());
        walkData.worldAcc = new Vector3(worldAcc[0], worldAcc[1], worldAcc[2]);

        // update builds a new Vector3 for worldAcc each time, so this stored record is not changed
        // by later samples.
        mAccRecords[miAccRecordsNow].rotation = walkData.rotation;
        mAccRecords[miAccRecordsNow].worldAcc = walkData.worldAcc;
        miAccRecordsNow = AccRecordsIncIdx(miAccRecordsNow);

        DrawStepIfComplete(walkData);
        ProcessWalk(walkData, s);

        float []rawAcc = s.getUserAccelerationRaw();
        m_accRawX.add(rawAcc[0]);
        m_accRawY.add(rawAcc[1]);
        m_accRawZ.add(rawAcc[2]);
        // Only the last PEAK_DURATION samples are kept, so a long session does not fill memory.
        if (m_accRawX.size() > PEAK_DURATION) {
            m_accRawX.remove(0);
            m_accRawY.remove(0);
            m_accRawZ.remove(0);
        }
    }
}
