// Stand-in for the camera maker's SDK: LENSTYPE, the lens kinds.
package com.arashivision.insta360.arutils.vo;

public enum LENSTYPE {
    ONEX(3), ONEXWATERPROOF(5), ONEXDIVING_AIR(7), ONEXDIVING_WATER(6);

    private final int mType;

    LENSTYPE(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
