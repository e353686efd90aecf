package com.telveza.vrhouse.capture.model;

/**
 * Both fields default to 0.0, so an unset location reads as zero.
 */
public class GeoLocationObject {
    /// <summary> 纬度 </summary>
    public double Latitude;
    /// <summary> 经度 </summary>
    public double Longitude;
}
