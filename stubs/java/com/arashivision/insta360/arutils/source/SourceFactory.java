// Stand-in for the camera maker's SDK: SourceFactory, which makes the play source for a path or stream name.
package com.arashivision.insta360.arutils.source;

public class SourceFactory {
    public static ISource create(String path) {
        return create(path, null);
    }

    public static ISource create(String path, String offset) {
        if (path == null) {
            return null;
        }
        String lower = path.toLowerCase();
        SOURCE_TYPE type = lower.contains("://") ? SOURCE_TYPE.STREAM
                : lower.endsWith(".mp4") || lower.endsWith(".insv") ? SOURCE_TYPE.VIDEO : SOURCE_TYPE.IMAGE;
        return new VideoSource(path, type, offset);
    }
}
