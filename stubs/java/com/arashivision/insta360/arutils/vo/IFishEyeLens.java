// Stand-in for the camera maker's SDK: IFishEyeLens, one lens of an offset.
package com.arashivision.insta360.arutils.vo;

public interface IFishEyeLens {
    int getLenVersion();

    int getOffsetVersion();
}
