/*
 * Serializable floor record with an ID, a name and its room list, which stays null until assigned.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.List;

/**
 * 楼层
 */

public class Floor implements Serializable {
    /**
     * 楼层ID ，楼层ID在模型中必须唯一
     */
    public String ID;

    public String Name;
    /**
     * 房间列表
     */
    public List<Room> Rooms;
}
