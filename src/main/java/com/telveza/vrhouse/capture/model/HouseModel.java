package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.List;

/**
 * 模型
 */

public class HouseModel implements Serializable {
    /**
     * 模型ID，模型ID在同一个账号下必须唯一
     */
    public String ID;

    /**
     * 楼层列表 ，楼层数量必须大于0
     */
    public List<Floor>       Floors;

    /**
     * 所使用的设备
     */
    public String              Equipment;

    /**
     * 摄像头高度
     */
    public int               CameraHeight;

    /**
     * 是否完成
     */
    public Boolean              IsCompleted;

    /**
     * 标题
     */
    public String Name;

    /**
     * 拍摄日期
     */
    public String TakePhotoDate;

    /**
     * 是否已经拍摄好采集工作
     */
    public Boolean IsPhotographed;

    /**
     * 是否支持测量
     */
    public Boolean SupportMeasurement;

    /**
     * VRHouse 采集APP版本
     */
    public String CaptureVersion;

    /**
     * 是否产出模型资源
     */
    public Boolean ProduceModelResources;

    /**
     * 客户自定义标识
     */
    public String CustomerHouseId;
}
