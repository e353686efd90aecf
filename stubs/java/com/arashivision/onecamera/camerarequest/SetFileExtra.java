// Stand-in for the camera maker's SDK: SetFileExtra, a file extra data write.
package com.arashivision.onecamera.camerarequest;

public class SetFileExtra {
    public byte[] data;
    public int extra_type;
    public String uri;
}
