/*
 * Serializable segment of the walked route: the footsteps taken from one room toward the next.
 * Static state records room-to-room transitions as new room IDs arrive through newRoadSign. The
 * bounding-box helpers fold footstep positions into BBox2d.
 */
package com.telveza.vrhouse.capture.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 路标类
 */

public class RoadSign implements Serializable {
    /**
     * Completed signs, in visiting order; each has its NextRoomID filled in.
     */
    public static final ArrayList<RoadSign> s_roadSigns = new ArrayList<>();
    /**
     * The sign for the room currently being walked. It has no NextRoomID yet and joins s_roadSigns
     * only when the next new room arrives.
     */
    public static RoadSign s_lastRoadSign = null;

    /**
     * 脚步列表
     */
    public List<FootStep> FootSteps;

    /**
     * 当前房间ID
     */
    public String CurrentRoomID;

    /**
     * 下一个房间ID
     */
    public String NextRoomID;



    /**
     * Example: calls with "A", "B", then "a" leave s_roadSigns holding A→B and B as the current
     * sign. The third call is ignored because "a" matches A, ignoring case.
     */
    public static void newRoadSign(String _id) {
        if (exist(_id)) return;

        if (s_lastRoadSign != null) {
            s_lastRoadSign.NextRoomID = _id;
            s_roadSigns.add(s_lastRoadSign);
        }

        s_lastRoadSign = new RoadSign();
        s_lastRoadSign.CurrentRoomID = _id;
    }

    /**
     * Checks the current sign and every completed sign, ignoring case.
     */
    private static boolean exist(String _id) {
        if (s_lastRoadSign != null && s_lastRoadSign.CurrentRoomID.equalsIgnoreCase(_id))
            return true;

        for (RoadSign roadSign : s_roadSigns) {
            if (roadSign.CurrentRoomID.equalsIgnoreCase(_id))
                return true;
        }
        return  false;
    }



    public RoadSign()
    {
        // A copy-on-write list, so getBBox2d iterates a snapshot even if steps are appended
        // meanwhile.
        FootSteps = new CopyOnWriteArrayList<>();
    }

    /**
     * Excluded from serialization, so fastjson does not write the box as a property of the sign.
     */
    @JSONField(serialize = false)
    public BBox2d getBBox2d() {
        // Starts empty; the first position makes a zero-size box, and each later one widens it.
        BBox2d bBox2d = new BBox2d();
        if (this.FootSteps != null) {
            for (FootStep footStep : this.FootSteps) {
                bBox2d =  bBox2d.add(footStep.Position);
            }
        }
        return bBox2d;
    }

    /**
     * 获取路标列表中所有脚步的边框
     */
    public static BBox2d getBBox2d(List<RoadSign> roadSigns) {
        // An empty list, or signs without footsteps, return a box with both corners null.
        BBox2d bBox2d = new BBox2d();
        for (RoadSign roadSign:roadSigns) {
            bBox2d = bBox2d.add(roadSign.getBBox2d());
        }
        return bBox2d;
    }
}
