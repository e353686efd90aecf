/*
 * Serializable fisheye slice holding a file name and a Vector3 orientation, which the constructor
 * allocates so it starts non-null.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

/**
 * 鱼眼切片
 */

public class FishEyeSection implements  Serializable{
    /**
     * 切片文件名称
     */
    public String FileName;
    /**
     * 切片方位
     */
    public Vector3 GyroInfo;

    public FishEyeSection()
    {
        GyroInfo = new Vector3();
    }
}
