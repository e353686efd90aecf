// Stand-in for the camera maker's SDK: RenderExportError, a render export failure.
package com.arashivision.insta360.export2;

public class RenderExportError {
    private final int mErrorCode;
    private final String mErrorDesc;

    public RenderExportError(int errorCode, String errorDesc) {
        mErrorCode = errorCode;
        mErrorDesc = errorDesc;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }

    public String getErrorDomain() {
        return "export2";
    }
}
