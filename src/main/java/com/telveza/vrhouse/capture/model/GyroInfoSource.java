/*
 * Serializable holder of two string fields, roll and Pitch.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

public class GyroInfoSource implements Serializable{
    public String roll;
    public String Pitch;
}
