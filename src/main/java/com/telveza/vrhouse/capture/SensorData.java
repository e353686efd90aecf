/*
 * Gives StepTracker the phone's motion: heading, attitude, gravity, accelerations and rotation
 * rate. orientationReady tells whether the orientation values can be used yet.
 */
package com.telveza.vrhouse.capture;

/**
 * What StepTracker reads of the phone's motion.
 */
public interface SensorData {
    /** The heading turned since the gyro was last reset, in degrees 0 to 360. */
    float getRotationDegree();

    RollPitchYaw getRollPictchYaw();

    RollPitchYaw getRollPictchYawRemapped();

    float[] getGravity();

    float[] getUserAcceleration();

    float[] getUserAccelerationRaw();

    /**
     * Takes an acceleration from the caller and returns it in world axes.
     */
    float[] getAccelerationInWorld(float[] acceleration);

    float[] getRotationRate();

    float userPitch();

    boolean orientationReady();
}
