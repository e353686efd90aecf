// Stand-in for the camera maker's SDK: FishEyeMode, a parsed lens offset (its leading numbers: lens version, offset version).
package com.arashivision.insta360.arutils.vo;

public class FishEyeMode {
    private final int mLenVersion;
    private final int mOffsetVersion;

    private FishEyeMode(int lenVersion, int offsetVersion) {
        mLenVersion = lenVersion;
        mOffsetVersion = offsetVersion;
    }

    public static FishEyeMode parseOffset(String offset) {
        String[] parts = offset == null ? new String[0] : offset.split("_");
        return new FishEyeMode(parse(parts, 0), parse(parts, 1));
    }

    private static int parse(String[] parts, int index) {
        try {
            return index < parts.length ? (int) Double.parseDouble(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public IFishEyeLens getLens(int index) {
        return new IFishEyeLens() {
            @Override
            public int getLenVersion() {
                return mLenVersion;
            }

            @Override
            public int getOffsetVersion() {
                return mOffsetVersion;
            }
        };
    }
}
