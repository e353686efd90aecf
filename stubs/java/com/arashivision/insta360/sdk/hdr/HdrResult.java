// Stand-in for the camera maker's SDK: HdrResult, an HDR merge kept in memory.
package com.arashivision.insta360.sdk.hdr;

public class HdrResult {
}
