// Stand-in for the camera maker's SDK: SOURCE_TYPE, the kind of a play source.
package com.arashivision.insta360.arutils.source;

public enum SOURCE_TYPE {
    IMAGE, VIDEO, STREAM
}
