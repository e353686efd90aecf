/*
 * Serializable description of a fisheye image: the centre and radius of its circle, its heading
 * and its slice list. The constructor allocates the point and the list, so they start empty rather
 * than null.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/// <summary>
///     鱼眼图像
/// </summary>
public class FishEyeImage implements Serializable {
    /**
     * 鱼眼图片中间部分圆心坐标
     */
    public Vector2 CenterPoint;

    /**
     * 鱼眼图片中间部分圆半径
     */
    public float Radius;

    /**
     * 航向
     */
    public float Heading;

    /**
     * 切片列表
     */
    public List<FishEyeSection> Sections;

    public FishEyeImage() {
        CenterPoint = new Vector2();
        Sections = new ArrayList<>();
    }
}
