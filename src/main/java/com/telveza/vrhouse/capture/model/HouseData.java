/*
 * Serializable house summary with a hotspot list, name, shooting date, photographed flag, capture
 * version and customer ID. Its boxed Boolean can be null.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.List;

public class HouseData  implements Serializable {
    /**
     * 热点列表
     */
    public List<HotSpot> HotSpots;

    public String Name;

    public String TakePhotoDate;

    public Boolean IsPhotographed;

    /**
     * VRHouse 采集APP版本
     */
    public String CaptureVersion;
    /**
     * 客户自定义标识
     */
    public String CustomerHouseId;

}
