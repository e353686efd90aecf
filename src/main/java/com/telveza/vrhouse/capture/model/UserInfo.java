/*
 * Serializable holder of a project name and two integer codes: camera type and app version.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /**
     * 项目名称
     */
    public String Name;

    /**
     * 摄像机类型
     */
    public int CameraType;

    /**
     * App 版本号
     */
    public int AppVersion;
}
