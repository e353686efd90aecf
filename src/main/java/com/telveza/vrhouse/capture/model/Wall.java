/*
 * Serializable wall record that links a position to a panorama image by ID and stores the measured
 * width.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

public class Wall implements Serializable {
    /**
     * 墙体ID，墙体ID在图片中必须唯一
     */
    public  String ID;

    /**
     * 墙体位置
     */
    public GeoLocationObject Position;

    /**
     * 所在图片的ID
     */
    public String PanoramaImageID;

    /**
     * 测量宽度  ,单位 毫米
     */

    public int MeasurementWidth;
}
