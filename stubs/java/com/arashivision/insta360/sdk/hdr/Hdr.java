// Stand-in for the camera maker's SDK: Hdr, the bracketed-shot merger (no merger here: it reports failure).
package com.arashivision.insta360.sdk.hdr;

public class Hdr {
    public boolean doHdr(String first, String second, String third, String output, boolean isPano) {
        return false;
    }

    public HdrResult doHdr(String first, String second, String third) {
        return null;
    }
}
