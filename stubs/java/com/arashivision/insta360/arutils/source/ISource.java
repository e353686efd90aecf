// Stand-in for the camera maker's SDK: ISource, a play source (file or camera stream) with its lens offset.
package com.arashivision.insta360.arutils.source;

public interface ISource {
    String getPath();

    SOURCE_TYPE getType();

    boolean hasOffset();

    String getOffset();

    void updateOffset(String offset);

    int getWidth();

    int getHeight();

    String getComment();
}
