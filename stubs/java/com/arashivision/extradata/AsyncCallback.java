// Stand-in for the camera maker's SDK: AsyncCallback, the end of an ARObject parse.
package com.arashivision.extradata;

public interface AsyncCallback {
    void finish();
}
