// Stand-in for the camera maker's SDK: SourceException, a source that failed to load.
package com.arashivision.insta360.arutils.exception;

public class SourceException extends Exception {
    public SourceException(String message) {
        super(message);
    }
}
