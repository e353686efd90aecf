package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

/**
 * 热点
 */

public class HotSpot implements Serializable{

    /**
     * 热点ID
     */
    public String ID;

    /**
     * 热点名称
     */
    public String Name;

    /**
     * 热点缩略图路径
     */
    public String ThumbnailPath;

    /**
     * 热点图片路径
     */
    public String ImagePath;

    /**
     * 热点旋转角度
     */
    public Vector3 Rotation;


}
