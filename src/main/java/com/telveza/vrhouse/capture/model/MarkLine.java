package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

/**
 * 标线类
 */

public class MarkLine implements Serializable{
    /**
     * 标线ID，标线ID在图片中必须唯一
     */
    public  String ID;

    /**
     * 标线起始点位置
     */
    public GeoLocationObject StartPosition;

    /**
     * 标线结束点位置
     */
    public GeoLocationObject EndPosition;

    /**
     * 估计长度
     */
    public int EstimateLength;

    /**
     * 所在图片的ID
     */
    public String PanoramaImageID;

    /**
     * 检测结果
     */
    public boolean CheckResult;

    /**
     * 测量长度
     */
    public int MeasurementLength;

    /**
     * 关联的墙体ID
     */
    public String WallID;

    /**
     * 是否是垂直线
     */
    public boolean IsVerticalLine;

    /**
     * 测量误差
     */
    public float MeasurementError;
}
