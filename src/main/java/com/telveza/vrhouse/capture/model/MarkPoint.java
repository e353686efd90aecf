/*
 * Serializable point with an ID and two Vector3 positions, up and down.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

public class MarkPoint implements Serializable {
    public String ID;

    public Vector3 UpPosition;

    public Vector3 DownPosition;
}
