// Stand-in for the camera maker's SDK: OneLatestIDR, the stream's latest key frame.
package com.arashivision.onecamera;

public class OneLatestIDR {
}
