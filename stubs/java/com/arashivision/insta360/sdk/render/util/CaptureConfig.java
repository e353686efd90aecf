// Stand-in for the camera maker's SDK: CaptureConfig, a screen capture request.
package com.arashivision.insta360.sdk.render.util;

public class CaptureConfig {
}
