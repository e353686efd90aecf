package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.List;

/**
 * 图片
 */

public class PanoramaImage implements Serializable {
    /**
     * 图片ID
     */
    public String ID;

    /**
     * 名称
     */
    public String Name;
    /**
     * 航向
     */
    public float  Heading;


    /**
     * Boxed Boolean fields here can be null when unset, which is distinct from false.
     */
    public Boolean IsChangeSpace;

    /**
     * 单元中的位置
     */
    public GeoLocationObject GeoLocation;

    /**
     * 图片文件名称
     * 图片文件必须要和模型文件放置在同一个目录中
     */
    public String FileName;

    /// <summary>
    ///  陀螺仪角度
    /// </summary>
    public Vector3 GyroInfo;

    /// <summary>
    ///  是否是鱼眼图像
    /// </summary>
    public Boolean IsFishEyeImage;

    /// <summary>
    ///  角度来源
    /// </summary>
    public GyroInfoSource GyroInfoSource;

    /**
     * 航向是否已校正
     */
    public Boolean IsCalibrated;


    /**
     * 标线列表
     */
    public List<MarkLine> MarkLines;


    /**
     * There is no constructor, so MarkLines, MarkPoints and FishEyeImage start null.
     */
    public List<MarkPoint> MarkPoints;

    /**
     * 鱼眼信息
     */
    public FishEyeImage FishEyeImage;
}
