// Stand-in for the camera maker's SDK: Offset, the lens offset string tools.
package com.arashivision.algorithm;

public class Offset {
    /** The offset string is passed on as it is: no lens conversions here. */
    public static String convertOffset(int type, String offset) {
        return offset;
    }

    public static OffsetLenParam[] getOffsetLenParam(String euler, int[] size, int[] dirPitchAxy) {
        return new OffsetLenParam[0];
    }

    public static class OffsetLenParam {
    }
}
