package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.List;

/**
 * 位置模型
 */

public class Room implements Serializable {
    /**
     * 房间ID ，房间ID在楼层中必须唯一
     */
    public String ID;
    /**
     * 房间名称
     */
    public String Name;
    /**
     * 图片列表
     */
    public List<PanoramaImage> PanoramaImages;


}
