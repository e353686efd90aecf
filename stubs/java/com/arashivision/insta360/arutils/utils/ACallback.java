// Stand-in for the camera maker's SDK: ACallback, a plain callback.
package com.arashivision.insta360.arutils.utils;

public interface ACallback {
    void callback();
}
