/*
 * Holds three public angles, which callers read and write directly.
 */
package com.telveza.vrhouse.capture;

/**
 * The phone's orientation in degrees, 0 to 360.
 */
public class RollPitchYaw {
    public float yaw;
    public float pitch;
    public float roll;
}
