/*
 * Serializable footstep holding a position and a heading. The constructor stamps the creation time
 * in milliseconds, which is kept out of JSON output.
 */
package com.telveza.vrhouse.capture.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class FootStep implements Serializable{
    /**
     * 脚步坐标
     */
    public Vector2 Position;

    /**
     * 脚步方向
     */
    public float Heading;

    /**
     * 脚步的时间戳毫秒
     */
    @JSONField(serialize = false)
    public long timeStamp;

    public FootStep()
    {
        Position = new Vector2();
        // Set once, at construction, from the wall clock rather than a monotonic clock.
        timeStamp = System.currentTimeMillis();
    }


}
