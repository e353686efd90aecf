// Stand-in for the camera maker's SDK: RecordType, the kind of recording.
package com.arashivision.onecamera;

public enum RecordType {
    NORMAL, TIMELAPSE
}
